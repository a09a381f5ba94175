/*
 * Runs the market shortcut search screen. onCreate puts a single-line input and a text button into
 * the toolbar, opens the keyboard, and builds the shortcut list once, with a listener that shows
 * loading and toggles an empty-state title. search trims the input and, if any text remains,
 * reloads the list with that keyword and favour_count. The Enter key, the button, and an idle
 * check in onResume all route through search; the idle check runs it only when the account uid has
 * changed.
 */
package market.main;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import app.service.AccountManager;
import app.resources.ColorRes;
import app.resources.DrawableRes2;
import app.resources.StringRes;
import app.util.DeviceUtils;

import com.google.android.accessibility.talkback.databinding.ActivityMarketSearchBinding;
import com.velsatro.activity.BaseActivity;
import com.velsatro.widget.ToastUtils;

import market.MarketShortcutListAdapter;
import market.MarketShortcutListView;

public class MarketSearchActivity extends BaseActivity {
  public EditText searchInput;
  public MarketShortcutListView shortcutListView;
  /**
   * Captured at the end of onCreate; onIdleClipboardCheck searches again only when the current uid
   * differs from it.
   */
  public String lastClipboardKey;
  public ActivityMarketSearchBinding binding;
  public InputMethodManager inputMethodManager;

  @Override
  public String getTrackerPageName() {
    return "market_search";
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    binding = ActivityMarketSearchBinding.inflate(getLayoutInflater());
    setContentView(binding.getRoot());

    getWindow().setStatusBarColor(getColor(ColorRes.pageBackground));
    setContentBackground(getColor(ColorRes.pageBackground));

    inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

    searchInput = new EditText(this);
    searchInput.setMaxLines(1);
    searchInput.setSingleLine(true);
    searchInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    searchInput.setHint(StringRes.searchHint);
    searchInput.setBackgroundResource(DrawableRes2.searchInputBackground);
    searchInput.setPadding(DeviceUtils.dpToPx(this, 15), DeviceUtils.dpToPx(this, 9), DeviceUtils.dpToPx(this, 15), DeviceUtils.dpToPx(this, 9));
    DrawableCompat.setTint(searchInput.getBackground(), Color.WHITE);

    getToolbar().setCenterSlotView(searchInput);

    TextView searchButton = new TextView(this);
    searchButton.setPadding(DeviceUtils.dpToPx(this, 15), DeviceUtils.dpToPx(this, 9), DeviceUtils.dpToPx(this, 15), DeviceUtils.dpToPx(this, 9));
    searchButton.setText("搜索");
    searchButton.setTextColor(this.getResources().getColor(ColorRes.searchButtonText, this.getTheme()));

    getToolbar().addEndView(searchButton);
    getToolbar().showEndContainer();

    // Together with requestFocus below, this brings up the keyboard when the screen opens.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

    searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    searchInput.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Acts only on key release. A failed search on empty or blank input consumes the event,
        // and a successful one lets it pass on.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
          if (!search()) {
            return true;
          }
          return false;
        }
        return false;
      }
    });
    searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        // Hides the keyboard when focus leaves the input, which the button path triggers by
        // calling clearFocus after a successful search.
        if (!hasFocus) {
          inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
      }
    });

    searchButton.setOnClickListener(this::onSearchButtonClick);

    searchInput.setFocusableInTouchMode(true);
    searchInput.requestFocus();

    initShortcutList();
    lastClipboardKey = AccountManager.getUid();
  }

  private void onSearchButtonClick(View v) {
    // Focus is cleared only when a search actually ran, so an empty query keeps the keyboard open.
    if (search()) {
      searchInput.clearFocus();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Queued on every resume; onIdleClipboardCheck returns false, so each queued handler runs
    // once.
    Looper.getMainLooper().getQueue().addIdleHandler(this::onIdleClipboardCheck);
  }

  private boolean onIdleClipboardCheck() {
    // An unchanged uid skips the search; a changed one is stored first and then re-runs the
    // current query.
    if (AccountManager.getUid().equals(lastClipboardKey)) {
      return false;
    }
    lastClipboardKey = AccountManager.getUid();
    search();
    return false;
  }

  /**
   * The early return keeps a second lifecycle observer and listener from being attached.
   */
  public final void initShortcutList() {
    if (shortcutListView != null) {
      return;
    }
    shortcutListView = new MarketShortcutListView(this);
    shortcutListView.setRecyclerView(binding.recyclerView);
    getLifecycle().addObserver(shortcutListView);
    // Load start hides the empty-state title. A failure hides loading, shows a toast only when an
    // exception is given, and shows the title again if nothing has loaded.
    shortcutListView.setListener(new MarketShortcutListAdapter.PageListener() {
      @Override
      public void onLoadStart(MarketShortcutListAdapter adapter, int start, int count) {
        binding.titleText.setVisibility(View.GONE);
        showLoading();
      }

      @Override
      public void onLoadFailed(MarketShortcutListAdapter adapter, int start, int count, Throwable exception) {
        hideLoading();
        if (exception != null) {
          ToastUtils.showText(MarketSearchActivity.this, "网络异常，请稍后再试");
        }
        if (adapter.getLoadedCount() == 0) {
          binding.titleText.setVisibility(View.VISIBLE);
        }
      }
    });
  }

  public boolean search() {
    // Returns false without touching the list for a missing input or for text that is empty or
    // only whitespace; for example, "  tea " is searched as "tea".
    if (searchInput == null || searchInput.getText() == null) {
      return false;
    }
    String keyword = searchInput.getText().toString();

    if (TextUtils.isEmpty(keyword)) {
      return false;
    }
    if (TextUtils.isEmpty(keyword.trim())) {
      return false;
    }
    keyword = keyword.trim();
    // Same list call as the home tabs, but with the typed keyword and favour_count instead of null
    // with collect_num or publish_time.
    shortcutListView.addShortcut(keyword, "favour_count", 0, 1);
    shortcutListView.refreshList();
    return true;
  }
}

/*
 * Shows the user directives in a searchable list, with a toolbar add button that opens the editor
 * once the user is logged in. The first load waits until the main message queue is idle. Later
 * refreshes follow editor results, deletions, a successful login and debounced search typing, and
 * each background sync ends with one more refresh posted to the main looper. refresh builds the
 * adapter on first use and rebuilds the whole item list each time. After an edit returns, the
 * edited row flashes by a colour animation, and the post-sync refresh waits for that animation to
 * end.
 */
package pcg.talkbackplus.directive.manage;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ColorRes;
import app.resources.DrawableRes2;
import app.resources.StringRes;

import com.alibaba.android.arouter.facade.Postcard;
import com.google.android.accessibility.talkback.databinding.ActivityMyDirectiveBinding;
import com.velsatro.QuickAdapter;
import com.velsatro.activity.BaseActivity;
import com.velsatro.db.model.Directive;
import com.velsatro.db.model.UserDirective;

import app.events.SyncHelper;

import java.util.List;
import java.util.stream.Collectors;

import app.util.DeviceUtils;
import app.util.TextFilter;
import app.util.TextWatcherAdapter;

import router.Router;

import router.RouteHelper;

import app.accessibility3.GestureHelper;

import app.service.AccountManager;

public class MyDirectiveActivity extends BaseActivity {

    public ActivityMyDirectiveBinding binding;

    /**
     * Created by the first refresh, so it stays null until then; highlightNewItem checks for that.
     */
    public MyDirectiveAdapter adapter;

    public DirectiveManageViewModel viewModel;

    /**
     * Results come back to ResultCallback, which on RESULT_OK refreshes, highlights the returned
     * row and starts a sync.
     */
    public ActivityResultLauncher<Intent> editLauncher;

    /**
     * Launched by checkLoggedIn; a RESULT_OK return refreshes the list.
     */
    public ActivityResultLauncher<Intent> loginLauncher;

    /**
     * Main-looper handler that carries the debounced search refreshes and the refreshes after a
     * sync completes, so those run on the UI thread.
     */
    public Handler refreshHandler;

    /**
     * Row position sent back by the editor. highlightNewItem resets it to -1 once used, and -1
     * means no highlight.
     */
    public int pendingPosition;

    /**
     * Set in onCreate so the first onStart schedules the initial load. onStart clears it, so later
     * starts do not reload.
     */
    public boolean needsRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated against the content view for layout params but not attached; setContentView
        // attaches the root.
        binding = ActivityMyDirectiveBinding.inflate(getLayoutInflater(), (ViewGroup) getContentView(), false);
        setContentView(binding.getRoot());
        ImageView addView = new ImageView(this);
        addView.setImageResource(DrawableRes2.baseline_add_24);
        int verticalPadding = DeviceUtils.dpToPx(this, 10);
        int horizontalPadding = DeviceUtils.dpToPx(this, 16);
        addView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(DeviceUtils.dpToPx(this, 48.5f), DeviceUtils.dpToPx(this, 36.5f));
        p.rightMargin = DeviceUtils.dpToPx(this, 4.5f);
        getToolbar().addEndViewWithParams(addView, p);
        getToolbar().showEndContainer();
        addView.setOnClickListener(this::onAddClick);
        viewModel = new ViewModelProvider(this).get(DirectiveManageViewModel.class);
        setTitle("我的指令");
        // Both launchers are registered in onCreate because the activity result API requires
        // registration before the activity is started.
        editLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ResultCallback(this));
        loginLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == RESULT_OK) {
                    refresh();
                }
            }
        });
        needsRefresh = true;
        setContentBackground(getColor(ColorRes.color4));
        getWindow().setStatusBarColor(getColor(ColorRes.color4));
        Drawable drawable = getDrawable(DrawableRes2.slash2);
        // An ImageSpan draws nothing useful without bounds, so the drawable's intrinsic size is
        // used.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // title text
        String titleStr = getString(StringRes.my_directive_title);
        SpannableString ss = new SpannableString(titleStr);
        ImageSpan imageSpan = new ImageSpan(drawable);
        // The title resource must contain a "$". That one character is replaced by the slash
        // image: for "A$B", c is 1 and the span covers offsets 1 to 2.
        int c = titleStr.indexOf("$");
        ss.setSpan(imageSpan, c, c + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        binding.titleText.setText(ss);
        binding.inputEdit.setFilters(new TextFilter[]{new TextFilter()});
        binding.inputEdit.setOnFocusChangeListener(this::onSearchFocusChanged);

        binding.directiveList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any drag or fling ends a running highlight at once, jumping the row to its final
                // white colour, because the animated row view can move or be reused while the list
                // scrolls.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    if (animator != null && animator.isRunning()) {
                        animator.end();
                    }
                }
            }
        });
        refreshHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (needsRefresh) {
            // 将刷新任务延迟到消息队列空闲的时候
            Looper.getMainLooper().getQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                @Override
                public boolean queueIdle() {
                    refresh();
                    return false;
                }
            });
            needsRefresh = false;
        }
    }

    @Override
    public String getTrackerPageName() {
        return "directive_manage";
    }


    private void onAddClick(View view) {
        // When no user is logged in, checkLoggedIn opens the login page and the editor is not
        // started. The user has to tap add again after logging in.
        if (checkLoggedIn()) {
            Intent intent = new Intent(MyDirectiveActivity.this, DirectiveEditActivity.class);
            editLauncher.launch(intent);
        }
    }

    public final void onItemEdit(QuickAdapter.ListItemModel item, int position) {
        if (item.getData() instanceof UserDirective) {
            UserDirective directive = (UserDirective) item.getData();
            Intent intent = new Intent(MyDirectiveActivity.this, DirectiveEditActivity.class);
            // ResultCallback reads the same "edit_directive_position" name from the result data to
            // choose the row to highlight.
            intent.putExtra("edit", true);
            intent.putExtra("key", directive.key);
            intent.putExtra("edit_directive_position", position);
            editLauncher.launch(intent);
        }
    }

    public final void onItemDelete(QuickAdapter.ListItemModel item, int position) {
        if (item.getData() instanceof UserDirective) {
            UserDirective directive = (UserDirective) item.getData();
            // saveDirective hands the directive to the catalog's deleteDirectiveByObject. The list
            // refreshes at once from local data and again after the sync completes.
            viewModel.saveDirective(directive);
            refresh();
            SyncHelper.syncAll(this).thenAccept(this::onDataChanged);
        }
    }

    public final boolean checkLoggedIn() {
        if (TextUtils.isEmpty(AccountManager.getUid())) {
            // 没有登录，转到登录页面
            Postcard ad = Router.getInstance().build("/user/login")
                    .withString("from_page", getTrackerPageName());
            // An empty uid counts as logged out. RouteHelper.complete runs on the postcard before
            // its destination class and extras are read into the launch intent. from_page carries
            // this page's tracker name.
            RouteHelper.complete(ad);
            Intent intent = new Intent(this, ad.getDestination());
            intent.putExtras(ad.getExtras());
            loginLauncher.launch(intent);
            return false;
        }
        return true;
    }

    public final void refresh() {
        // Guards calls that arrive before onCreate has set the view model.
        if (viewModel == null) {
            return;
        }
        // The layout manager and adapter are set up on the first refresh only, with taps routed to
        // onItemEdit and deletes to onItemDelete.
        if (adapter == null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            binding.directiveList.setLayoutManager(layoutManager);
            adapter = new MyDirectiveAdapter(this);
            binding.directiveList.setAdapter(adapter);
            adapter.setOnItemClickListener(this::onItemEdit);
            adapter.setOnDeleteListener(this::onItemDelete);
        }
        List<UserDirective> directives = viewModel.getDirectives();

        // searchText is null until the first keystroke; null or empty means no filtering.
        if (!TextUtils.isEmpty(searchText)) {
            directives = directives.stream().filter(this::matchesSearch).collect(Collectors.toList());
        }
        List<QuickAdapter.ListItemModel> items = directives.stream().map(MyDirectiveActivity::toListItem).collect(Collectors.toList());
        // A non-empty list gets a footer model of type 5 that carries the count. For example, 3
        // matches give 4 items ending in "共3条指令", and the adapter shows that footer only when it
        // holds more than 8 items. An empty result hides the list and shows the description text
        // instead.
        if (items.size() > 0) {
            binding.directiveList.setVisibility(View.VISIBLE);
            binding.descriptionText.setVisibility(View.GONE);
            items.add(new QuickAdapter.ListItemModel("tip", "共" + items.size() + "条指令")
                    .setType(5));
        } else {
            binding.directiveList.setVisibility(View.GONE);
            binding.descriptionText.setVisibility(View.VISIBLE);
        }
        adapter.setData(items);
        // The whole data set is replaced, so every row is rebound.
        adapter.notifyDataSetChanged();
    }

    private void onSearchFocusChanged(View v, boolean hasFocus) {
        // The search watcher is attached only while the input has focus, so text changes made
        // without focus do not trigger a search.
        if (hasFocus) {
            binding.inputEdit.addTextChangedListener(searchWatcher);
        } else {
            binding.inputEdit.removeTextChangedListener(searchWatcher);
        }
    }

    public String searchText;

    /**
     * The current or last highlight animation. It is ended on scroll and cancelled and cleared in
     * onDestroy. ResultCallback checks it to delay its post-sync refresh.
     */
    public ValueAnimator animator;

    public static QuickAdapter.ListItemModel toListItem(UserDirective directive) {
        // Each row carries the directive key and the directive itself as data. The text stays
        // empty because the adapter draws the row from the data.
        return new QuickAdapter.ListItemModel(directive.key, "").setData(directive);
    }

    /**
     * A directive matches when any of its phrases contains the query, or else when its non-empty
     * service name does. String.contains makes the match a case-sensitive substring test. With
     * neither, the directive is dropped.
     */
    private boolean matchesSearch(UserDirective directive) {
        if (directive.getDirectiveList() != null) {
            for (Directive d : directive.getDirectiveList()) {
                if (d.directive.contains(searchText)) {
                    return true;
                }
            }
        }
        if (!TextUtils.isEmpty(directive.service_name)) {
            return directive.service_name.contains(searchText);
        }
        return false;
    }

    private void refreshIfAlive() {
        // Posted refreshes can run after the activity is destroyed; they are dropped in that case.
        if (isDestroyed()) {
            return;
        }
        refresh();
    }

    private void onRefreshTask() {
        refresh();
    }

    /**
     * Consumes pendingPosition, then flashes the row at the given position from light grey to
     * white over 300 ms. Nothing happens for -1 or when the adapter holds fewer than 7 items. The
     * work waits for the next global layout so that rows bound by the preceding refresh exist. The
     * listener removes itself so it runs only once, and a row with no laid-out view is skipped.
     */
    public void highlightNewItem(int position) {
        pendingPosition = -1;
        if (position == -1) {
            return;
        }
        if (adapter == null || adapter.getData().size() < 7) {
            return;
        }
        ViewTreeObserver.OnGlobalLayoutListener v = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                binding.directiveList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (binding.directiveList.getLayoutManager() == null) {
                    return;
                }
                View targetView = binding.directiveList.getLayoutManager().findViewByPosition(position);
                if (targetView == null) {
                    return;
                }
                // Assumes the row background is a GradientDrawable. Each frame reshapes it to a
                // rectangle with 16 dp corners and the animated colour.
                GradientDrawable drawable = (GradientDrawable) targetView.getBackground();
                animator = ValueAnimator.ofInt(Color.parseColor("#EDEDED"), Color.parseColor("#FFFFFF"));
                animator.setDuration(300);
                // ArgbEvaluator interpolates each colour channel on its own. Plain int
                // interpolation between the two packed colours would pass through unrelated
                // colours.
                animator.setEvaluator(new ArgbEvaluator());
                animator.addUpdateListener(animation -> {
                    if (drawable != null) {
                        try {
                            drawable.setShape(GradientDrawable.RECTANGLE);
                            drawable.setColor((Integer) animation.getAnimatedValue());
                            drawable.setCornerRadius(GestureHelper.dpToPx(MyDirectiveActivity.this, 16));
                            targetView.setBackground(drawable);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                animator.start();
            }
        };
        binding.directiveList.getViewTreeObserver().addOnGlobalLayoutListener(v);
    }

    private void onDataChanged(Boolean r) {
        // The sync future can complete on another thread, so the refresh is posted to the
        // main-looper handler and skipped if the activity is gone.
        refreshHandler.post(this::refreshIfAlive);
    }

    /**
     * Kept in a field so that removeCallbacks gets the same Runnable instance that was posted,
     * which lets the debounce cancel it.
     */
    public Runnable refreshTask = this::onRefreshTask;

    public TextWatcher searchWatcher = new TextWatcherAdapter() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each change cancels any pending refresh and schedules a new one 200 ms later.
            // Characters typed less than 200 ms apart lead to a single refresh, for the final
            // text.
            searchText = s != null ? s.toString() : "";
            refreshHandler.removeCallbacks(refreshTask);
            refreshHandler.postDelayed(refreshTask, 200);
        }
    };

    /**
     * On RESULT_OK, stores the returned row position (default -1 when the extra is absent),
     * refreshes, highlights that row and starts a sync. The refresh runs before the highlight so
     * that the highlight's layout listener sees the new rows.
     */
    public static class ResultCallback implements ActivityResultCallback<ActivityResult> {

        private final MyDirectiveActivity activity;

        public ResultCallback(MyDirectiveActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onActivityResult(ActivityResult result) {
            if (result.getResultCode() == RESULT_OK) {
                if (result.getData() != null) {
                    activity.pendingPosition = result.getData().getIntExtra("edit_directive_position", -1);
                }
                activity.refresh();
                activity.highlightNewItem(activity.pendingPosition);
                SyncHelper.syncAll(activity).thenAccept(this::onSyncDone);
            }
        }
        private void onSyncDone(Boolean r) {
            // The sync result is moved to the main looper before the animation state is read.
            activity.refreshHandler.post(this::refreshWhenAnimationDone);
        }

        /**
         * Refreshing now would rebuild the list while the highlighted row is still fading. A
         * running animation gets a listener that refreshes once it ends or is cancelled instead.
         */
        private void refreshWhenAnimationDone() {
            if (activity.animator != null && activity.animator.isRunning()) {
                // 如果动画还在执行，等动画执行完再说
                activity.animator.addListener(new AnimationEndListener(this));
            } else {
                if (activity.isDestroyed()) {
                    return;
                }
                activity.refresh();
            }
        }

        /**
         * Runs the deferred post-sync refresh when the highlight animation ends or is cancelled.
         * Both paths check isDestroyed because onDestroy cancels the animator.
         */
        public static class AnimationEndListener extends AnimatorListenerAdapter {
            private final ResultCallback resultCallback;

            public AnimationEndListener(ResultCallback resultCallback) {
                this.resultCallback = resultCallback;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (resultCallback.activity.isDestroyed()) {
                    return;
                }
                resultCallback.activity.refresh();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (resultCallback.activity.isDestroyed()) {
                    return;
                }
                resultCallback.activity.refresh();
            }
        }
    }
}

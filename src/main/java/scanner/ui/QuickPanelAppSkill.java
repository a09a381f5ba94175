/*
 * Drives the app-skill strip inside a QuickPanelOverlay. Each bound row shows the item text and,
 * for AppSkill data, an icon taken from DistributeService or a letter avatar. A tap runs the skill
 * and shows its spoken result as a toast. An ItemTouchHelper allows horizontal dragging of
 * view-type-0 rows: each move swaps entries in items and marks the order dirty, and drag start
 * triggers a short vibration. When the drag ends, saveOrder writes the new order through
 * DistributeService.
 */
package scanner.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import res.R;

import app.service.DistributeService;

import app.entry.ShortcutEntry;

import app.skill.SkillCallback;

import app.util.BitmapUtils;
import app.util.DeviceUtils;
import app.util.ImageLoader;

import com.velsatro.QuickAdapter;
import com.velsatro.widget.ToastUtils;

import util.ListUtils;

import java.util.Collections;
import java.util.List;

import pcg.talkbackplus.skill.AppSkill;
import pcg.talkbackplus.skill.EntryService;

public class QuickPanelAppSkill implements LifecycleEventObserver {

  public final String tag = "QuickPanelAppSkill";

  public Context context;
  /**
   * Supplies icon URLs per skill id and persists the reordered list.
   */
  public DistributeService storage;
  /**
   * A 50 ms one-shot at amplitude 255, the top of the allowed range, played when a drag starts.
   */
  public VibrationEffect vibrationEffect;
  public Vibrator vibrator;
  public Handler mainHandler;
  public boolean enabled;

  public QuickPanelOverlay overlay;
  public ShortcutEntry entryContext;

  public View emptyView;
  public RecyclerView recyclerView;
  private AppSkillPanelAdapter adapter;
  /**
   * True from drag start until the helper returns to idle.
   */
  private boolean dragging;
  /**
   * Set by any move; saveOrder writes only while this is true.
   */
  public boolean dirty = false;
  /**
   * The backing list that onMove reorders in place; each key must parse as an integer for
   * saveOrder to succeed.
   */
  private List<QuickAdapter.ListItemModel> items;

  public boolean isEnabled() {
    return enabled;
  }

  public class AppSkillPanelAdapter extends QuickAdapter<QuickAdapter.ListItemModel> {
    /**
     * Must be set before binding, because convert reads context and storage through it.
     */
    public QuickPanelAppSkill owner;

    @Override
    public int getLayoutId(int viewType) {
      return R.layout.item_app_skill_panel;
    }

    @Override
    public void convert(VH vh, ListItemModel model, int position) {
      try {
        // first and last items get a wider outer margin
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) vh.itemView.getLayoutParams();
        // Rows get 1dp on each side and the outer ends get 20dp. With three rows, row 0 gets 20dp
        // left and row 2 gets 20dp right. A single row gets only the left 20dp, because the
        // else-if is skipped.
        int w = DeviceUtils.dpToPx(owner.context, 20);
        params.leftMargin = params.rightMargin = DeviceUtils.dpToPx(owner.context, 1);
        if (position == 0) {
          params.leftMargin = w;
        } else if (position == getItemCount() - 1) {
          params.rightMargin = w;
        }
        vh.itemView.setLayoutParams(params);
      } catch (Exception ignored) {
      }

      try {
        TextView title = vh.findView(R.id.skill_title);
        ImageView icon = vh.findView(R.id.skill_icon);
        title.setText(model.getText());

        // Only AppSkill data gets an icon here; other data shows text only.
        if (model.getData() instanceof AppSkill) {
          AppSkill skill = (AppSkill) model.getData();
          String iconUrl = owner.storage.getDistributeTitle(skill.getSkillId());
          // With no stored URL, a letter avatar is built from the row text.
          if (TextUtils.isEmpty(iconUrl)) {
            Bitmap defaultIcon = BitmapUtils.createLetterAvatar(owner.context, model.getText());
            ImageLoader.getInstance().loadBitmapTransformed(defaultIcon, icon);
          } else {
            ImageLoader.getInstance().loadUrlTransformed(iconUrl, icon);
          }
        }

        vh.itemView.setOnClickListener(v -> onItemClick(model, position, v));

      } catch (Exception ignored) {
      }
    }

    private void onItemClick(ListItemModel model, int position, View v) {
      owner.performSkill(model, position);
    }
  }

  /**
   * The overlay must contain app_skill_empty and app_skill_list. Storage uses the application
   * context, and this object registers for the overlay's lifecycle events.
   */
  public QuickPanelAppSkill(QuickPanelOverlay panel) {
    dirty = false;
    context = panel.getContext();
    overlay = panel;
    panel.getLifecycle().addObserver(this);
    emptyView = panel.findViewById(R.id.app_skill_empty);
    recyclerView = panel.findViewById(R.id.app_skill_list);
    storage = new DistributeService(panel.getContext().getApplicationContext());
    mainHandler = new Handler(Looper.getMainLooper());
    vibrationEffect = VibrationEffect.createOneShot(50, 255);
    vibrator = (Vibrator) panel.getContext().getSystemService(Context.VIBRATOR_SERVICE);
  }

  private void performSkill(QuickAdapter.ListItemModel model, int position) {
    // The entry is attached before perform runs, so data that is both an EntryService and an
    // AppSkill sees it.
    if (model.getData() instanceof EntryService) {
      ((EntryService) model.getData()).setEntry(entryContext);
    }

    if (model.getData() instanceof AppSkill) {
      ((AppSkill) model.getData()).perform(context, new SkillCallback() {
        @Override
        public void onSpeechResult(String skillResult) {
          String text = skillResult;
          // A null or empty result is replaced with a fixed fallback message.
          if (TextUtils.isEmpty(text)) {
            text = "技能已失效";
          }
          ToastUtils.showText(context, text);
        }
      });
    }
  }

  /**
   * Builds one pair per row of (parsed key, 1-based position) and hands the whole list to storage
   * in one call.
   */
  public void saveOrder() {
    if (dirty) {
      try {
        // pairs of (item key, 1-based position)
        List<Pair<Integer, Integer>> newOrder = ListUtils.newArrayList();
        // For example, keys "12" and "7" give (12,1) and (7,2); a key that fails to parse aborts
        // the whole save silently.
        for (int i = 0; i < items.size(); i++) {
          newOrder.add(new Pair<>(Integer.parseInt(items.get(i).getKey()), i + 1));
        }
        storage.reorderDistributes(newOrder);
      } catch (Exception e) {
      }
    }
  }

  public void onItemDragStart(QuickAdapter.ListItemModel model, int adapterPosition, View dragView) {
  }

  public void onItemMoved(int originPos, int newPos) {
    // The positions are ignored; only the dirty flag matters for saving.
    dirty = true;
  }
  /**
   * Rows of view type 0 can be dragged left or right, and no swipe directions are enabled. adapter
   * and items must be set before the first touch reaches this callback.
   */
  public ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
      int adapterPosition = viewHolder.getAdapterPosition();
      if (adapter.getItemViewType(adapterPosition) != 0) {
        return 0;
      }

      // With no items, nothing can be moved.
      if (items == null || items.size() < 1) return 0;
      return makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView,
                          @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
      int fromPos = viewHolder.getBindingAdapterPosition();
      int toPos = target.getBindingAdapterPosition();
      // A drop onto a row of a different view type is refused, and nothing changes.
      if (adapter.getItemViewType(toPos) != 0) {
        return false;
      }
      // Swapping in items keeps the list that saveOrder reads in the order the user sees.
      Collections.swap(items, fromPos, toPos);
      adapter.notifyItemMoved(fromPos, toPos);
      onItemMoved(fromPos, toPos);
      return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
      super.onSelectedChanged(viewHolder, actionState);
      // A selected holder of another view type ends handling early, so it neither starts a drag
      // nor saves.
      if (viewHolder != null) {
        int adapterPosition = viewHolder.getAdapterPosition();
        if (adapter.getItemViewType(adapterPosition) != 0) {
          return;
        }
      }
      // On drag start: set the flag, vibrate, and call the drag-start hook with the row's model.
      if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
        dragging = true;
        vibrator.vibrate(vibrationEffect);
        if (viewHolder != null) {
          onItemDragStart(items.get(viewHolder.getAdapterPosition()), viewHolder.getAdapterPosition(), viewHolder.itemView);
        }
      } else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
        // The idle state, which arrives with a null holder once a drag ends, saves the order if
        // anything moved.
        dragging = false;
        saveOrder();
      }
    }
  });

  @Override
  public void onStateChanged(@NonNull LifecycleOwner owner, @NonNull Lifecycle.Event event) {
    if (event.equals(Lifecycle.Event.ON_DESTROY)) {
    }
  }
}

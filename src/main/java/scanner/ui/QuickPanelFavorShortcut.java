/*
 * Lists every shortcut returned by ShortcutManager2.getAllShortcuts as a horizontal strip in the
 * overlay's favorShortcutPanel area, lets the user reorder it by dragging, and runs a shortcut
 * when its tile is tapped. loadShortcuts converts each CustomShortcut into a list item that
 * carries a CustomShortcutSkill, then asks refreshList to show the items. refreshList creates the
 * adapter, layout manager and touch helper on first use and afterwards only replaces the data.
 * Drags swap entries in the items list, and on release saveOrder stores weights 1..n in that
 * order. A tap reaches performItem, which attaches the assistant entry to the skill and forwards
 * its callbacks to the overlay.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ResourceIds;
import app.resources.StringRes;

import com.velsatro.QuickAdapter;
import com.velsatro.db.model.CustomShortcut;
import com.velsatro.widget.ToastUtils;

import util.ListUtils;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import app.util.BitmapUtils;
import app.util.DeviceUtils;
import app.util.ImageLoader;

import pcg.talkbackplus.skill.CustomShortcutSkill;
import pcg.talkbackplus.skill.EntryService;

import app.skill.SkillCallback;

import app.entry.ShortcutEntry;
import app.entry.Entry;

import app.service.ShortcutManager2;

public class QuickPanelFavorShortcut implements LifecycleEventObserver {

    public final String tag = QuickPanelFavorShortcut.class.getSimpleName();
    public Context context;
    public Handler handler;
    public QuickPanelOverlay overlay;

    public View emptyView;
    public RecyclerView recyclerView;
    public CustomShortcutPanelAdapter adapter;

    /**
     * True from the moment a drag begins until ItemTouchHelper reports idle again.
     */
    public boolean dragging;
    public VibrationEffect vibrationEffect;
    public Vibrator vibrator;

    /**
     * Backing rows for the strip. Swaps in onMove happen here, and saveOrder turns this order, by
     * key, into stored weights.
     */
    public List<QuickAdapter.ListItemModel> items;

    public ShortcutManager2 shortcutStore;
    /**
     * Left null unless the overlay had an assistant panel entry when refreshList first built the
     * adapter; it is passed to each skill in performItem.
     */
    public ShortcutEntry assistantHelper;

    public LinearLayoutManager layoutManager;
    /**
     * Raised by onItemMoved and never lowered in this class, so after the first move each later
     * drag end writes the weights again.
     */
    public boolean orderChanged = false;
    /**
     * loadShortcuts raises this before calling refreshList, and refreshList lowers it when done,
     * so a repeated call without a reload returns at once.
     */
    public boolean pendingUpdate;
    public boolean shown;

    public QuickPanelFavorShortcut(QuickPanelOverlay overlay) {
        this.context = overlay.getContext();
        this.overlay = overlay;
        // Subscribes this panel to the overlay's lifecycle so events arrive in onStateChanged.
        this.overlay.getLifecycle().addObserver(this);

        emptyView = overlay.findViewById(ResourceIds.favorShortcutPanel);
        recyclerView = overlay.findViewById(ResourceIds.favorShortcutList);

        shortcutStore = new ShortcutManager2(context);
        handler = new Handler(Looper.getMainLooper());

        // A 50 ms single pulse at amplitude 255, the platform's maximum, used to signal the start
        // of a drag.
        vibrationEffect = VibrationEffect.createOneShot(50, 255);
        vibrator = (Vibrator) overlay.getContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    public boolean isShown() {
        return shown;
    }

    public final void showEmptyView() {
        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    public final void hideEmptyView() {
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Swipe flags are zero, so only horizontal dragging is possible and onSwiped is not reached
     * through gestures.
     */
    public ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            int viewType = adapter.getItemViewType(viewHolder.getAdapterPosition());
            // Dragging left or right is allowed for view type 0 when there is at least one item;
            // other types return 0 and cannot be picked up.
            if (viewType == 0) {
                if (items != null && items.size() >= 1) {
                    return makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
                }
            }
            return 0;
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
            // A move is accepted only when the target row is view type 0. Example: moving item 4
            // onto item 5 swaps those two entries, announces the move and rebinds both rows.
            int fromPos = source.getBindingAdapterPosition();
            int toPos = target.getBindingAdapterPosition();
            int viewType = adapter.getItemViewType(toPos);
            if (viewType == 0) {
                Collections.swap(items, fromPos, toPos);
                adapter.notifyItemMoved(fromPos, toPos);
                adapter.notifyItemChanged(fromPos);
                // Both positions are rebound so convert can redo the edge margins, which depend on
                // whether a row is first or last.
                adapter.notifyItemChanged(toPos);
                onItemMoved(fromPos, toPos);
                return true;
            }
            return false;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

        }

        @Override
        public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            // On the transition to idle, ItemTouchHelper passes a null holder, so the type check
            // guards only drag start and the save still runs.
            if (viewHolder != null) {
                int position = viewHolder.getAdapterPosition();
                int viewType = adapter.getItemViewType(position);
                if (viewType != 0) {
                    return;
                }
            }
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                dragging = true;
                vibrator.vibrate(vibrationEffect);
                if (viewHolder != null)
                    onDragStart(items.get(viewHolder.getAdapterPosition()), viewHolder.getAdapterPosition(), viewHolder.itemView);
            } else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                dragging = false;
                // One save per drag, at release, rather than one per swap.
                saveOrder();
            }
        }
    });

    public void onItemMoved(int from_index, int to_index) {
        orderChanged = true;
    }

    public void onDragStart(QuickAdapter.ListItemModel item, int position, View view) {

    }

    /**
     * Weights count up from 1 in list order: keys 12, 5 give (12,1), (5,2). If a key does not
     * parse as a long, the batch is abandoned before the store call, and any exception is
     * swallowed.
     */
    public void saveOrder() {
        if (orderChanged) {
            try {
                List<Pair<Long, Integer>> weights = ListUtils.newList();
                int weight = 0;
                for (int i = 0 ; i < items.size(); ++i) {
                    weight++;
                    weights.add(new Pair<Long, Integer>(Long.parseLong(items.get(i).getKey()), weight));
                }
                shortcutStore.updateShortcutWeights(weights);
            } catch (Exception ignored) {}
        }
    }
    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        switch (event) {
            case ON_DESTROY:
                break;
        }
    }

    /**
     * When the store returns null or an empty list, nothing changes and refreshList is not called,
     * so previously shown rows remain.
     */
    public void loadShortcuts() {
        List<CustomShortcut> items = shortcutStore.getAllShortcuts();
        if (items != null) {
            if (items.size() > 0) {
                // A fresh list replaces any order left by earlier drags with the order
                // getAllShortcuts returns.
                this.items = items.stream().map(QuickPanelFavorShortcut::toListItem).collect(Collectors.toList());
                pendingUpdate = true;
                refreshList();
            }
        }
    }

    /**
     * The key is the id as a decimal string, which saveOrder converts back with Long.parseLong.
     * The skill is built without an entry; performItem supplies one at tap time.
     */
    public static QuickAdapter.ListItemModel toListItem(CustomShortcut shortcut) {
        CustomShortcutSkill skill = new CustomShortcutSkill((Entry) null);
        skill.setShortcutId(shortcut.id);
        skill.setDisplayText(shortcut.alias);
        return new QuickAdapter.ListItemModel(shortcut.id+"", shortcut.alias).setData(skill);
    }

    public final void refreshList() {
        if (!pendingUpdate)
            return;
        // Non-empty data makes the panel view visible and sets shown; an empty list hides the view
        // but leaves shown as it was.
        if (this.items != null && this.items.size() > 0) {
            shown = true;
            showEmptyView();
            // On the first pass the layout manager, adapter and touch helper are wired up, so the
            // helper is attached only once. Later passes replace the adapter's data and rebind all
            // rows.
            if (adapter == null) {
                adapter = new CustomShortcutPanelAdapter(this.items);
                layoutManager = new LinearLayoutManager(this.context);
                layoutManager.setOrientation(RecyclerView.HORIZONTAL);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(adapter);

                if (overlay.getAssistantPanelEntry() != null) {
                    assistantHelper = new ShortcutEntry(overlay.getContext(), overlay.getAssistantPanelEntry());
                }
                //设置TouchHelper
                touchHelper.attachToRecyclerView(recyclerView);
            } else {
                adapter.setData(this.items);
                adapter.notifyDataSetChanged();
            }
        } else {
            hideEmptyView();
        }
        pendingUpdate = false;
    }

    /**
     * Attaches assistantHelper to the tapped item's skill and records the tapped position. It then
     * refreshes the helper's event id from the overlay, clears its params and runs the skill. Data
     * that is not a CustomShortcutSkill is not performed.
     */
    public final void performItem(QuickAdapter.ListItemModel item, int position) {
        if (item.getData() instanceof EntryService) {
            ((EntryService) item.getData()).setEntry(assistantHelper);
        }
        if (item.getData() instanceof CustomShortcutSkill) {
            ((CustomShortcutSkill) item.getData()).setPosition(position);
            if (overlay.getAssistantPanelEntry() != null) {
                assistantHelper.setEventId(overlay.getAssistantPanelEntry().getEventId());
                assistantHelper.setParams(null);
            }
            ((CustomShortcutSkill) item.getData()).perform(overlay.getContext(),
                    new SkillCallback() {
                        // Callbacks forward to the overlay. Start checks login and navigation, and
                        // finish shows the no-accessibility dialog. A speech result is toasted,
                        // falling back to a fixed text when empty, and completion closes the
                        // overlay with the reason "jump".
                        @Override
                        public void onFinish() {
                            overlay.showNoAccessibilityDialog();
                        }

                        @Override
                        public void onStart() {
                            overlay.checkLoginAndNav();
                        }

                        @Override
                        public void onSpeechResult(String result) {
                            ToastUtils.showText(overlay.getContext(), TextUtils.isEmpty(result) ? "流程已失效" : result);
                        }

                        @Override
                        public void onComplete() {
                            overlay.finish("jump");
                        }
                    });
        }
    }


    /**
     * An inner class, so it shares shortcutStore, context and performItem with the enclosing
     * panel.
     */
    public class CustomShortcutPanelAdapter extends QuickAdapter<QuickAdapter.ListItemModel>{
        public CustomShortcutPanelAdapter(List<ListItemModel> items) {
            super(items);
        }

        private void handleClick(QuickAdapter.ListItemModel item, int position, View view) {
            QuickPanelFavorShortcut.this.performItem(item, position);
        }

        @Override
        public int getLayoutId(int viewType) {
            // The same layout resource serves every view type.
            return StringRes.string24;
        }

        @Override
        public void convert(VH h, ListItemModel item, int position) {
            // Rows get 1 dp on each side, and the first row's left edge and the last row's right
            // edge get 20 dp. For four rows the margins are 20/1, 1/1, 1/1 and 1/20. One row hits
            // the first-row case only, so it gets just the left 20 dp.
            try {
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) h.itemView.getLayoutParams();
                int padding20Dp = DeviceUtils.dpToPx(context, 20);
                int padding1Dp = DeviceUtils.dpToPx(context, 1);
                layoutParams.leftMargin = layoutParams.rightMargin = padding1Dp;
                if (position == 0) {
                    layoutParams.leftMargin = padding20Dp;
                } else if (position == getItemCount() - 1) {
                    layoutParams.rightMargin = padding20Dp;
                }
                h.itemView.setLayoutParams(layoutParams);
            } catch (Exception ignore) {}
            // The store's value for the shortcut id is loaded as an image URL, and an empty value
            // falls back to a letter avatar built from the item text. An exception in this block
            // is swallowed before the click listener is set.
            try {
                TextView titleTextView = (TextView) h.findView(ResourceIds.title);
                ImageView icon = (ImageView) h.findView(ResourceIds.icon);
                titleTextView.setText(item.getText());
                if (item.getData() instanceof CustomShortcutSkill) {
                    CustomShortcutSkill skill = ((CustomShortcutSkill) item.getData());
                    String src = shortcutStore.getCustomShortcutAlias(skill.getShortcutId());
                    if (TextUtils.isEmpty(src)) {
                        Bitmap icon_new = BitmapUtils.createLetterAvatar(context, item.getText());
                        ImageLoader.getInstance().loadBitmapTransformed(icon_new, icon);
                    } else {
                        ImageLoader.getInstance().loadUrlTransformed(src, icon);
                    }
                }
                // The position is captured when the row is bound; onMove rebinds swapped rows so
                // it stays current.
                h.itemView.setOnClickListener(view -> {
                    handleClick(item, position, view);
                });
            } catch (Exception ignore) {

            }
        }
    }
}

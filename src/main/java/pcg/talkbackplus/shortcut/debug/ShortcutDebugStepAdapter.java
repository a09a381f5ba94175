/*
 * Drives a reorderable list of shortcut debug steps with a footer row: type 1 rows carry a Pair of
 * ShortcutPageRecord and GNode, and type 2 is the footer. bindRecyclerView must be called for
 * dragging to work, because it attaches the ItemTouchHelper and the touch listener that reports
 * the start of a drag. The drag callback, the RecyclerView touch listener and each row's gesture
 * detector share dragging, swipeTriggered and touchStartY. onDown records the start Y, the
 * ItemTouchHelper marks a drag and vibrates, and the touch listener fires onDragStart once the
 * finger has moved over 50 pixels. Selection is tracked by GNode index rather than list position,
 * so it stays with the same step when rows are reordered.
 */
package pcg.talkbackplus.shortcut.debug;

import android.app.Service;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.LayoutRes2;

import com.google.android.accessibility.talkback.databinding.RecycleItemShortcutDebugStepBinding;
import com.velsatro.QuickAdapter;
import com.velsatro.db.model.CustomShortcut;
import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.ShortcutPageRecord;

import java.util.Collections;
import java.util.List;

import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.shortcut.record.RecordOverlay;

public class ShortcutDebugStepAdapter extends QuickAdapter<QuickAdapter.ListItemModel> {

    private CustomShortcut shortcut;

    private StepListener listener;

    private Vibrator vibrator;
    private VibrationEffect vibrationEffect;

    /**
     * Keeps onDragStart to one call per drag; it is cleared each time a new drag begins.
     */
    private boolean swipeTriggered;
    /**
     * Raw screen Y from the last onDown on a step row, which the touch listener measures movement
     * against.
     */
    private float touchStartY;

    private RecyclerView recyclerView;

    private boolean dragging;

    /**
     * Holds the selected step's GNode index, not an adapter position; it starts at -1, and rows
     * are marked selected by comparing their GNode index with it.
     */
    private int selectedPosition = -1;

    private float initialOffset = -1;

    public interface StepListener {
        default void onItemMoved(int oldPosition, int newPosition) {
        }

        default void onDragStart() {
        }

        default void onDragEnd() {
        }

        default void onDragItemSelected(int position, ListItemModel data) {
        }

        default void onFooterClicked() {
        }

        default void onStepClicked(int position, ListItemModel data) {
        }
    }

    public ShortcutDebugStepAdapter() {
        super();
        initVibration();
    }

    public ShortcutDebugStepAdapter(List<ListItemModel> data) {
        super(data);
        initVibration();
    }

    private void onFooterClicked(View view) {
        if (listener != null) {
            listener.onFooterClicked();
        }
    }

    private void onStepClicked(int position, ListItemModel data, View view) {
        if (listener != null) {
            listener.onStepClicked(position, data);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return getItemData(position).getType();
    }

    @Override
    public int getLayoutId(int viewType) {
        // Type 2 is the footer; any other type gets the step layout.
        if (viewType == 2)
            return LayoutRes2.shortcutDebugStepFooter;
        return LayoutRes2.shortcutDebugStep;
    }

    /**
     * Returning false leaves every event to the RecyclerView's own handling. For example, a press
     * at Y 400 moved to 460 is 60 pixels away and reports the drag, while a move to 430 does not.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Report the drag once, after the finger has moved far enough
            if (dragging && (motionEvent.getAction() == MotionEvent.ACTION_MOVE)) {
                if (listener != null && !swipeTriggered) {
                    float touchMoved = Math.abs(motionEvent.getRawY() - touchStartY);
                    if (touchMoved > 50) {
                        swipeTriggered = true;
                        listener.onDragStart();
                    }
                }
            }
            return false;
        }
    };

    public void bindRecyclerView(RecyclerView recyclerView) {
        // Kept so that refreshItem can find the on-screen view holders.
        this.recyclerView = recyclerView;
        recyclerView.setOnTouchListener(touchListener);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    private ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Only type 1 rows can be picked up, and only up or down; the footer and swiping get
            // no flags.
            int layout = viewHolder.getBindingAdapterPosition();
            int viewType = getItemViewType(layout);
            if (viewType != 1) {
                return 0;
            }
            if (getItemCount() < 1) return 0;
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            final int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            int sourcePosition = source.getBindingAdapterPosition();
            int targetPosition = target.getBindingAdapterPosition();
            // Refusing a footer target keeps steps from being dropped onto the footer slot.
            if (getItemViewType(targetPosition) != 1)
                return false;

            // The backing list is swapped before notifying, so the data and views agree, and the
            // listener gets both positions.
            Collections.swap(getData(), sourcePosition, targetPosition);
            notifyItemMoved(sourcePosition, targetPosition);
            if (listener != null) {
                listener.onItemMoved(sourcePosition, targetPosition);
            }
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
            // viewHolder is null when the state returns to idle, so the type check is skipped then
            // and the idle branch still runs; a footer holder returns early.
            super.onSelectedChanged(viewHolder, actionState);
            if (viewHolder != null) {
                int adapterPosition = viewHolder.getBindingAdapterPosition();
                int viewType = getItemViewType(adapterPosition);
                if (viewType != 1)
                    return;
            }
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                dragging = true;
                swipeTriggered = false;
                vibrator.vibrate(vibrationEffect);
                if (listener != null && viewHolder != null) {
                    // This local is the adapter position and shadows the field, which holds a
                    // GNode index.
                    int selectedPosition = viewHolder.getBindingAdapterPosition();
                    ListItemModel pair = getItemData(selectedPosition);
                    Pair<ShortcutPageRecord, GNode> p = (Pair<ShortcutPageRecord, GNode>) pair.getData();
                    if (p.second.getIndex() != getSelectedPosition()) {
                        // The old row is located before the field changes, because
                        // findSelectedIndex searches by the current value. For example, dragging
                        // the step with index 3 while index 1 is selected finds index 1's row,
                        // sets 3, and rebinds just those two rows.
                        int origSelectedIndex = findSelectedIndex();
                        setSelectedPosition(p.second.getIndex());
                        if (origSelectedIndex > -1) {
                            refreshItem(origSelectedIndex);
                        }
                        refreshItem(selectedPosition);
                    }
                    listener.onDragItemSelected(selectedPosition, getItemData(selectedPosition));
                }
            } else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                // onDragEnd is reported only if a drag actually started, so idle after other
                // states stays silent.
                if (listener != null && dragging) {
                    listener.onDragEnd();
                }
                dragging = false;
            }
        }
    });

    @Override
    public void convert(VH holder, ListItemModel data, int position) {
        int viewType = data.getType();
        if (viewType == 2) {
            // The footer only needs a click handler; every other type is bound as a step.
            holder.itemView.setOnClickListener(v -> onFooterClicked(v));
        } else {
            bindStepView(holder, data, position);
        }
    }

    public final void bindStepView(VH holder, ListItemModel data, int position) {
        // Also called by refreshItem to rebind a visible row in place, so it must only get type 1
        // positions whose data is a Pair.
        RecycleItemShortcutDebugStepBinding v = RecycleItemShortcutDebugStepBinding.bind(holder.itemView);
        Pair<ShortcutPageRecord, GNode> p = (Pair<ShortcutPageRecord, GNode>) data.getData();
        v.getRoot().setSelected(p.second.getIndex() == selectedPosition);
        v.endIcon.setOnClickListener(view -> onStepClicked(position, data, view));
        // Step details are filled only once setShortcut has supplied a shortcut, whose id is
        // passed along.
        if (shortcut != null) {
            RecordOverlay.fillStepView(v.getRoot().getContext(), shortcut.id, p.first, position,
                    v.startIcon, v.detailText, v.subtitleText, v.titleText, true, false);
        }
        // A new detector is built on each bind. onDown returns true so the detector keeps getting
        // the gesture and touchStartY is set for the drag threshold.
        GestureDetector detector = new GestureDetector(v.getRoot().getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(@NonNull MotionEvent e) {
                touchStartY = e.getRawY();
                return true;
            }

            @Override
            public void onLongPress(@NonNull MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(@NonNull MotionEvent e) {
                // A tap selects this step by GNode index and rebinds every row so the previous
                // selection loses its highlight.
                if (p.second.getIndex() != getSelectedPosition()) {
                    setSelectedPosition(p.second.getIndex());
                    notifyDataSetChanged();
                }
                return super.onSingleTapUp(e);
            }
        });
        v.getRoot().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });

    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Scans type 1 rows for the one whose GNode index equals the selected value and returns its
     * list position, or -1 when the data is null or no row matches.
     */
    public int findSelectedIndex() {
        if (getData() == null) return -1;
        for (int i = 0; i < getData().size(); i++) {
            if (getData().get(i).getType().intValue() == 1) {
                Pair<ShortcutPageRecord, GNode> p = (Pair<ShortcutPageRecord, GNode>) getData().get(i).getData();
                if (p != null && p.second.getIndex() == getSelectedPosition()) {
                    return i;
                }
            }
        }
        return -1;
    }

    public final void initVibration() {
        // Fixes a 50 ms pulse at amplitude 255, the maximum, and gets the vibrator from the
        // application instance so the adapter needs no Context.
        vibrationEffect = VibrationEffect.createOneShot(50, 255);
        vibrator = (Vibrator) TalkbackplusApplication.getInstance().getSystemService(Service.VIBRATOR_SERVICE);
    }

    public void refreshItem(int position) {
        // Only rows that currently have a view holder are rebound; rows off screen pick up the
        // selection when they are next bound.
        if (recyclerView != null) {
            VH holder = (VH) recyclerView.findViewHolderForAdapterPosition(position);
            if (holder != null) {
                ListItemModel data = getItemData(position);
                bindStepView(holder, data, position);
            }
        }
    }

    public void setShortcut(CustomShortcut shortcut) {
        this.shortcut = shortcut;
    }

    public void setListener(StepListener listener) {
        this.listener = listener;
    }

    /**
     * Expects a GNode index, matching what bindStepView compares against.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }
}

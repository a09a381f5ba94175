/*
 * Shows a grid of form images followed by an add tile, and turns touches on it into tap,
 * long-press, add and reorder events for one ImageManageListener. FormImageAdapter holds the rows.
 * Every public edit rewrites that row list and passes it through updateItems, which adds or strips
 * the type 7 add tile according to readOnly. Touches go through three handlers that share the
 * dragging, moved and downX fields: an ItemTouchHelper that reorders type 2 rows, an item touch
 * listener that times taps and long presses, and a plain touch listener that reports when a drag
 * has really moved. Every constructor ends in initViews, so all of these exist before any setter
 * runs.
 */
package com.velsatro.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.accessibility.utils.databinding.RecycleItemFormImageBinding;
import com.google.android.accessibility.utils.databinding.WidgetFormImageManageBinding;
import com.velsatro.QuickAdapter;
import com.velsatro.QuickAdapter.ListItemModel;

import app.resources.LayoutRes2;

import app.form3.MediaItem;

import util.ListUtils;

import app.util.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Vertical layout holding the inflated grid layout, with a hint line added below it; it can only
 * be built through constructors that take an AttributeSet.
 */
public class FormImageManageView extends LinearLayout {


    /**
     * Adapter (用于表单图片管理)
     */
    public static class FormImageAdapter extends QuickAdapter<ListItemModel> {

        public int columns = 2;
        /**
         * Left and bottom margin of every cell in pixels, taken from 2 dp at construction; because
         * there is no right or top margin, the gap between two neighbouring cells is one margin
         * wide.
         */
        public int itemMargin;

        public FormImageAdapter(Context ctx) {
            super();
            itemMargin = DeviceUtils.dpToPx(ctx, 2);
        }

        /**
         * The view type is the model's own type, so type 2 image rows and type 7 add tiles are
         * recycled separately even though both use the same layout.
         */
        @Override
        public int getItemViewType(int position) {
            ListItemModel item = getItemData(position);
            return item.getType();
        }

        @Override
        public int getLayoutId(int position) {
            return LayoutRes2.recycle_item_form_image;
        }

        /**
         * Gives the cell fresh layout params on every bind, then shows firstImage for type 2 rows
         * and secondImage for the type 7 add tile; rows of any other type keep whatever visibility
         * the recycled view already had.
         */
        @Override
        public void convert(VH vh, ListItemModel item, int position) {
            RecycleItemFormImageBinding binding = RecycleItemFormImageBinding.bind(vh.itemView);

            ViewGroup.MarginLayoutParams layoutParams = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = layoutParams.bottomMargin = itemMargin;
            binding.getRoot().setLayoutParams(layoutParams);

            if (item.getType() == 2) {
                binding.secondImage.setVisibility(View.GONE);
                binding.firstImage.setVisibility(View.VISIBLE);
                // 显示图片
                try {
                    // Only MediaItem data is drawn. A URI is loaded first, and an existing file is
                    // then loaded into the same view; Glide lets the later request on a target
                    // replace the earlier one, so a file wins over a URI.
                    if (item.getData() instanceof MediaItem) {
                        MediaItem mediaItem = (MediaItem) item.getData();
                        if (mediaItem.getUri() != null) {
                            Glide.with(binding.firstImage).load(mediaItem.getUri()).into(binding.firstImage);
                        }
                        if (mediaItem.getFile() != null && mediaItem.getFile().exists()) {
                            Glide.with(binding.firstImage).load(mediaItem.getFile()).into(binding.firstImage);
                        } else {
                            binding.firstImage.setImageDrawable(null);
                        }
                    }
                } catch (Exception e) {

                }
            } else if (item.getType() == 7) {
                binding.secondImage.setVisibility(View.VISIBLE);
                binding.firstImage.setVisibility(View.GONE);
            }
        }

        /**
         * Only stores the value; the number of columns on screen comes from the GridLayoutManager
         * span, which setColumnCount changes.
         */
        public void setColumns(int columns) {
            this.columns = columns;
        }

    }

    /**
     * Positions given to these callbacks are adapter positions at the moment of the event; during
     * a drag they shift with every onItemMoved step.
     */
    public interface ImageManageListener {

        /**
         * 点击事件
         */
        void onItemClick(int position, ListItemModel item);


        /**
         * 长按事件
         */
        void onItemLongPress(int position, ListItemModel item);


        /**
         * 点击添加按钮
         */
        void onAddClick();


        /**
         * 拖动事件
         */
        void onItemMoved(int fromPosition, int toPosition);

        /**
         * A dragged item has moved sideways by more than 10 px
         */
        void onDragStarted();

        /**
         * Finish drag
         */
        void onDragEnded();
    }

    public WidgetFormImageManageBinding binding;

    public ImageManageListener listener;

    public FormImageAdapter adapter;

    public ItemTouchHelper itemTouchHelper;

    /**
     * Main-thread handler, used only to post and cancel the 500 ms long-press check.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    /**
     * dragging is set when the ItemTouchHelper picks up a row and cleared on drop or finger up;
     * moved records that the current drag has already been reported as started, so onDragStarted
     * fires at most once per gesture.
     */
    public boolean dragging, moved;
    /**
     * X of the first move seen during a drag; -1 means it has not been captured yet for this
     * gesture.
     */
    public float downX = -1;

    public Vibrator vibrator;
    public VibrationEffect vibrationEffect;

    public TextView hintView;

    public GridLayoutManager layoutManager;

    /**
     * While true, updateItems strips the add tile; change it through setReadOnly so that the rows
     * are rebuilt.
     */
    public boolean readOnly;

    /**
     * Read by getMovementFlags and by the touch listener on each event; it is false by default, so
     * dragging must be turned on explicitly.
     */
    public boolean dragEnabled;

    public FormImageManageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FormImageManageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public FormImageManageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    /**
     * Delegates to wrapImageItem; addImages maps through this method and setImageList through the
     * other, so both build the same kind of model.
     */
    public static ListItemModel wrapImage(MediaItem image) {
        return wrapImageItem(image);
    }


    public static ListItemModel wrapImageItem(MediaItem image) {
        // The model carries the image as its data and empty strings as its two constructor
        // arguments; its type is left at whatever ListItemModel sets.
        return new ListItemModel("", "").setData(image);
    }

    public void setImageManageListener(ImageManageListener listener) {
        this.listener = listener;
    }


    /**
     * Returns this for chaining; the new value takes effect at the next touch, because the flag is
     * read afresh each time.
     */
    public FormImageManageView setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
        return this;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    /**
     * Updates the adapter's stored count and the GridLayoutManager span; the span change is what
     * lays the grid out again.
     */
    public void setColumnCount(int columns) {
        if (adapter != null) {
            adapter.setColumns(columns);
        }
        if (layoutManager != null) {
            layoutManager.setSpanCount(columns);
        }
    }

    /**
     * Puts a newly wrapped image at position and rebuilds the rows. The last row is refused
     * because, while editable, it is the add tile, and a single-row list is left alone; for
     * example, with rows [A, add] only position 0 can be replaced.
     */
    public void replaceImage(int position, MediaItem image) {
        if (adapter == null) {
            return;
        }
        if (adapter.getItemCount() <= 1) {
            return;
        }
        if (position >= adapter.getItemCount() - 1) {
            return;
        }
        List<ListItemModel> data = adapter.getData();
        ListItemModel item = new ListItemModel("", "").setData(image);
        data.set(position, item);
        updateItems(data);
    }

    /**
     * Follows the same position rules as replaceImage: with rows [A, B, add], positions 0 and 1
     * can be removed and 2 cannot; removing 0 leaves [B, add].
     */
    public void removeImage(int position) {
        if (adapter == null) {
            return;
        }
        if (adapter.getItemCount() <= 1) {
            return;
        }
        if (position >= adapter.getItemCount() - 1) {
            return;
        }
        List<ListItemModel> data = adapter.getData();
        data.remove(position);
        updateItems(data);
    }

    /**
     * Does nothing before the adapter exists or when the value is unchanged; otherwise it stores
     * the flag first, because updateItems reads it to decide whether to add or drop the add tile
     * on the current rows.
     */
    public void setReadOnly(boolean readOnly) {
        if (adapter != null) {
            if (this.readOnly == readOnly) {
                return;
            }
            List<ListItemModel> items = adapter.getData();
            if (items == null) {
                items = ListUtils.newList();
            }
            this.readOnly = readOnly;
            updateItems(items);
        }
    }

    /**
     * hintView is created in initViews and starts out hidden.
     */
    public void setHintVisible(boolean visible) {
        hintView.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Appends images before the last row so that the add tile stays last: rows [A, add] plus
     * images [B, C] become [A, B, C, add]. With a null list the current rows are simply rebuilt.
     */
    public void addImages(List<MediaItem> images) {
        if (adapter != null) {
            List<ListItemModel> data;
            if (adapter.getData() == null) {
                data = ListUtils.newList();
            } else {
                data = adapter.getData();
            }
            ListItemModel addItem = null;
            if (data.size() > 0) {
                addItem = data.remove(data.size() - 1);
            }
            if (images != null) {
                List<ListItemModel> items = images.stream().map(FormImageManageView::wrapImage).collect(Collectors.toList());
                data.addAll(items);
            }
            if (addItem != null) {
                data.add(addItem);
            }
            updateItems(data);
        }
    }

    /**
     * Replaces every row with the given images, or with none for null; the rows are copied into an
     * ArrayList so that updateItems can append the add tile to them.
     */
    public void setImageList(List<MediaItem> images) {
        if (adapter != null) {
            List<ListItemModel> data = images != null ? images.stream().map(FormImageManageView::wrapImageItem).collect(Collectors.toList()) : ListUtils.newList();
            updateItems(new ArrayList<>(data));
        }
    }

    // Keeps a trailing "choose" item only while the view is editable
    @SuppressLint("NotifyDataSetChanged")
    public final void updateItems(List<ListItemModel> data) {
        // Edits the given list in place and hands that same list to the adapter. Examples:
        // editable [A, B] becomes [A, B, add]; read-only [A, B, add] becomes [A, B]; an empty
        // editable list becomes [add].
        if (adapter != null) {
            ListItemModel last = null;
            if (data.size() > 0) {
                last = data.get(data.size() - 1);
            }
            if (!readOnly) {
                if (last == null || last.getType() != 7) {
                    data.add(new ListItemModel("choose", "选择图片").setType(7));
                }
            } else {
                if (last != null && last.getType() == 7) {
                    data.remove(data.size() - 1);
                }
            }
            adapter.setData(data);
            // Full refresh, because the callers may replace, remove or insert rows anywhere and no
            // finer change set is computed.
            adapter.notifyDataSetChanged();
        }
    }

    @SuppressLint({"ClickableViewAccessibility"})
    public final void initViews() {
        // Vertical, so the hint text sits under the inflated grid.
        setOrientation(VERTICAL);
        // Inflated with attach set to true, so the layout becomes this view's first child, above
        // the hint added later.
        binding = WidgetFormImageManageBinding.inflate(LayoutInflater.from(getContext()), this, true);
        // Starts at 3 columns until setColumnCount changes it.
        layoutManager = new GridLayoutManager(getContext(), 3);
        binding.recyclerView.setLayoutManager(layoutManager);
        if (adapter == null) {
            adapter = new FormImageAdapter(getContext());
            binding.recyclerView.setAdapter(adapter);
        }
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = DeviceUtils.dpToPx(getContext(), 4);
        hintView = new TextView(getContext());
        hintView.setText("点击图片可放大查看，长按图片可有更多操作。");
        hintView.setTextColor(Color.parseColor("#AAAAAA"));
        hintView.setTextSize(11);
        hintView.setVisibility(GONE);
        addView(hintView, layoutParams);
        // Comes last because it needs binding.recyclerView and the adapter created above.
        initTouchHandling();
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void initTouchHandling() {
        itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            // Only type 2 rows can be picked up, and only while drag is enabled; they may move in
            // any of the four directions and can never be swiped. The add tile gets 0 flags, so it
            // can never be dragged.
            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                int position = viewHolder.getAdapterPosition();
                int viewType = adapter.getItemViewType(position);
                if (viewType != 2) {
                    return 0;
                }
                List<ListItemModel> items = adapter.getData();
                if (items == null) {
                    return 0;
                }
                if (!isDragEnabled()) {
                    return 0;
                }
                int drag = ItemTouchHelper.LEFT | ItemTouchHelper.UP | ItemTouchHelper.RIGHT | ItemTouchHelper.DOWN;
                int swipe = 0;
                return makeMovementFlags(drag, swipe);
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                int fromPosition = viewHolder.getBindingAdapterPosition();
                int toPosition = target.getBindingAdapterPosition();
                // A target row of any other type, such as the add tile, refuses the move, so the
                // tile stays in the last place.
                int toType = adapter.getItemViewType(toPosition);
                if (toType != 2) {
                    return false;
                }
                // Moves the entry in the backing list the same way the notify does so data and
                // display agree; the listener gets every single step of a drag.
                List<ListItemModel> data = adapter.getData();
                // Moving from 0 to 2 on [A, B, C, add] removes A and inserts it at index 2, giving
                // [B, C, A, add].
                data.add(toPosition, data.remove(fromPosition));
                adapter.notifyItemMoved(fromPosition, toPosition);
                dispatchItemMoved(fromPosition, toPosition);
                return true;
            }

            // Never reached in practice, since the swipe flags are always 0.
            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

            }

            // Runs when a row is picked up or dropped. A picked-up row that is not type 2 is
            // ignored. A drag start sets dragging, vibrates and reports the row through
            // onItemLongPress. The drop, which arrives with no holder, clears dragging and reports
            // onDragEnded.
            @Override
            public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                if (viewHolder != null) {
                    int position = viewHolder.getBindingAdapterPosition();
                    int viewType = adapter.getItemViewType(position);
                    if (viewType != 2) {
                        return;
                    }
                }
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    dragging = true;
                    vibrator.vibrate(vibrationEffect);
                    if (viewHolder != null) {
                        int position = viewHolder.getBindingAdapterPosition();
                        dispatchItemLongPress(adapter.getItemData(position), position, viewHolder.itemView);
                    }
                } else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                    dragging = false;
                    dispatchDragEnded();
                }
            }
        });

        // A single 50 ms pulse at the highest amplitude, played each time a drag starts.
        vibrationEffect = VibrationEffect.createOneShot(50, 255);
        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

        // Sees every touch before the RecyclerView does and always returns false, so scrolling and
        // the ItemTouchHelper still receive the events; this listener only times the gesture.
        binding.recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            // Copy of the down event, needed because the delayed runnable reads its coordinates
            // after the framework has reused the original event object.
            public MotionEvent downEvent;
            public boolean tracking;
            public long downTime;
            // Total finger travel in raw pixels, adding up horizontal and vertical steps.
            public float distance;
            public float lastRawX;
            public float lastRawY;
            // Reports a long press after 500 ms unless a drag has started meanwhile
            public Runnable longPressRunnable = () -> {
                // A drag that began in the meantime has already reported onItemLongPress, so this
                // report is skipped.
                if (dragging) {
                    return;
                }
                if (downEvent == null) {
                    return;
                }
                // Looks up the row under the original down point, not under the finger's current
                // position.
                View child = binding.recyclerView.findChildViewUnder(downEvent.getX(), downEvent.getY());
                if (child != null) {
                    int childPosition = binding.recyclerView.getChildAdapterPosition(child);
                    // -1 means the child has no adapter position at the moment, for example while
                    // it is being removed.
                    if (childPosition > -1) {
                        ListItemModel item = adapter.getItemData(childPosition);
                        dispatchLongPress(item, childPosition);
                    }
                }
            };

            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                // Each down starts a new gesture: travel goes back to 0, tracking turns on, and
                // the long-press check is posted for 500 ms.
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    downTime = e.getEventTime();
                    distance = 0;
                    lastRawX = e.getRawX();
                    lastRawY = e.getRawY();
                    tracking = true;
                    downEvent = MotionEvent.obtain(e);
                    handler.postDelayed(longPressRunnable, 500);
                } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
                    if (tracking) {
                        // Travel is summed as |dx| + |dy| for each move: steps of (4, 3) and then
                        // (2, 2) give 7 and then 11. Passing 10 ends tracking and cancels the long
                        // press, so the gesture can no longer become a tap either.
                        distance += Math.abs(e.getRawX() - lastRawX) + Math.abs(e.getRawY() - lastRawY);
                        if (distance > 10) {
                            tracking = false;
                            handler.removeCallbacks(longPressRunnable);
                        }
                        lastRawX = e.getRawX();
                        lastRawY = e.getRawY();
                    }
                } else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Lifting or cancelling always withdraws any pending long press.
                    handler.removeCallbacks(longPressRunnable);
                    // A short touch without movement counts as a tap
                    if (!dragging && tracking) {
                        // Example: a down at 1000 ms and an up at 1250 ms is a tap; an up at 1400
                        // ms is not, and a hold past 500 ms has already fired the long press
                        // instead.
                        if (e.getEventTime() - downTime <= 300) {
                            View child = rv.findChildViewUnder(e.getX(), e.getY());
                            if (child != null) {
                                int childPosition = rv.getChildAdapterPosition(child);
                                if (childPosition > -1) {
                                    ListItemModel item = adapter.getItemData(childPosition);
                                    dispatchItemTap(item, childPosition);
                                }
                            }
                        }
                    }
                    if (downEvent != null) {
                        downEvent.recycle();
                    }
                }
                return false;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });

        // Tracks sideways travel only while drag is enabled, and resets the shared drag state when
        // the finger lifts; returning false lets the RecyclerView process every event as usual.
        binding.recyclerView.setOnTouchListener((view, motionEvent) -> {
            if (isDragEnabled()) {
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    if (dragging && !moved) {
                        // The reference X is the first move seen after dragging became true, not
                        // the down point: a first drag move at x=100 followed by x=112 gives an
                        // offset of 12 and fires onDragStarted once.
                        if (downX < 0) {
                            downX = motionEvent.getX();
                        }
                        float offsetX = Math.abs(motionEvent.getX() - downX);
                        if (offsetX > 10) {
                            moved = true;
                            dispatchDragStarted();
                        }
                    }
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Clears all three fields so that the next gesture starts from scratch;
                    // dragging is also cleared by the drop callback.
                    dragging = false;
                    downX = -1;
                    moved = false;
                }
            }

            return false;
        });
        itemTouchHelper.attachToRecyclerView(binding.recyclerView);
    }

    public final void dispatchDragEnded() {
        if (listener != null) {
            listener.onDragEnded();
        }
    }

    /**
     * Reports the start of a drag as a long press, through the same listener method that
     * dispatchLongPress uses.
     */
    public final void dispatchItemLongPress(ListItemModel item, int position, View view) {
        if (listener != null) {
            listener.onItemLongPress(position, item);
        }
    }

    public final void dispatchDragStarted() {
        if (listener != null) {
            listener.onDragStarted();
        }
    }

    /**
     * Routes a tap by row type: the add tile calls onAddClick, an image calls onItemClick, and any
     * other type is ignored.
     */
    public final void dispatchItemTap(ListItemModel item, int position) {
        if (listener != null) {
            if (item.getType() == 7) {
                listener.onAddClick();
            } else if (item.getType() == 2) {
                listener.onItemClick(position, item);
            }
        }
    }

    public final void dispatchLongPress(ListItemModel item, int position) {
        if (listener != null) {
            listener.onItemLongPress(position, item);
        }
    }


    /**
     * Called once for each step of a drag, after the row has already moved in the data.
     */
    public final void dispatchItemMoved(int fromPosition, int toPosition) {
        if (listener != null) {
            listener.onItemMoved(fromPosition, toPosition);
        }
    }

}

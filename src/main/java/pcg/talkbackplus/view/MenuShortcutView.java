package pcg.talkbackplus.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import util.ListUtils;

import app.menu.MenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 快捷视图
 */
public class MenuShortcutView extends RecyclerView {

    private Context context;

    private List<MenuItem> dataList;

    private Handler handler;

    private boolean dragging;
    private boolean dragEnabled;
    private int headerCount;
    private boolean scrolled;

    private boolean cameraEnabled;
    private boolean cameraActive;
    private CameraPreviewListener cameraPreviewListener;

    private float downX = -1;

    /**
     * Routes a tap by item type. Types 1 and 3 both open the camera preview; any other type is
     * ignored.
     */
    private MenuShortcutAdapter.OnItemSelectedListener shortcutClickListener = new MenuShortcutAdapter.OnItemSelectedListener() {
        @Override
        public void onItemSelected(MenuItem menuItem, int position) {
            if (listener != null && dataList != null) {
                if (menuItem.getType() == 0) {
                    // The index is taken among type 0 items only, so the header and add item never
                    // shift it. Example: header, A, B, add tapped on B gives index 1.
                    listener.onShortcutClick(menuItem, dataList.stream().filter(r -> isAppItem(r)).collect(Collectors.toList()).indexOf(menuItem));
                } else if (menuItem.getType() == 2) {
                    listener.onAddShortcutClick();
                } else if (menuItem.getType() == 1) {
                    listener.onCameraPreviewClick();
                } else if (menuItem.getType() == 3) {
                    listener.onCameraPreviewClick();
                }
            }
        }
    };

    private ItemTouchHelper itemTouchHelper;
    private VibrationEffect vibrationEffect;
    private Vibrator vibrator;
    private ShortcutListener listener;
    private MenuShortcutAdapter adapter;

    public MenuShortcutView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MenuShortcutView(@NonNull  Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setClipChildren(false);
        this.context = context;
        this.dataList = new ArrayList<>();
        this.handler = new Handler(Looper.getMainLooper());

        // Only shortcut items may be dragged, and a drop onto the header or add item is refused in
        // onMove.
        itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull ViewHolder viewHolder) {
                int position = viewHolder.getAdapterPosition();
                //非快捷项不可移动
                if (adapter.getItemViewType(position) != 0) {
                    return 0;
                }
                //列表至少有一个快捷才可移动
                if (dataList == null || dataList.size() < 1) {
                    return 0;
                }

                return makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull ViewHolder viewHolder, @NonNull ViewHolder target) {
                int from = viewHolder.getAdapterPosition();
                int to = target.getAdapterPosition();
                //目标不是快捷项时不可移动
                if (adapter.getItemViewType(to) != 0) {
                    return false;
                }
                // The swap uses adapter positions, which count the header, so this list and the
                // adapter stay in step.
                Collections.swap(dataList, from, to);
                adapter.notifyItemMoved(from, to);
                if (listener != null) {
                    // 在数据反馈时考虑header的偏移移动
                    if (headerCount > 0) {
                        listener.onItemMoved(from - 1, to - 1);
                    } else {
                        listener.onItemMoved(from, to);
                    }
                }
                return true;
            }

            @Override
            public void onSwiped(@NonNull ViewHolder viewHolder, int direction) {
                ;
            }

            @Override
            public void onSelectedChanged(@Nullable ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);

                //非快捷项不可拖动
                if (viewHolder != null) {
                    int position = viewHolder.getAdapterPosition();
                    if (adapter.getItemViewType(position) != 0) {
                        return;
                    }
                }

                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    dragging = true;
                    vibrator.vibrate(vibrationEffect);
                    if (listener != null && viewHolder != null) {
                        listener.onDragStart(dataList.get(viewHolder.getAdapterPosition()), viewHolder.getAdapterPosition(), viewHolder.itemView);
                    }
                } else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                    dragging = false;
                    if (listener != null) {
                        listener.onDragEnd();
                    }
                }
            }
        });

        // 50 ms one shot at full amplitude (255 is the maximum) as feedback when a drag starts.
        vibrationEffect = VibrationEffect.createOneShot(50, 255);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // Tap detection on top of RecyclerView: it never intercepts, so scrolling and dragging
        // still get every event.
        addOnItemTouchListener(new OnItemTouchListener() {
            private float lastX;
            private float lastY;
            private float totalMove;
            private long downTime;
            private boolean moved = false;

            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                if (shortcutClickListener == null) return false;
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    downTime = e.getEventTime();
                    totalMove = 0;
                    lastX = e.getRawX();
                    lastY = e.getRawY();
                    // Here "moved" means still a tap candidate. It turns false once the summed
                    // travel passes 10 px.
                    moved = true;
                } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
                    if (moved) {
                        float deltaX = Math.abs(e.getRawX() - lastX);
                        float deltaY = Math.abs(e.getRawY() - lastY);
                        // Adds x and y travel: moves of 4,3 then 3,1 reach 11 and cancel the tap.
                        totalMove += deltaX + deltaY;
                        if (totalMove > 10) {
                            moved = false;
                        }
                        lastX = e.getRawX();
                        lastY = e.getRawY();
                    }
                } else if (e.getAction() == MotionEvent.ACTION_UP ||
                        e.getAction() == MotionEvent.ACTION_CANCEL) {
                    // A tap must be under 300 ms, stay within 10 px and not start a drag. CANCEL
                    // is also treated as a release here.
                    if (!dragging && moved && e.getEventTime() - downTime <= 300) {
                        View v = rv.findChildViewUnder(e.getX(), e.getY());
                        if (v != null) {
                            int position = rv.getChildAdapterPosition(v);
                            if (position > -1) {
                                Object data = adapter.getItemData(position);
                                if (data != null) {
                                    shortcutClickListener.onItemSelected((MenuItem) data, position);
                                }
                            }
                        }
                    }
                }
                return false;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                ;
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean b) {
                ;
            }
        });
    }

    private static boolean isAppItem(MenuItem menuItem) {
        return menuItem.getType() == 0;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    public List<MenuItem> getDataList() {
        return dataList;
    }

    /**
     * Stores the flag even with no adapter yet; buildItems reads it later when making the header.
     */
    private void applyCameraEnabled(boolean enabled) {
        cameraEnabled = enabled;
        if (adapter == null) return;
        // The camera item can only be at position 0, as the header from buildItems.
        MenuItem cameraItem = (MenuItem) adapter.getItemData(0);
        if (cameraItem != null && cameraItem.getType() == 1) {
            updateCameraItem(cameraItem, false);
            adapter.notifyItemChanged(0);
        }
    }

    /**
     * 相机开启状态的view变更
     */
    private void applyCameraActive(boolean active) {
        // The flag is set true whatever value is passed; the value only chooses the in-use text.
        cameraActive = true;
        if (adapter == null) return;
        MenuItem cameraItem = (MenuItem) adapter.getItemData(0);
        if (cameraItem != null && cameraItem.getType() == 1) {
            updateCameraItem(cameraItem, active);
            adapter.notifyItemChanged(0);
        }
    }

    public interface ShortcutListener {
        void onShortcutClick(MenuItem menuItem, int index);

        default void onScrollStart() {
            ;
        }

        default void onDragStart(MenuItem item, int position, View view) {
            ;
        }

        default void onDragEnd() {
            ;
        }

        default void onItemMoved(int from, int to) {
            ;
        }

        default void onAddShortcutClick() {
            ;
        }

        default void onCameraPreviewClick() {
            ;
        }
    }

    public interface CameraPreviewListener extends TextureView.SurfaceTextureListener {
        void onPreviewViewReady(View view);

        void onPreviewTextureReady(TextureView textureView);
    }

    /**
     * 更新相机item显示状态文本（混合状态）
     */
    public final void updateCameraItem(MenuItem cameraItem, boolean hasCapture) {
        if (cameraItem == null) return;
        if (cameraItem.getType() != 1) return;
        if (!cameraEnabled) {
            cameraItem.setStatusText("相机\n未开启");
        } else {
            if (cameraActive && hasCapture) {
                cameraItem.setStatusText("相机\n使用中");
            } else if (cameraActive) {
                cameraItem.setStatusText("相机\n省电中");
            }
        }
        cameraItem.setStatusVisible(!cameraEnabled || cameraActive);
    }


    /**
     * Always ends with exactly one add item (type 2), even for null or empty input, so the list is
     * never empty. The header is built with headerCount as its type.
     */
    public final List<MenuItem> buildItems(List<MenuItem> items) {
        List<MenuItem> data = ListUtils.newList();
        if (headerCount > 0) {
            MenuItem headerItem = new MenuItem(headerCount);
            updateCameraItem(headerItem, false);
            data.add(headerItem);
        }
        if (items == null) {
            data.add(new MenuItem(2));
        } else {
            data.addAll(items);
            data.add(new MenuItem(2));
        }
        return data;
    }

    /**
     * Compares by identity, not equals. A null item matches every index, so all items count as
     * preselected.
     */
    public final List<Integer> indexesOf(List<MenuItem> list, MenuItem item) {
        List<Integer> result = ListUtils.newList();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (item == null || list.get(i) == item) {
                    result.add(Integer.valueOf(i));
                }
            }
        }
        return result;
    }


    public MenuShortcutView setData(List<MenuItem> items, int headerCount, ShortcutListener listener) {
        return setDataWithSelection(items, null, headerCount, listener);
    }

    /**
     * Rebuilds the list and a new adapter each call, so earlier position and adapter state is
     * dropped.
     */
    public MenuShortcutView setDataWithSelection(List<MenuItem> items, MenuItem preSelectedData, int headerCount, ShortcutListener listener) {
        this.listener = listener;
        this.headerCount = headerCount;
        this.dataList = buildItems(items);
        List<Integer> preSelectedList = indexesOf(dataList, preSelectedData);
        adapter = new MenuShortcutAdapter(context, dataList, preSelectedList, shortcutClickListener);
        // Gives the new adapter any camera listener that was set before data existed.
        adapter.setSurfaceListener(cameraPreviewListener);
        setAdapter(adapter);
        return this;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (listener != null && isDragEnabled()) {
            if (e.getAction() == MotionEvent.ACTION_MOVE && dragging && !scrolled) {
                if (downX < 0) {
                    downX = e.getX();
                }
                if (Math.abs(e.getX() - downX) > 10) {
                    scrolled = true;
                    listener.onScrollStart();
                }
            }
            if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
                dragging = false;
                downX = -1;
                scrolled = false;
            }
        }
        return super.onTouchEvent(e);
    }

    public MenuShortcutView setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
        if (enabled) {
            // Passing null detaches the helper, so drag callbacks stop.
            itemTouchHelper.attachToRecyclerView(this);
        } else {
            itemTouchHelper.attachToRecyclerView(null);
        }
        return this;
    }

    public void setCameraPreviewListener(CameraPreviewListener listener) {
        this.cameraPreviewListener = listener;
        if (adapter != null) {
            adapter.setSurfaceListener(listener);
        }
    }

    /**
     * Posted to the main looper so callers on any thread can update the camera item.
     */
    public void postCameraEnabled(boolean isVisible) {
        handler.post(() -> applyCameraEnabled(isVisible));
    }

    public void postCameraActive(boolean isActive) {
        handler.post(() -> applyCameraActive(isActive));
    }
}

package scanner.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.velsatro.widget.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import app.menu.MenuItem;
import pcg.talkbackplus.view.MenuShortcutView;
import scanner.viewmodel.DisplayShortcutViewModel;

/**
 * The bar of display codes under the scanner: an optional camera item first, the codes, then an
 * add item. A long press lifts a code to move it and opens its menu (change, delete).
 */
public class ShortcutBar extends ConstraintLayout implements DefaultLifecycleObserver, ShortcutMenuPopup.OnMenuActionListener {
    public MenuShortcutView listView;
    public ShortcutMenuPopup menuPopup;
    public ShortcutListener shortcutListener;
    public DisplayShortcutViewModel displayShortcutViewModel;
    public List<MenuItem> menuItems = new ArrayList<>();
    /** Type of the item before the codes: 0 none, 1 camera preview, 3 spacer. */
    public int scanItemType;
    public int align;
    public boolean moved;

    public ShortcutBar(@NonNull Context context) {
        this(context, null);
    }

    public ShortcutBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        listView = new MenuShortcutView(context, null);
        listView.setId(View.generateViewId());
        listView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.constrainedWidth = true;
        params.startToStart = LayoutParams.PARENT_ID;
        params.endToEnd = LayoutParams.PARENT_ID;
        params.topToTop = LayoutParams.PARENT_ID;
        params.bottomToBottom = LayoutParams.PARENT_ID;
        params.horizontalBias = 0f;
        addView(listView, params);
        listView.setDragEnabled(true);
        menuPopup = new ShortcutMenuPopup(context, this);
    }

    public interface ShortcutListener extends MenuShortcutView.ShortcutListener {
        void onShortcutChangeClick(MenuItem menuItem);

        void onShortcutDeleteClick(MenuItem menuItem);
    }

    public void setShortcutListener(ShortcutListener listener) {
        this.shortcutListener = listener;
        refresh();
    }

    public void setDisplayShortcutViewModel(DisplayShortcutViewModel model) {
        this.displayShortcutViewModel = model;
    }

    public void setShortcuts(List<MenuItem> items) {
        setMenuItems(items);
    }

    public void setMenuItems(List<MenuItem> items) {
        this.menuItems = items == null ? new ArrayList<>() : new ArrayList<>(items);
        refresh();
    }

    public void setScanItemType(int type) {
        this.scanItemType = type;
        refresh();
    }

    /** 0 starts the codes at the left, 1 centres them, 2 ends them at the right. */
    public void setAlign(int align) {
        this.align = align;
        LayoutParams params = (LayoutParams) listView.getLayoutParams();
        params.horizontalBias = align == 1 ? 0.5f : align == 2 ? 1f : 0f;
        listView.setLayoutParams(params);
    }

    public void setMenuShortcutPopupMode(int mode) {
        menuPopup.setMode(mode);
    }

    public void setCameraTextureListener(MenuShortcutView.CameraPreviewListener listener) {
        listView.setCameraPreviewListener(listener);
    }

    public void setCameraPermitted(boolean permitted) {
        listView.postCameraEnabled(permitted);
    }

    /** The camera item shows that the preview sleeps, unless the panel is closing anyway. */
    public void onScannerStopped(boolean closeRequested) {
        if (!closeRequested) {
            listView.postCameraActive(false);
        }
    }

    /** Shows a tip above the code at the given index (counted among the codes). */
    public void showTip(int index, String text) {
        int[] xy = new int[2];
        int position = scanItemType > 0 ? index + 1 : index;
        View item = listView.getLayoutManager() == null ? null : listView.getLayoutManager().findViewByPosition(position);
        (item != null ? item : this).getLocationOnScreen(xy);
        ToastUtils.showTextAt(getContext(), text, xy[0], xy[1]);
    }

    public final void refresh() {
        listView.setData(menuItems, scanItemType, new MenuShortcutView.ShortcutListener() {
            @Override
            public void onShortcutClick(MenuItem menuItem, int index) {
                if (shortcutListener != null) {
                    shortcutListener.onShortcutClick(menuItem, index);
                }
            }

            @Override
            public void onAddShortcutClick() {
                if (shortcutListener != null) {
                    shortcutListener.onAddShortcutClick();
                }
            }

            @Override
            public void onCameraPreviewClick() {
                if (shortcutListener != null) {
                    shortcutListener.onCameraPreviewClick();
                }
            }

            @Override
            public void onDragStart(MenuItem item, int position, View view) {
                moved = false;
                int index = scanItemType > 0 ? position - 1 : position;
                menuPopup.show(view, null, item, index, menuItems.size());
            }

            @Override
            public void onScrollStart() {
                menuPopup.dismiss();
            }

            @Override
            public void onItemMoved(int from, int to) {
                moved = true;
                menuPopup.dismiss();
                if (from >= 0 && to >= 0 && from < menuItems.size() && to < menuItems.size()) {
                    menuItems.add(to, menuItems.remove(from));
                }
            }

            @Override
            public void onDragEnd() {
                if (moved) {
                    saveOrder();
                }
            }
        });
    }

    /** Stores the codes' new order as weights 1, 2, ... */
    public final void saveOrder() {
        if (displayShortcutViewModel == null) {
            return;
        }
        List<Pair<String, Integer>> orders = new ArrayList<>();
        for (MenuItem item : menuItems) {
            if (item.getDisplayCode() != null) {
                orders.add(new Pair<>(item.getDisplayCode().getKey(), orders.size() + 1));
            }
        }
        displayShortcutViewModel.saveOrder(orders);
    }

    @Override
    public void onAction(int action, MenuItem menuItem) {
        menuPopup.dismiss();
        if (shortcutListener == null || menuItem == null) {
            return;
        }
        if (action == 1) {
            shortcutListener.onShortcutChangeClick(menuItem);
        } else if (action == 2) {
            shortcutListener.onShortcutDeleteClick(menuItem);
        }
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        if (menuPopup.isShowing()) {
            menuPopup.dismiss();
        }
    }
}

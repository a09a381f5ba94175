/*
 * Shows a long text with a title in a large overlay where the text scrolls and can be selected. A
 * TextSelectPopup on the content view records the selected text in selectedText. A long-press or a
 * show-menu event builds a fresh PopupMenu with one copy item and posts hideMenuTask to show it,
 * while a text click or a dismiss event hides it. Choosing copy closes the selection popup and
 * puts selectedText on the clipboard with a toast. Call setContentText and setTitleText2 after
 * construction, since the views are looked up in the constructor.
 */
package chat.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import app.accessibility3.GestureHelper;
import app.resources.ColorRes;
import app.resources.DrawableRes2;
import app.resources.ResourceIds;
import app.resources.StringRes;
import app.resources.StyleRes;
import app.util.DeviceUtils;

import com.velsatro.widget.DialogOverlay;
import com.velsatro.widget.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import popup.PopupMenu;

import selection.SelectItem;
import selection.TextSelectPopup;

public class ChatOriginalDialog extends DialogOverlay {

    /**
     * Replaced on every showMenu; null until the first long-press or show-menu event.
     */
    public PopupMenu menu = null;
    /**
     * Set by onTextSelected and read by both copy handlers.
     */
    public String selectedText = "";

    public TextView contentView2;
    public TextView titleView;

    /**
     * Posted by showMenu to show the current menu on a later pass of the message queue.
     */
    public Runnable hideMenuTask = this::hideMenu;

    public ChatOriginalDialog(Context context) {
        this(context, null);
    }

    public ChatOriginalDialog(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChatOriginalDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setContentLayout(StringRes.originalDialog);

        getDialogContainer().setPadding(0, 0, 0, 0);

        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) getDialogContainer().getLayoutParams();

        // Sizes the container to the screen less 40dp across and 170dp down; if dpToPx gives 120
        // px for 40dp on a 1080 px-wide screen, the width is 960 px.
        layoutParams.width = GestureHelper.getScreenWidth(getContext()) - DeviceUtils.dpToPx(getContext(), 40.0F);
        layoutParams.height = GestureHelper.getScreenHeight(getContext()) - DeviceUtils.dpToPx(getContext(), 170.0F);

        hideButtons();


        ImageView closeButton = findViewById(ResourceIds.closeButton);

        closeButton.setOnClickListener(this::onDismissClick);

        titleView = findViewById(ResourceIds.titleView);

        contentView2 = findViewById(ResourceIds.contentView);

        // Lets the content scroll inside its fixed-size view.
        contentView2.setMovementMethod(ScrollingMovementMethod.getInstance());

        setupTextSelection();



    }

    private void hideMenu() {
        // Shows the menu only when it is not showing already.
        if (menu != null && !menu.isShowing()) menu.show();
    }

    /**
     * Handles the builder's menu items; index 0 is the copy item added in setupTextSelection.
     */
    private void onMenuItemClick(int index) {
        if (index == 0) {
            // 复制功能。需要使用剪贴板。
            copyToClipboard(selectedText);
        }
    }

    private void onDismissClick(View view) {
        dismissWithAnimation();
    }

    public ChatOriginalDialog setContentText(String text) {
        contentView2.setText(text);
        return this;
    }

    public void setupTextSelection() {
        TextSelectPopup.Builder builder = new TextSelectPopup.Builder(contentView2)
                // 自定义样式
                .setTextColor(ContextCompat.getColor(getContext(), ColorRes.selectTextColor))
                .setTextSize(22.0F)
                .setHighlightColor(ContextCompat.getColor(getContext(), ColorRes.selectHighlightColor))

                // 功能定制
                .setCopyEnabled(true)
                .setSelectAllEnabled(true)
                .setSearchEnabled(true)
                .setTranslateEnabled(true)

                // 布局定制
                .setMaxLines(2)
                .setMaxWidth(100)
                .setStyle(StyleRes.popupStyle)
                .setPadding(5)

                .setHandleDrawables(DrawableRes2.selectHandleLeft, DrawableRes2.selectHandleRight)

                // 点击回调
                .setOnMenuItemClick(this::onMenuItemClick);




        // Copy is registered as index 0, which onMenuItemClick checks.
        builder.addItem(DrawableRes2.copyIcon, getContext().getString(StringRes.copy), 0);

        TextSelectPopup popup = builder.build();

        popup.setSelectListener(new TextSelectPopup.SelectListener() {
            @Override
            public void onTextChanged(@Nullable String s) {

            }

            @Override
            public void onTextSelected(@Nullable String s) {
                // Only this callback updates selectedText; clearing the selection leaves the last
                // value in place.
                selectedText = s;
            }

            @Override
            public void onSelectionCleared() {

            }

            @Override
            public void onTextClick() {
                dismissMenu();
            }

            @Override
            public void onLongClick(@Nullable View view) {
                // Long-press and onShowMenu share showMenu, so both rebuild the menu before
                // showing it.
                showMenu(popup);
            }

            @Override
            public void onShowMenu() {
                showMenu(popup);
            }

            @Override
            public void onDismissMenu() {
                dismissMenu();   // 隐藏自定义菜单
            }

            @Override
            public void onSpanClick(@Nullable View view, @Nullable String s) {

            }

            @Override
            public boolean onInterceptSelection() {

                return false;
            }

            @Override
            public void onDismiss() {
            }
        });


    }

    public ChatOriginalDialog setTitleText2(String text) {
        titleView.setText(text);
        return this;
    }

    public final void showMenu(TextSelectPopup popup) {
        // Drops a show that is still pending, so two quick events show the menu once; the 0 ms
        // delay defers showing until the current event has been handled.
        contentView2.removeCallbacks(hideMenuTask);
        createMenu(getContext(), popup);
        contentView2.postDelayed(hideMenuTask, 0L);
    }

    public final void copyToClipboard(String content) {
        // The clip has no label; the toast confirms the copy.
        ClipData clip = ClipData.newPlainText(null, content);
        ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setPrimaryClip(clip);

        ToastUtils.showText(getContext(), "已复制");
    }

    public final void createMenu(Context context, TextSelectPopup popup) {
        // The previous menu is dismissed before the field is overwritten, so no old menu stays on
        // screen.
        dismissMenu();

        menu = new PopupMenu(context, contentView2);
        List<SelectItem> items = new ArrayList<>();
        items.add(new SelectItem(DrawableRes2.copyIcon, context.getString(StringRes.copy), 0));
        menu.setItems(items);
        // Closes the selection popup and the menu before copying, so both are gone when the toast
        // appears.
        menu.setOnItemClickListener(index -> {
            popup.close();
            dismissMenu();
            if (index == 0) {
                copyToClipboard(selectedText);
            }
        });
    }

    public final void dismissMenu() {
        if (menu != null && menu.isShowing()) {
            menu.dismiss();
        }
    }
}

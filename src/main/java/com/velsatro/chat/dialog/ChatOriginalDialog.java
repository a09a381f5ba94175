/*
 * Overlay dialog that shows a title and scrollable text and lets the user copy selected text to
 * the clipboard. A TextSelectionHelper on the content view reports each selection into copyText.
 * On a long click or a menu request, it calls showSelectionMenu, which rebuilds a PopupMenu
 * holding a single copy item and posts showMenuTask to show it. Choosing the copy item (index 0)
 * from either the popup or the helper's own menu copies copyText and shows a toast. Dismissing or
 * clearing the selection hides the popup.
 */
package com.velsatro.chat.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.velsatro.base.widget.DialogOverlay;
import com.velsatro.base.widget.ToastUtils;
import app.resources.ColorRes;
import com.velsatro.chat.ChatDimens;
import app.resources.DrawableRes2;
import app.resources.LayoutRes2;
import app.resources.StringRes;
import app.resources.ResourceIds;

import app.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

import app.menu.MenuItem;
import selection.TextSelectionHelper;

import popup.PopupMenu;

public class ChatOriginalDialog extends DialogOverlay {
    /**
     * Recreated on every showSelectionMenu call and null until the first one, which is why each
     * use checks it for null.
     */
    public PopupMenu popupMenu = null;
    /**
     * Last selection reported by the helper; it starts empty, can become null because
     * onSelectionChanged passes a nullable value, and is what both copy paths put on the
     * clipboard.
     */
    public String copyText = "";
    /**
     * Kept as one Runnable instance so removeCallbacks can cancel a pending show before a new one
     * is posted.
     */
    public Runnable showMenuTask;
    {
        showMenuTask = () -> {
            showMenu();
        };
    }

    public TextView titleView;
    public TextView contentView;

    public ChatOriginalDialog(@NonNull Context context) {
        this(context, null);
    }

    public ChatOriginalDialog(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChatOriginalDialog(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setContentLayout(LayoutRes2.dialog_chat_original);

        View dialogContainer = getDialogContainer();
        dialogContainer.setPadding(0, 0, 0, 0);

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) dialogContainer.getLayoutParams();
        // The container is made the screen width less 40 dp and the screen height less 170 dp,
        // with both margins converted to pixels by dpToPx.
        params.width = DeviceUtils.getScreenWidth(getContext()) - DeviceUtils.dpToPx(getContext(), 40);
        params.height = DeviceUtils.getScreenHeight(getContext()) - DeviceUtils.dpToPx(getContext(), 170);

        initOverlay();

        findViewById(ResourceIds.close_button).setOnClickListener(this::onCloseClick);

        titleView = findViewById(ResourceIds.title_text);
        contentView = findViewById(ResourceIds.content_text);

        // Lets the content view scroll its own text when the text is longer than the view.
        contentView.setMovementMethod(ScrollingMovementMethod.getInstance());

        initSelectionMenu();
    }

    private void showMenu() {
        // Skips the call when the menu is already showing, so a repeated post does not call show
        // again.
        if (popupMenu != null && !popupMenu.isShowing()) {
            popupMenu.show();
        }
    }

    /**
     * Click handler for the helper's built-in menu; only index 0, the copy item added in
     * initSelectionMenu, does anything.
     */
    private void onCopyMenuItem(int index) {
        if (index == 0) {
            copyToClipboard(copyText);
            return;
        }
    }

    /**
     * Click handler for the popup; it first hides the selection and the popup, then copies on
     * index 0.
     */
    private void onMenuItemSelected(TextSelectionHelper helper, int index) {
        helper.dismiss();
        dismissMenuIfShowing();
        if (index == 0) {
            copyToClipboard(copyText);
            return;
        }
    }

    public ChatOriginalDialog setTitleText(String text) {
        this.titleView.setText(text);
        return this;
    }

    public ChatOriginalDialog setContentText(String text) {
        this.contentView.setText(text);
        return this;
    }

    private void onCloseClick(View v) {
        dismiss();
    }

    /**
     * Although copy, cut, paste and select-all are enabled, the only item added is copy, with the
     * value 0.
     */
    public void initSelectionMenu() {
        TextSelectionHelper.Builder builder = new TextSelectionHelper.Builder(contentView)
                .setTextColor(ContextCompat.getColor(getContext(), ColorRes.selection_text))
                .setTextSize(22.0f)
                .setHighlightColor(ContextCompat.getColor(getContext(), ColorRes.selection_highlight))
                .setEnableCopy(true)
                .setEnableCut(true)
                .setEnablePaste(true)
                .setEnableSelectAll(true)
                .setHandleMode(2)
                .setMaxWidth(100)
                .setHandleSize(ChatDimens.selection_handle_size)
                .setMaxItems(5)
                .setIcons(DrawableRes2.selection_icon_start, DrawableRes2.selection_icon_end)
                .setMenuItemClickListener(this::onCopyMenuItem);

        builder.addItem(DrawableRes2.ic_copy, getContext().getString(StringRes.copy), 0);

        TextSelectionHelper helper = builder.build();
        helper.setCallback(new TextSelectionHelper.Callback() {
            @Override
            public void onLongClick(@Nullable View view) {
                // A long click on the content opens the popup copy menu.
                showSelectionMenu(helper);
            }

            @Override
            public boolean isSelectionEnabled() {
                return false;
            }

            @Override
            public void onTextChanged(@Nullable String newText) {

            }

            @Override
            public void onSelectionStarted() {

            }

            @Override
            public void onSelectionChanged(@Nullable String selectedText) {
                // Keeps copyText in step with the selection, so a later copy uses the latest
                // selection.
                copyText = selectedText;
            }

            @Override
            public void onSelectionDismissed() {
                // Hiding the selection also hides the popup, so no copy menu is left without a
                // selection behind it.
                dismissMenuIfShowing();
            }

            @Override
            public void onHandleMoved(@Nullable View handle, @Nullable String selectedText) {

            }

            @Override
            public void onSelectionCleared() {
                dismissMenuIfShowing();
            }

            @Override
            public void onDismiss() {

            }

            @Override
            public void onMenuRequested() {
                showSelectionMenu(helper);
            }

        });
    }

    public final void showSelectionMenu(TextSelectionHelper helper) {
        // Cancels a show that is still pending and rebuilds the menu for this helper. It then
        // posts the show with zero delay, so it runs on a later pass of the view's message queue
        // rather than inside the current callback.
        contentView.removeCallbacks(showMenuTask);
        createSelectionMenu(getContext(), helper);
        contentView.postDelayed(showMenuTask, 0);
    }

    public final void copyToClipboard(String text) {
        // Copies the given text as plain text with a null label, then confirms with a toast.
        ClipData clip = ClipData.newPlainText(null, text);
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(clip);
        ToastUtils.show(getContext(), "已复制");
    }

    public final void createSelectionMenu(Context context, TextSelectionHelper helper) {
        // Any visible old popup is dismissed before the field is replaced, since afterwards it
        // could no longer be reached to close it.
        dismissMenuIfShowing();

        popupMenu = new PopupMenu(context, contentView);
        List<MenuItem> items = new ArrayList<>();
        items.add(new MenuItem(DrawableRes2.ic_copy, context.getString(StringRes.copy), 0));
        popupMenu.setItems(items);
        // The listener captures this helper so that choosing an item also dismisses that
        // selection.
        popupMenu.setOnItemClickListener(index -> onMenuItemSelected(helper, index));
    }

    public final void dismissMenuIfShowing() {
        if (popupMenu != null && popupMenu.isShowing()) {
            popupMenu.dismiss();
        }
    }
}

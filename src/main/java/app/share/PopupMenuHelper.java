package app.share;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import chatdata.ChatMessage;

import java.util.ArrayList;
import java.util.List;

import popup.PopupMenu;
import selection.SelectItem;
import selection.SelectionInfo;
import selection.TextSelectPopup;

/**
 * The long-press menu of a chat message: a long press on its text selects it and shows copy,
 * share, select and feedback (a question: copy, select and ask again) above the anchor; the
 * picked entry goes to the screen's onMenuItemSelected.
 */
public class PopupMenuHelper {

    public static void showTextSelectionMenu(Context context, View anchor, TextView textView, ChatMessage item,
                                             int pos, boolean isQuestion, SelectionCallback listener) {
        TextSelectPopup popup = new TextSelectPopup.Builder(textView).build();
        PopupMenu menu = new PopupMenu(context, anchor);
        List<SelectItem> items = new ArrayList<>();
        items.add(new SelectItem(0, "复制", 0));
        if (!isQuestion) {
            items.add(new SelectItem(0, "分享", 1));
        }
        items.add(new SelectItem(0, "多选", 2));
        items.add(isQuestion ? new SelectItem(0, "重新提问", 4) : new SelectItem(0, "反馈", 3));
        menu.setItems(items);
        SelectionInfo info = new SelectionInfo(popup, menu);
        menu.setOnItemClickListener(id -> {
            popup.close();
            if (listener != null) {
                listener.onMenuItemSelected(anchor, item, pos, id);
            }
        });
        // A touch on the menu keeps it: the screen hides it on any other touch.
        menu.setTouchInterceptor((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN && listener != null) {
                listener.onTextActionClicked(textView, info, pos, 8);
            }
            return false;
        });
        popup.setSelectListener(new TextSelectPopup.SelectListener() {
            @Override
            public void onTextChanged(String text) {
            }

            @Override
            public void onTextSelected(String text) {
            }

            @Override
            public void onSelectionCleared() {
            }

            @Override
            public void onTextClick() {
            }

            @Override
            public void onLongClick(View view) {
                menu.show();
                if (listener != null) {
                    listener.onTextActionClicked(textView, info, pos, 1);
                }
            }

            @Override
            public void onShowMenu() {
                onLongClick(textView);
            }

            @Override
            public void onDismissMenu() {
                if (listener != null) {
                    listener.onTextActionClicked(textView, info, pos, 4);
                }
            }

            @Override
            public void onSpanClick(View view, String text) {
            }

            @Override
            public boolean onInterceptSelection() {
                return listener != null && listener.isInterceptEnabled();
            }

            @Override
            public void onDismiss() {
            }
        });
    }
}

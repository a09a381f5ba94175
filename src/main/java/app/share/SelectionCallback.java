package app.share;

import android.view.View;
import android.widget.TextView;

import chatdata.ChatMessage;

import selection.SelectionInfo;

/**
 * What the chat list (AiChatAdapter, PopupMenuHelper) reports to the chat screen about a message.
 */
public interface SelectionCallback {

    /** True while touches on the messages must not start a text selection. */
    boolean isInterceptEnabled();

    /** The message's action button (regenerate or stop). */
    void onTextClicked(View view, ChatMessage message, int position);

    /** A menu entry: 0 copy, 1 share, 2 select, 3 feedback, 4 ask again. */
    void onMenuItemSelected(View anchor, ChatMessage message, int position, int menuAction);

    /** Places the action button beside the message; actionId is its visibility. */
    void onExtraAction(View anchor, ChatMessage message, int position, int actionId, int marginStart);

    /** The message's tick in select mode. */
    void onLongPress(View view, ChatMessage message, int position);

    /** The selection menu: state 1 shown, 4 to hide now, 8 touched (keep it). */
    void onTextActionClicked(TextView view, SelectionInfo info, int startY, int state);
}

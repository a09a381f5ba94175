/*
 * Offers recently copied text for pasting. getClipboardText reads the first clipboard item only
 * when the clip's description timestamp is recent, and showPastePopup anchors a TipOverlay with
 * that text to an edit view. The ClipboardHelper is created once per instance from the same
 * context.
 */
package app.chat3;

import android.content.ClipData;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import app.accessibility3.ClipboardHelper;

import overlay.TipOverlay;

public class ViewHelper {

    public Context context;

    public ClipboardHelper clipboard;

    public ViewHelper(Context c) {
        context = c;
        clipboard = new ClipboardHelper(context);
    }

    public String getClipboardText() {
        ClipData data = clipboard.getClipboardManager().getPrimaryClip();
        if (data != null && data.getDescription() != null) {
            long timeDiff = System.currentTimeMillis() - data.getDescription().getTimestamp();
            // 只读2分钟以内
            if (timeDiff > 2 * 60 * 1000) {
                return "";
            }
            // Only the first item is read, and a non-text item also yields "".
            if (data.getItemCount() > 0) {
                ClipData.Item item = data.getItemAt(0);
                if (item != null && item.getText() != null) {
                    return item.getText().toString();
                }
            }
        }
        return "";
    }

    public void showPastePopup(View editView, TipOverlay.Callback callback) {
        // 展示粘贴文本
        if (!TextUtils.isEmpty(getClipboardText())) {
            // The clipboard is read and time-checked a second time here rather than reusing the
            // first result.
            TipOverlay pastePopup = new TipOverlay(context, getClipboardText());
            pastePopup.setCallback(callback);
            pastePopup.show(editView);
        }
    }
}

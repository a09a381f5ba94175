package actions;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.ShortcutPageRecord;

import app.accessibility2.AccessibilityHost;

import app.automation.AccessibilityWaiter;

import app.overlay.DelayedOverlayView;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Reads clipboard text into a result bundle under the clipboard_* keys.
 */
public class ClipboardAction extends AutomationTask {

    public Bundle bundle = new Bundle();

    public ClipboardAction(ShortcutPageRecord pageRecord, AccessibilityHost service, AccessibilityWaiter waiter, GNode node) {
        super(pageRecord, service, waiter, node);
    }

    @Override
    public boolean isReady() {
        String readType = getPageRecord().getStringParams("readType");
        if ("overlay".equals(readType)) {
            return readFromOverlay();
        } else if ("activity".equals(readType)) {
            return readFromActivity();
        } else {
            return readClipboard();
        }
    }

    /**
     * Waits at most 3 s for the delayed overlay read and returns false on timeout.
     */
    public final boolean readFromOverlay() {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        getEnvironment().postToHandler(() -> postClipboardCheck(future));
        try {
            return future.get(3, TimeUnit.SECONDS);
        } catch (Exception ex) {
            return false;
        }
    }

    private void postClipboardCheck(CompletableFuture<Boolean> future) {
        DelayedOverlayView overlayView = new DelayedOverlayView(getEnvironment().getService());
        // The clipboard is read from inside a shown overlay after a 200 ms delay, which is why
        // this path exists next to the direct read.
        overlayView.show(() -> completeWithClipboard(future), 200, 0);
    }

    private void completeWithClipboard(CompletableFuture<Boolean> future) {
        future.complete(readClipboard());
    }

    public final boolean readFromActivity() {
        return false;
    }

    /**
     * Fails on a missing clip or empty text, leaving the bundle untouched.
     */
    public final boolean readClipboard() {
        ClipboardManager clipboard = (ClipboardManager) getEnvironment().getService().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData data = clipboard.getPrimaryClip();
        if (data == null) {
            return false;
        }
        String text = getClipText(data);
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        bundle.putString("clipboard_content", text);
        bundle.putLong("clipboard_time", getClipTime(data));
        bundle.putString("clipboard_label", getClipLabel(data));
        return true;
    }

    public static String getClipText(ClipData clipData) {
        if (clipData != null && clipData.getItemCount() > 0) {
            ClipData.Item item = clipData.getItemAt(0);
            // Only the first clip item is read; items without text give null.
            return item != null && item.getText() != null ? item.getText().toString() : null;
        }
        return null;
    }

    /**
     * Returns 0 when there is no description.
     */
    public static long getClipTime(ClipData clipData) {
        return clipData != null && clipData.getDescription() != null ? clipData.getDescription().getTimestamp() : 0L;
    }

    public static String getClipLabel(ClipData clipData) {
        return clipData != null && clipData.getDescription() != null &&
                clipData.getDescription().getLabel() != null ?
                clipData.getDescription().getLabel().toString() : null;
    }

    @Override
    public Bundle getResultBundle() {
        return bundle;
    }
}

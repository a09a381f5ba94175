package actions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.velsatro.base.overlay.LifecycleOverlay;
import com.velsatro.model.FileUploadResult;
import com.velsatro.widget.ToastUtils;

import app.api.ApiClient;
import pcg.talkbackplus.shortcut.ShortcutUtils;
import pcg.talkbackplus.shortcut.market.MarketShortcutDetailActivity;

/**
 * Adds what a share code stands for: the server resolves the code (ApiClient.fetchShareCode) to a
 * shortcut snapshot file, which is imported into the custom shortcuts, or to a market shortcut,
 * whose page is opened.
 */
public class AddressHandler {

    public static void handle(String code, Context context) {
        handle(code, context, null);
    }

    public static void handleAddress(String code, Activity activity) {
        handle(code, activity, null);
    }

    /** The overlay, if any, is closed once the shortcut was added or its page opened. */
    public static void handle(String code, Context context, LifecycleOverlay overlay) {
        ApiClient.getInstance().fetchShareCode(code)
                .thenAccept(result -> new Handler(Looper.getMainLooper()).post(() -> onResolved(context, overlay, result)))
                .exceptionally(e -> {
                    new Handler(Looper.getMainLooper()).post(() -> ToastUtils.showText(context, "分享码无效"));
                    return null;
                });
    }

    public static void onResolved(Context context, LifecycleOverlay overlay, FileUploadResult result) {
        if (result != null && result.file != null) {
            boolean added = ShortcutUtils.getInstance().importWithoutVersionCheck(context, result.file);
            ToastUtils.showText(context, added ? "添加成功" : "添加失败");
            if (!added) {
                return;
            }
        } else if (result != null && result.result != null && !result.result.isEmpty()) {
            Intent intent = new Intent(context, MarketShortcutDetailActivity.class);
            intent.putExtra("process_id", result.result.get(0).getId());
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } else {
            ToastUtils.showText(context, "分享码无效");
            return;
        }
        if (overlay != null) {
            overlay.finish("jump");
        }
    }
}

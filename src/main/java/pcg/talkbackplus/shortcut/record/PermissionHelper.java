/*
 * Checks whether background work is allowed and guides the user to grant it.
 * checkBackgroundPermission chains the steps. First, showPermissionDialog decides from the ROM
 * type and a permission state whether to show a settings prompt. Only when no prompt was shown is
 * hasBackgroundPermission tested; it counts as granted only while the main component's assistant
 * service reports running. A denial shows a confirm dialog through the guide controller, and the
 * returned future resolves true only on the granted branch.
 */
package pcg.talkbackplus.shortcut.record;

import android.content.Context;
import android.content.Intent;

import app.resources.StringRes;

import com.alibaba.android.arouter.core.LogisticsCenter;
import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;
import com.velsatro.widget.DialogOverlay;

import guide.AccessibilityGuideController;

import java.util.concurrent.CompletableFuture;

import app.util.PermissionUtils;
import app.util.RomInfo;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.TalkbackplusApplication;

public class PermissionHelper {

    public static boolean hasBackgroundPermission() {
        return TalkbackplusApplication.getMainComponentApi() != null &&
                TalkbackplusApplication.getMainComponentApi().getServiceState() == AssistantService.STATE_RUNNING;
    }

    /**
     * Resolves the router path to its activity class with LogisticsCenter.completion, so an
     * explicit Intent can be started carrying the handle_permission_key extra.
     */
    public static void openPermissionSettings(Context context) {
        Postcard postcard = ARouter.getInstance().build("/setting/permission");
        LogisticsCenter.completion(postcard);
        Intent i = new Intent(context, postcard.getDestination());
        i.putExtra("handle_permission_key", "PERMISSION_KEY_BACKGROUND_ALERT");
        context.startActivity(i);
    }

    /**
     * The message always comes from a fixed string resource and the caller supplies only the
     * title; nothing is shown without a guide controller.
     */
    public static void notifyPermissionDenied(Context context, String title, AccessibilityGuideController guideController) {
        String msg = context.getString(StringRes.dailog_title_open_backend);
        if (guideController != null) {
            guideController.showConfirmDialog(msg, title);
        }
    }

    public static CompletableFuture<Boolean> checkBackgroundPermission(Context context, String title, AccessibilityGuideController guideController) {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        // A shown prompt yields false whichever button was pressed; the service check runs only
        // when no prompt was shown.
        PermissionHelper.showPermissionDialog(context).thenAccept(show -> {
            if (show) {
                future.complete(false);
            } else {
                if (!hasBackgroundPermission()) {
                    PermissionHelper.notifyPermissionDenied(context, title, guideController);
                    future.complete(false);
                } else {
                    future.complete(true);
                }
            }
        });
        return future;
    }

    public static CompletableFuture<Boolean> showPermissionDialog(Context context) {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        boolean showPermissionDialog;
        // Only ROMs in one of the two RomInfo groups can prompt. The popup group is checked first,
        // so a ROM in both groups prompts when its popup state equals 0; a start-group ROM prompts
        // when its start state equals 1.
        if (RomInfo.isBackgroundPopupRom()) {
            showPermissionDialog = PermissionUtils.getBackgroundPopupState(context) == 0;
        } else if (RomInfo.isBackgroundStartRom()) {
            showPermissionDialog = PermissionUtils.getBackgroundStartState(context) == 1;
        } else {
            showPermissionDialog = false;
        }
        if (showPermissionDialog) {
            // Both buttons complete the future with true, meaning the prompt was shown. The
            // secondary button also hides the dialog at once and opens the permission settings;
            // the primary one only dismisses it with animation.
            new DialogOverlay(context)
                    .setMode(1)
                    .setSubtitleText("去开启")
                    .setTitleText("取消")
                    .setMessageText(context.getString(StringRes.ability_permission_background_denied))
                    .setContentText(context.getString(StringRes.ability_permission_go_settings_msg))
                    .setSecondaryListener(v -> {
                        ((DialogOverlay) v).hideImmediately();
                        PermissionHelper.openPermissionSettings(context);
                        future.complete(true);
                    }).setPrimaryListener(v -> {
                        ((DialogOverlay) v).dismissWithAnimation();
                        future.complete(true);
                    }).show();
        } else {
            // With no prompt, the future is completed before it is returned, so the thenAccept in
            // checkBackgroundPermission runs at once on the calling thread.
            future.complete(false);
        }
        return future;
    }

}

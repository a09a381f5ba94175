package app.process;

import android.app.Activity;
import android.content.Context;

import com.velsatro.db.model.MarketProcess;
import com.velsatro.model.FlowItem;
import com.velsatro.widget.ToastUtils;

import java.util.concurrent.CompletableFuture;

import app.service.MarketProcessService;
import app.skill.SkillCallback;
import pcg.talkbackplus.shortcut.ShortcutUtils;
import pcg.talkbackplus.skill.MarketProcessSkill;

/**
 * Loads and runs market processes: version compatibility, download of the process data, and the
 * market process skill that plays it.
 */
public class ProcessLoader {

    /** 0 compatible, 1 the app is too old for the process, 2 the process wants a newer step engine. */
    public static int getCompatibilityLevel(FlowItem item) {
        return ShortcutUtils.compareRpaVersion(item.getOwnerName());
    }

    public static void showAppUpgradeGuide(Activity activity) {
        ShortcutUtils.showRequiredUpdateDialog(activity);
    }

    public static CompletableFuture<MarketProcess> loadProcess(MarketProcessService repository, FlowItem item) {
        return repository.downloadProcess(item);
    }

    public static CompletableFuture<MarketProcess> downloadProcess(MarketProcessService repository, FlowItem item) {
        return loadProcess(repository, item);
    }

    public static void runProcess(Activity activity, FlowItem item, int position) {
        launch(activity, item, position);
    }

    /** Runs the process over the activity; a failure is shown as a toast there. */
    public static void launch(Activity activity, FlowItem item, int position) {
        launchWithCallback(activity, item, position, new SkillCallback() {
            @Override
            public void onFailure(int code, String msg) {
                activity.runOnUiThread(() -> ToastUtils.showText(activity, msg));
            }
        });
    }

    public static void launchWithCallback(Context context, FlowItem item, int position, SkillCallback callback) {
        MarketProcessSkill skill = new MarketProcessSkill();
        skill.setProcessId(item.getId());
        skill.setProcessDetail(item);
        skill.setPosition(position);
        skill.perform(context, callback);
    }
}

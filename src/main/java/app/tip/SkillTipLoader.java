/*
 * Decides which panel tip to present and feeds it into its own TaskDispatcher. decideTipType picks
 * a skill tip, message tips or nothing, using version counters in LocalConfigManager and the
 * ConfigStore message status. showNextTip clears the queue, then queues either a SkillTip loaded
 * through loadSkillTip or one MessageTip per fetched message. fetchTipText turns the same decision
 * into a short text. loadSkillTip serves a cached PanelConfig once the cache is stamped with 97,
 * and otherwise fetches the config from ApiClient and caches it.
 */
package app.tip;

import android.content.Context;

import app.api.ApiClient;
import app.service.ConfigStore;
import app.util.LocalConfigManager;

import com.google.gson.Gson;
import com.velsatro.model.MessageTipBean;
import com.velsatro.model.PanelConfig;

import java.util.concurrent.CompletableFuture;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.TalkbackplusApplication;

import tasks.TaskDispatcher;

public class SkillTipLoader {
    public TaskDispatcher taskQueue;
    public ConfigStore panelHelper;
    public Gson gson;
    public Context context;

    public SkillTipLoader(Context context) {
        this.context = context;
        this.panelHelper = new ConfigStore(context);
        this.taskQueue = new TaskDispatcher();
        this.gson = new Gson();
    }

    /**
     * data may be null here; SkillTip.canCreate returns false for it.
     */
    private void enqueueSkillTip(SkillTip skillTip, PanelConfig data) {
        skillTip.setData(data);
        taskQueue.addTask(skillTip);
    }

    private void enqueueMessageTips(MessageTipBean bean) {
        if (bean != null) {
            if (bean.getData() != null) {
                if (bean.getData().getData() != null) {
                    if (bean.getData().getData().size() != 0) {
                        // Creates one task per entry, in list order, and each task takes its own
                        // priority from its message.
                        for (int i = 0; i < bean.getData().getData().size(); i++) {
                            MessageTip messageTip = new MessageTip(context);
                            messageTip.setMessage(bean.getData().getData().get(i));
                            taskQueue.addTask(messageTip);
                        }
                    }
                }
            }
        }
    }

    /**
     * A null config or null content gives an empty string; otherwise the result is the
     * panelSkillTip text, which may itself be null.
     */
    public static void completeWithPanelTip(CompletableFuture<String> future, PanelConfig config) {
        if (config == null || config.content == null) {
            future.complete("");
        } else {
            future.complete(config.content.panelSkillTip);
        }
    }

    private void cacheSkillTip(CompletableFuture<PanelConfig> future, PanelConfig config) {
        // Stamps the cache before writing it. A null config is cached as an empty string, so later
        // loads complete with null without fetching again.
        LocalConfigManager.putInt("local_get_skilltip_version", 97);
        if (config!= null) {
            LocalConfigManager.putString("local_get_skilltip", gson.toJson(config));
        } else {
            LocalConfigManager.putString("local_get_skilltip", "");
        }
        future.complete(config);
    }
    public void showNextTip(SkillTip.DirectiveCallback callback) {
        // Drops earlier queued tips so that only the newly chosen kind remains.
        taskQueue.cancelAll();
        // decideTipType is called again in the else-if. Its only write stores old_ver_code 97,
        // which leaves isFirstLaunchOfVersion false in that branch, so both calls agree.
        if (decideTipType() == 0) {
            // Creating the SkillTip already writes last_show_skilltip_version, so the next
            // decideTipType no longer picks a skill tip.
            SkillTip skillTip = new SkillTip(context);
            skillTip.setListener(callback);
            loadSkillTip().thenAccept(config -> enqueueSkillTip(skillTip, config));
        } else if (decideTipType() == 1) {
            ApiClient.getInstance().fetchMessageTips().thenAccept(bean -> enqueueMessageTips(bean));
        }
    }

    public CompletableFuture<String> fetchTipText() {
        CompletableFuture<String> future = new CompletableFuture<>();
        if (decideTipType() == 0) {
            loadSkillTip().thenAccept(config -> completeWithPanelTip(future, config));
        } else if (decideTipType() == 1) {
            // A fixed label stands for pending messages; no message is fetched here.
            future.complete("新消息");
        } else {
            future.complete("");
        }
        return future;
    }

    public CompletableFuture<PanelConfig> loadSkillTip() {
        CompletableFuture<PanelConfig> future = new CompletableFuture<>();
        // The cache is used only when its stamp equals 97. Any other stamp, including the default
        // 0, triggers a fetch.
        if (97 == LocalConfigManager.getInt("local_get_skilltip_version", 0)) {
            if (!"".equals(LocalConfigManager.getString("local_get_skilltip", ""))) {
                PanelConfig config = null;
                try {
                    config = gson.fromJson(LocalConfigManager.getString("local_get_skilltip", ""), PanelConfig.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                future.complete(config);
            } else {
                future.complete(null);
            }
        } else {
            // The returned future is completed inside cacheSkillTip, once the fetch delivers a
            // config.
            ApiClient.getInstance().fetchSkillDialog(97).thenAccept(config -> cacheSkillTip(future, config));
        }
        return future;
    }

    // 0: skill tip, 1: message tips, -1: nothing to show
    public int decideTipType() {
        int type = -1;
        // Trace: with old_ver_code absent (default 97), the else branch runs and stores 97. If the
        // service is running and last_show_skilltip_version is absent (0, and 97 > 0), the result
        // is 0. The first branch needs a stored old_ver_code below 97, and there a skill tip is
        // chosen even when the service is stopped.
        if (isFirstLaunchOfVersion()) {
            if (notShownThisVersion()) {
                type = 0;
            } else if (hasPendingTips()) {
                type = 1;
            }
        } else {
            recordOldVersion();
            if (isServiceRunning() && notShownThisVersion()) {
                type = 0;
            } else if (hasPendingTips()) {
                type = 1;
            }
        }
        return type;
    }

    public boolean isServiceRunning() {
        return TalkbackplusApplication.getMainComponentApi() != null && TalkbackplusApplication.getMainComponentApi().getServiceState() == AssistantService.STATE_RUNNING;
    }

    public boolean isFirstLaunchOfVersion() {
        // The default 97 makes a missing key count as not a first launch, since 97 > 97 is false.
        return 97 > LocalConfigManager.getInt("old_ver_code", 97);
    }

    public boolean hasPendingTips() {
        return panelHelper.getMessageStatus();
    }

    public boolean notShownThisVersion() {
        // A missing key defaults to 0, so this stays true until a SkillTip is constructed.
        return 97 > LocalConfigManager.getInt("last_show_skilltip_version", 0);
    }

    public void recordOldVersion() {
        LocalConfigManager.putInt("old_ver_code", 97);
    }
}

/*
 * Turns the accessibility elements of a profile screen into plain text for three supported apps,
 * and hands gathered chat data back to the assistant once the analyzer has jumped to the target.
 * setElements stores a copy of the element list, the per-app builders read it, and
 * getTopicTextByPackage picks the builder by package name. The jump methods wait for
 * UiAnalyzer.jumpToTarget and pass a Bundle to LaunchManager.handleShortcut only when the result
 * carries jumpResult true. The overlay methods start the gather and topic overlays with the data
 * serialized under topicData.
 */
package app.suggest;

import app.accessibility.StringUtils;
import app.accessibility.UiAnalyzer;
import app.accessibility3.LaunchManager;
import app.util.PermissionUtils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import chat.ChatGatherOverlay;
import chat.ChatTopicOverlay;
import chat.model.GatherData;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.velsatro.model.ActionKey;
import com.velsatro.rpa.model.ElementInfo;

import java.util.ArrayList;
import java.util.List;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.framework.ComponentManager;
import com.velsatro.base.overlay.LifecycleOverlay;

import scanner.ui.QuickPanelOverlay;

public class ChatTopicHelper {

    public Context context;
    /**
     * Null until setElements is first called; until then every builder returns an empty string.
     */
    public List<ElementInfo> elements;

    public ChatTopicHelper(Context context) {
        this.context = context;
    }

    public void gatherTopicAndJump(Context context, GatherData topicData) {
        // Silently does nothing when the analyzer, topicData or its UI data is missing; the jump
        // here is always requested with true.
        if (UiAnalyzer.getInstance() != null && topicData != null && topicData.getUiData() != null) {
            UiAnalyzer.getInstance().jumpToTarget(true)
                    .whenComplete((object, throwable) -> jumpWithTopicData(topicData, context, object, throwable));
        }
    }

    /**
     * Shorthand for checkTopics false and groupFollowNotice false, so the launched bundle always
     * carries is_gather_fail.
     */
    public void gatherAndJump(Context context, GatherData topicData) {
        gatherAndJumpFlag(context, topicData, false);
    }

    public void gatherAndJumpFlag(Context context, GatherData topicData, boolean checkTopics) {
        gatherAndJumpWithOptions(context, topicData, checkTopics, false);
    }

    public void gatherAndJumpWithOptions(Context context, GatherData topicData, boolean checkTopics, boolean groupFollowNotice) {
        if (UiAnalyzer.getInstance() != null && topicData != null && topicData.getUiData() != null) {
            // groupFollowNotice goes only to jumpToTarget, while checkTopics is carried through to
            // the completion handler.
            UiAnalyzer.getInstance().jumpToTarget(groupFollowNotice)
                    .whenComplete((object, throwable) -> jumpWithGatherData(topicData, checkTopics, context, object, throwable));
        }
    }

    /**
     * The throwable is not examined. The launch happens only when object holds jumpResult true,
     * and it then passes the whole topicData as JSON under topicData with action id 5.
     */
    public static void jumpWithTopicData(GatherData topicData, Context context, JsonObject object, Throwable throwable) {
        if (object.get("jumpResult") != null && object.get("jumpResult").getAsBoolean()) {
            Bundle bundle = new Bundle();
            bundle.putString("topicData", new Gson().toJson(topicData));
            ActionKey actionKey = new ActionKey().setActionId(5).setActionType(0);
            LaunchManager launchManager = new LaunchManager(context);
            launchManager.handleShortcut(context, null, actionKey, bundle, null);
        }
    }

    public static void jumpWithGatherData(GatherData topicData, boolean checkTopics, Context context, JsonObject object, Throwable throwable) {
        // Same gate as jumpWithTopicData, but the bundle carries the individual UI fields and the
        // gathered messages string, under action id 4.
        if (object.get("jumpResult") != null && object.get("jumpResult").getAsBoolean()) {
            Bundle bundle = new Bundle();
            bundle.putString("package_name", topicData.getUiData().getPackageName());
            bundle.putString("page", topicData.getUiData().getPage());
            bundle.putString("contact_name", topicData.getUiData().getContactName());
            bundle.putString("input_text", topicData.getUiData().getInputText());
            bundle.putBoolean("is_group", topicData.getUiData().isGroup());
            bundle.putString("messages", topicData.getMessages());

            // is_gather_fail is added only when checkTopics is false; it is true when
            // StringUtils.isEmptyString reports the topics as empty.
            if (!checkTopics) {
                bundle.putBoolean("is_gather_fail", StringUtils.isEmptyString(topicData.getTopics()));
            }

            // When back_tab_type is empty the key is left out of the bundle rather than stored
            // blank.
            if (!TextUtils.isEmpty(topicData.getBackTabType())) {
                bundle.putString("back_tab_type", topicData.getBackTabType());
            }

            ActionKey actionKey = new ActionKey().setActionId(4).setActionType(0);
            LaunchManager launchManager = new LaunchManager(context);
            launchManager.handleShortcut(context, null, actionKey, bundle, null);
        }
    }

    /**
     * Returns an empty string for an empty or unsupported package; the cases here must match the
     * set in isSupportedPackage.
     */
    public String getTopicTextByPackage(String packageName) {
        if (TextUtils.isEmpty(packageName)) return "";

        switch (packageName) {
            case "com.wepie.ivy": return buildIvyText();
            case "com.intelcupid.shesay": return buildSheSayText();
            case "com.tantan.x": return buildTantanText();
            default: return "";
        }
    }

    public boolean isSupportedPackage(String packageName) {
        if (TextUtils.isEmpty(packageName)) return false;

        return packageName.equals("com.wepie.ivy") ||
                packageName.equals("com.intelcupid.shesay") ||
                packageName.equals("com.tantan.x");
    }

    /**
     * Appends texts in element order, with a separator chosen by resource id: none for the
     * nickname, a newline for school, labels and content, | for degree, · for education type, and
     * a blank line before titles. Example: nickname A, school B and degree C give A, a newline,
     * then B|C. A null text appends the word null, as StringBuilder does.
     */
    public final String buildIvyText() {
        if (elements == null) return "";
        
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < elements.size(); i++) {
            ElementInfo element = elements.get(i);

            // Elements without a resource id are skipped; ids not listed below add nothing.
            if (element.resourceId == null) continue;

            if (element.resourceId.equals("com.wepie.ivy:id/nickname")) {
                sb.append(element.text);
            }
            if (element.resourceId.equals("com.wepie.ivy:id/school")) {
                sb.append("\n").append(element.text);
            }
            if (element.resourceId.equals("com.wepie.ivy:id/degree")) {
                sb.append("|").append(element.text);
            }
            if (element.resourceId.equals("com.wepie.ivy:id/education_type")) {
                sb.append("·").append(element.text);
            }
            if (element.resourceId.equals("com.wepie.ivy:id/label_text")) {
                sb.append("\n").append(element.text);
            }
            if (element.resourceId.equals("com.wepie.ivy:id/title")) {
                sb.append("\n").append("\n").append(element.text);
            }
            if (element.resourceId.equals("com.wepie.ivy:id/content") ||
                    element.resourceId.equals("com.wepie.ivy:id/moment_text")) {
                sb.append("\n").append(element.text);
            }
        }
        return sb.toString();
    }

    /**
     * Same scheme: the name comes first and the age follows after a space. Company, education,
     * item texts and the tag prefix go on new lines, while section titles and commenter names
     * follow a blank line. Example: name A and age 25 give A 25.
     */
    public final String buildSheSayText() {
        if (elements == null) return "";
        
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < elements.size(); i++) {
            ElementInfo element = elements.get(i);

            if (element.resourceId == null) continue;

            if (element.resourceId.equals("com.intelcupid.shesay:id/tvName")) {
                sb.append(element.text);
            }
            if (element.resourceId.equals("com.intelcupid.shesay:id/tvAge")) {
                sb.append(" ").append(element.text);
            }
            if (element.resourceId.equals("com.intelcupid.shesay:id/tvCompany")) {
                sb.append("\n").append(element.text);
            }
            if (element.resourceId.equals("com.intelcupid.shesay:id/tvEducation")) {
                sb.append("\n").append(element.text);
            }
            if (element.resourceId.equals("com.intelcupid.shesay:id/tvRoutineTitle") ||
                    element.resourceId.equals("com.intelcupid.shesay:id/tvWishTitle") ||
                    element.resourceId.equals("com.intelcupid.shesay:id/tvAnswerQOne") ||
                    element.resourceId.equals("com.intelcupid.shesay:id/tvAnswerQTwo") ||
                    element.resourceId.equals("com.intelcupid.shesay:id/tvAnswerQThree") ||
                    element.resourceId.equals("com.intelcupid.shesay:id/commentUserName") ||
                    element.resourceId.equals("com.intelcupid.shesay:id/tvLocationTitle")) {
                sb.append("\n").append("\n").append(element.text);
            }
            if (element.resourceId.equals("com.intelcupid.shesay:id/tvRoutineOne") ||
                    element.resourceId.equals("com.intelcupid.shesay:id/tvRoutineTwo") ||
                    element.resourceId.equals("com.intelcupid.shesay:id/tvRoutineThree") ||
                    element.resourceId.equals("com.intelcupid.shesay:id/tvWishOne") ||
                    element.resourceId.equals("com.intelcupid.shesay:id/tvWishTwo") ||
                    element.resourceId.equals("com.intelcupid.shesay:id/tvWishThree") ||
                    element.resourceId.equals("com.intelcupid.shesay:id/tvAnswerOne") ||
                    element.resourceId.equals("com.intelcupid.shesay:id/tvAnswerTwo") ||
                    element.resourceId.equals("com.intelcupid.shesay:id/tvAnswerThree") ||
                    element.resourceId.equals("com.intelcupid.shesay:id/commentUserComment") ||
                    element.resourceId.equals("com.intelcupid.shesay:id/tvLocation")) {
                sb.append("\n").append(element.text);
            }
            if (element.resourceId.equals("com.intelcupid.shesay:id/commentUserTagPrefix")) {
                sb.append("\n").append(element.text);
            }
        }
        return sb.toString();
    }

    /**
     * Same scheme: the name, then the age after a space. Tags and detail contents go on new lines,
     * and section and card titles follow a blank line.
     */
    public final String buildTantanText() {
        if (elements == null) return "";
        
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < elements.size(); i++) {
            ElementInfo element = elements.get(i);

            if (element.resourceId == null) continue;

            if (element.resourceId.equals("com.tantan.x:id/good_profile_avatar_item_name")) {
                sb.append(element.text);
            }
            if (element.resourceId.equals("com.tantan.x:id/good_profile_avatar_item_age")) {
                sb.append(" ").append(element.text);
            }
            if (element.resourceId.equals("com.tantan.x:id/good_profile_avatar_tag_tv")) {
                sb.append("\n").append(element.text);
            }
            if (element.resourceId.equals("com.tantan.x:id/my_profile_item_title_view_title") ||
                    element.resourceId.equals("com.tantan.x:id/good_profile_like_card_item_title")) {
                sb.append("\n").append("\n").append(element.text);
            }
            if (element.resourceId.equals("com.tantan.x:id/goode_profile_about_me_item_content") ||
                    element.resourceId.equals("com.tantan.x:id/good_profile_base_info_tag_tv") ||
                    element.resourceId.equals("com.tantan.x:id/new_profile_favorite_likecard_item_title") ||
                    element.resourceId.equals("com.tantan.x:id/new_profile_favorite_likecard_item_content") ||
                    element.resourceId.equals("com.tantan.x:id/new_profile_likecard_item_one_title") ||
                    element.resourceId.equals("com.tantan.x:id/goode_profile_love_purpose_item_content") ||
                    element.resourceId.equals("com.tantan.x:id/goode_profile_residence_item_content")) {
                sb.append("\n").append(element.text);
            }
        }
        return sb.toString();
    }

    /**
     * Copies the given list into a reused internal list, so later changes to the caller's list are
     * not seen here; null leaves the list empty.
     */
    public void setElements(List<ElementInfo> elementList) {
        if (elements == null) {
            elements = new ArrayList();
        }
        elements.clear();

        if (elementList != null) {
            elements.addAll(elementList);
        }
    }

    /**
     * Shows nothing while an attached quick panel overlay is current. When AssistantService is
     * enabled the start is posted through the service's task manager; otherwise it is started with
     * the application context, and only if overlays are permitted. Exceptions are swallowed. The
     * data goes under the topicData extra, not analyzerData.
     */
    public void showGatherOverlay(Context context, GatherData topicData) {
        try {
            Intent intent = new Intent(context, ChatGatherOverlay.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("topicData", new Gson().toJson(topicData));

            if (AssistantService.isServiceEnabled(context)) {
                LifecycleOverlay currentOverlay = ComponentManager.getCurrentOverlay();

                if (currentOverlay instanceof QuickPanelOverlay &&
                        currentOverlay.getDecor() != null &&
                        currentOverlay.getDecor().isAttachedToWindow()) {
                    return;
                }
                AssistantService.getInstance().getTaskManager().postDelayed(() -> {
                    startGatherIntent(intent);
                }, 0);
            } else if (PermissionUtils.canShowOverlay(context)) {
                ComponentManager.startOverlayIntent(context.getApplicationContext(), intent);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Same launch path as showGatherOverlay, targeting the topic overlay.
     */
    public void showTopicOverlay(Context context, GatherData gatherData) {
        try {
            Intent intent = new Intent(context, ChatTopicOverlay.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("topicData", new Gson().toJson(gatherData));

            if (AssistantService.isServiceEnabled(context)) {
                LifecycleOverlay currentOverlay = ComponentManager.getCurrentOverlay();

                if (currentOverlay instanceof QuickPanelOverlay &&
                        currentOverlay.getDecor() != null &&
                        currentOverlay.getDecor().isAttachedToWindow()) {
                    return;
                }
                AssistantService.getInstance().getTaskManager().postDelayed(() -> {
                    startTopicIntent(intent);
                }, 0);
            } else if (PermissionUtils.canShowOverlay(context)) {
                ComponentManager.startOverlayIntent(context.getApplicationContext(), intent);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Uses the running AssistantService instance as the context for the overlay start.
     */
    public static void startGatherIntent(Intent intent) {
        ComponentManager.startOverlayIntent(AssistantService.getInstance(), intent);
    }

    public static void startTopicIntent(Intent intent) {
        ComponentManager.startOverlayIntent(AssistantService.getInstance(), intent);
    }
}

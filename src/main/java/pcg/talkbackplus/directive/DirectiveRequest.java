/*
 * Holds one directive request: text, session, input type, creation time, distinct installed
 * package names, and an optional clipboard text and robot list. toJsonString starts from device
 * and build parameters and falls back to an empty object if those fail. It then adds the request
 * fields and the optional arrays. The setters return this so calls can be chained before
 * serialising.
 */
package pcg.talkbackplus.directive;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velsatro.db.model.InstalledApp;
import com.velsatro.model.RobotProfile;

import java.util.List;
import java.util.stream.Collectors;

import app.util.DeviceUtils;

import app.service.AccountManager;

public class DirectiveRequest {
    public String text;
    public String session;
    public String clipboardText;
    public int inputType;
    public long timestamp;
    public List<String> installedApps;
    public List<RobotProfile> userRobotList;

    /**
     * apps must be non-null. Package names are de-duplicated keeping first-seen order, since
     * distinct on an ordered stream preserves encounter order.
     */
    public DirectiveRequest(int inputType, String session, String text, List<InstalledApp> apps) {
        this.inputType = inputType;
        this.text = text;
        this.session = session;
        this.timestamp = System.currentTimeMillis();
        this.installedApps = apps.stream().
                map(DirectiveRequest::packageNameOf).
                distinct().
                collect(Collectors.toList());
    }

    public static String packageNameOf(InstalledApp app) {
        return app.package_name;
    }

    public String getText() {
        return this.text;
    }

    public int getInputType() {
        return this.inputType;
    }

    public String getSession() {
        return this.session;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Any exception from the device or account lookups yields null, so the whole common block is
     * dropped rather than half filled.
     */
    public final JsonObject buildCommonParams() {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("cid", DeviceUtils.getDeviceId());
            jsonObject.addProperty("dev", DeviceUtils.getAndroidId());
            jsonObject.addProperty("os", DeviceUtils.getOsVersion());
            jsonObject.addProperty("phone", DeviceUtils.getDeviceModel());
            jsonObject.addProperty("market", "huawei");
            jsonObject.addProperty("version_code", 97);
            jsonObject.addProperty("version_name", "3.3.1");
            jsonObject.addProperty("commit_hash", "3325ca9");
            jsonObject.addProperty("flavor", "huawei");
            jsonObject.addProperty("uid", AccountManager.getUid());
            return jsonObject;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Appends one object per robot. The wakeup words key is left out when the list is null; other
     * null string fields are written as JSON null by Gson.
     */
    public static void addAssistantJson(JsonArray array, RobotProfile robot) {
        JsonObject object = new JsonObject();

        object.addProperty("ai_assistant_id", robot.getId());
        object.addProperty("ai_assistant_name", robot.getName());
        object.addProperty("ai_assistant_prompt", robot.getPrompt());
        object.addProperty("ai_assistant_temperature", robot.getTemperature());

        if (robot.getWakeupWords() != null) {
            JsonArray wakeupWords = new JsonArray();
            for (String word : robot.getWakeupWords()) {
                wakeupWords.add(word);
            }
            object.add("ai_assistant_wakeup_words", wakeupWords);
        }

        object.addProperty("ai_assistant_priority", robot.getPriority());
        object.addProperty("ai_assistant_desc", robot.getDescription());

        array.add(object);
    }

    public DirectiveRequest setClipboardText(String clipboardText) {
        this.clipboardText = clipboardText;
        return this;
    }

    public DirectiveRequest setUserRobotList(List<RobotProfile> robots) {
        this.userRobotList = robots;
        return this;
    }

    /**
     * If adding a field throws, the partly built object is still serialised and returned.
     */
    public String toJsonString() {
        JsonObject json = buildCommonParams();
        if (json == null) {
            json = new JsonObject();
        }
        try {
            json.addProperty("text", text);
            json.addProperty("session", session);
            json.addProperty("inputType", inputType);
            json.addProperty("timestamp", timestamp);

            // 剪贴板信息
            json.addProperty("clipboard", clipboardText);
            // trackTime is the serialisation time, while timestamp is fixed when the request is
            // constructed.
            json.addProperty("trackTime", System.currentTimeMillis());

            // 已安装的应用
            if (installedApps != null) {
                // The key is left out entirely when the list is null, as is userRobotList below.
                JsonArray apps = new JsonArray();
                installedApps.forEach(apps::add);
                json.add("installedApps", apps);
            }

            // 用户机器人列表
            if (userRobotList != null) {
                JsonArray robots = new JsonArray();
                userRobotList.forEach(robot -> addAssistantJson(robots, robot));
                json.add("userRobotList", robots);
            }
        } catch (Exception exception) {
            // do nothing, don't care
        }
        return json.toString();
    }
}

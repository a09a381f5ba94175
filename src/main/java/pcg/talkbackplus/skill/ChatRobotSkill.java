/*
 * Opens an AI chat screen for a robot identified by robotId and robotType, passing an optional
 * initial message taken from the skill's extras. The robot profile is loaded lazily from a
 * RobotRepository and drives icon type, category, description and tag. Icon bitmaps and display
 * info can also be fetched asynchronously, with a generated text avatar when the robot has no
 * portrait. perform starts the chat directly from an Activity context, or hands the intent to the
 * AssistantService when the context is not an Activity and that service is enabled, tracking the
 * outcome in both cases. Only the base-class data is parcelled.
 */
package pcg.talkbackplus.skill;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.resources.IdRes2;

import com.velsatro.db.model.Robot;
import com.velsatro.db.model.UserRobot;
import com.velsatro.model.RobotProfile;

import java.util.concurrent.CompletableFuture;

import app.util.BitmapUtils;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.TalkbackplusApplication;

import app.skill.DisplayInfo;
import app.skill.ServiceType;
import app.skill.SkillCallback;
import app.skill.SkillDescriptor;

import scanner.im.AiChatActivity;

import app.automation.PlaybackController;

import app.service.RobotRepository;

/**
 * Registered as service type 14.
 */
@ServiceType(type = 14)
public class ChatRobotSkill extends EntryService implements DisplayInfo, SkillDescriptor {
    /**
     * Serves as the service id; getRobot parses it back from getServiceId to load the profile.
     */
    public long robotId;
    public int robotType;
    /**
     * Forces init_text into the chat bundle even when needSendText is false and the category and
     * question rule does not apply.
     */
    public boolean needInitText;

    /** The screen the assistant was opened from, carried in the skill's tracked event. */
    public void setSourcePage(String sourcePage) {
        putEventParam("source_page", sourcePage);
    }
    /**
     * Adds init_text to the bundle and is also passed to the chat screen as need_send_text.
     */
    public boolean needSendText;
    public RobotRepository robotRepository;
    public RobotProfile robot;
    public boolean showInputMethod;
    public String displayText;
    /**
     * Set once the async display-info fetch completes, so needGetDisplayInfoAsync stops requesting
     * it even if the profile is still null.
     */
    public boolean displayInfoLoaded;

    /**
     * Reads only the base-class data, matching writeToParcel, so robot id, type and flags start at
     * their defaults after unparcelling.
     */
    public ChatRobotSkill(Parcel source) {
        super(source);
    }

    public ChatRobotSkill() {
        super();
    }

    /**
     * Returns null for a null profile; otherwise the robot's name becomes the display text and the
     * profile is cached, so no repository lookup is needed later.
     */
    public static ChatRobotSkill fromRobot(RobotProfile robot) {
        if (robot == null) {
            return null;
        }
        ChatRobotSkill chatRobotSkill = new ChatRobotSkill();
        chatRobotSkill.setRobotId(robot.getId());
        chatRobotSkill.setServiceName(robot.getName());
        chatRobotSkill.setRobot(robot);
        chatRobotSkill.setRobotType(robot.getType());
        return chatRobotSkill;
    }

    @Override
    public String getBase64Icon() {
        return getRobotRepository().getRobotIconUuid(getRobotId(), getRobotType());
    }

    public void setRobotId(long robotId) {
        this.robotId = robotId;
    }

    public void setRobot(RobotProfile r) {
        robot = r;
    }

    @Override
    public int getResIcon() {
        return IdRes2.chatRobotIcon;
    }

    @Override
    public String getDisplayText() {
        return displayText;
    }

    @Override
    public String getCategoryTag() {
        return "AI助手";
    }

    @Override
    public CompletableFuture<Bitmap> getBitmapIconAsync() {
        RobotProfile robot = getRobot();
        if (TextUtils.isEmpty(robot.getPortraitUUID())) {
            // Without a portrait UUID the icon is a text avatar built from the robot name on a
            // background thread; otherwise the repository loads the bitmap.
            return CompletableFuture.supplyAsync(() -> createDefaultIcon(robot));
        } else {
            return getRobotRepository().loadRobotIcon(getRobotId(), getRobotType())
                .thenApply(this::onIconLoaded);
        }
    }

    public static Bitmap createDefaultIcon(RobotProfile robot) {
        return BitmapUtils.createTruncatedTextAvatar(TalkbackplusApplication.getInstance(), robot.getName());
    }

    private Bitmap onIconLoaded(Bitmap icon) {
        // A null bitmap leaves the cached profile untouched; a loaded one triggers a refresh of
        // the profile from the repository.
        if (icon != null) {
            setRobot(getRobotRepository().getRobotInfo(getRobotId(), getRobotType()));
        }
        return icon;
    }

    @Override
    public int getIconType() {
        // With no profile the result is 4. Without a portrait, a name gives 7 and no name gives 4.
        // With a portrait, a Robot or UserRobot whose icon is not downloaded gives 7, a downloaded
        // one gives 1 if the repository has the robot and 4 if not, and any other profile type
        // gives 4.
        RobotProfile robot = getRobot();
        if (robot == null) {
            return 4;
        }
        if (TextUtils.isEmpty(robot.getPortraitUUID())) {
            return TextUtils.isEmpty(robot.getName()) ? 4 : 7;
        }

        if (robot instanceof Robot) {
            if (((Robot) robot).icon_download) {
                return getRobotRepository().existsRobot(getRobotId(), getRobotType()) ?
                    1 : 4;
            } else {
                return 7;
            }
        }
        if (robot instanceof UserRobot) {
            if (((UserRobot) robot).icon_download) {
                return getRobotRepository().existsRobot(getRobotId(), getRobotType()) ?
                    1 : 4;
            } else {
                return 7;
            }
        }
        return 4;
    }

    public int getCategory() {
        // Prefers the profile's category; without a profile it falls back to the category extra,
        // defaulting to 0, and any exception also yields 0.
        try {
            RobotProfile robot = getRobot();
            if (robot == null) {
                return getExtras().getInt("category", 0);
            }
            return robot.getCategory();
        } catch (Exception e) {
        }
        return 0;
    }

    @Override
    public boolean needCircleBackground() {
        return true;
    }

    public String getDescription() {
        RobotProfile robot = getRobot();
        return robot != null ? robot.getDescription() : "";
    }

    public long getRobotId() {
        return robotId;
    }

    public RobotProfile getRobot() {
        try {
            // Loads the profile only while the field is null, e.g. robotId 42 becomes "42" and
            // parses back to 42; a failed lookup leaves robot null and is retried on the next
            // call.
            if (robot == null) {
                robot = getRobotRepository().getRobotInfo(
                        Long.parseLong(getServiceId()), getRobotType());
            }
        } catch (Exception e) {
        }
        return robot;
    }

    @Override
    public void perform(Context context, SkillCallback callback) {
        Bundle bundle = new Bundle();
        // init_text is added when sending is requested, when the robot is category 1 and the
        // extras mark a question, or when needInitText is set; its value is send_content, or an
        // empty string.
        if (needSendText || (getCategory() == 1 && isQuestion()) || needInitText) {
            bundle.putString("init_text", getSendContent());
        }
        bundle.putLong("id", Long.parseLong(getServiceId()));
        bundle.putInt("robot_type", getRobotType());
        bundle.putBoolean("need_send_text", needSendText);
        bundle.putBoolean("need_voice", false);
        bundle.putBoolean("show_input_method", showInputMethod);
        Intent chatIntent = AiChatActivity.createIntent(context, bundle);
        // An Activity can start the chat directly, so onComplete, tracking and onFailure follow
        // startActivity in that order, with code 1 and a message if starting threw.
        if (context instanceof Activity) {
            boolean success = true;
            String errMsg = "";
            putEventParam("ai_type", getType()).trackPrimary();
            putResultParam("ai_type", getType());
            try {
                context.startActivity(chatIntent);
            } catch (Exception e) {
                success = false;
                errMsg = "open chat robot fail";
            }
            if (callback != null) {
                callback.onComplete();
            }
            setResult(PlaybackController.describeResult(success ? 0 : 1)).trackResult();
            if (callback != null) {
                callback.onFailure(success ? 0 : 1, errMsg);
            }
        } else if (AssistantService.isServiceEnabled(context)) {
            trackPrimary();
            // The intent starts outside an Activity, which needs FLAG_ACTIVITY_NEW_TASK; CLEAR_TOP
            // brings an existing chat screen to the top of its task.
            chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            chatIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // onComplete fires before the handoff finishes, and reportResult runs only when the
            // returned future completes.
            if (callback != null) {
                callback.onComplete();
            }
            AssistantService.getInstance().handleIntent(
                    chatIntent
            ).thenAccept(success -> reportResult(callback, success));
        } else {
            // No way to open the chat: only onFinish is called, with no tracking.
            if (callback != null) {
                callback.onFinish();
            }
        }
    }

    private void reportResult(SkillCallback callback, Boolean success) {
        // Maps success to result code 0 and failure to 1, tracks it, and forwards the same code
        // through onFailure with an empty message.
        setResult(PlaybackController.describeResult(success ? 0 : 1)).trackResult();
        if (callback != null) {
            callback.onFailure(success ? 0 : 1, "");
        }
    }

    @Override
    public String getServiceId() {
        return robotId + "";
    }

    @Override
    public String getServiceName() {
        return getDisplayText();
    }

    public RobotRepository getRobotRepository() {
        if (robotRepository == null) {
            robotRepository = new RobotRepository(TalkbackplusApplication.getInstance());
        }
        return robotRepository;
    }

    public String getRobotTag() {
        RobotProfile robot = getRobot();
        return robot != null ? robot.getRobotTag() : "";
    }

    public void setRobotRepository(RobotRepository robotRepository) {
        this.robotRepository = robotRepository;
    }

    public boolean isQuestion() {
        try {
            // Missing extras or any exception while reading them count as not a question.
            return getExtras().getBoolean("is_question", false);
        } catch (Exception e) {
        }
        return false;
    }

    public String getSendContent() {
        try {
            // Returns an empty string when the key is absent or reading extras throws; a key
            // present with a null value returns null.
            if (getExtras().containsKey("send_content")) {
                return getExtras().getString("send_content");
            }
        } catch (Exception e) {
        }
        return "";
    }

    public int getRobotType() {
        return robotType;
    }

    public ChatRobotSkill setRobotType(int robotType) {
        this.robotType = robotType;
        return this;
    }

    public void setNeedInitText(boolean needInitText) {
        this.needInitText = needInitText;
    }

    public void setNeedSendText(boolean needSendText) {
        this.needSendText = needSendText;
    }

    public ChatRobotSkill setShowInputMethod(boolean showInputMethod) {
        this.showInputMethod = showInputMethod;
        return this;
    }

    @Override
    public String getEventId() {
        return "02011301";
    }

    @Override
    public String getSecondaryId() {
        return "02011302";
    }

    @Override
    public boolean needGetDisplayInfoAsync() {
        // True only while no profile can be loaded and no async fetch has finished yet.
        return getRobot() == null && !displayInfoLoaded;
    }

    @Override
    public CompletableFuture<DisplayInfo> getDisplayInfoAsync() {
        // The callback ignores the fetched profile; it only marks loading as done and returns this
        // skill as the DisplayInfo.
        return getRobotRepository()
            .fetchRobotWithPortrait(getRobotId(), getRobotType())
                .thenApply(this::markDisplayInfoLoaded);
    }

    @Override
    public void setServiceId(String storageKey) {
        try {
            // A non-numeric key is ignored and robotId keeps its previous value.
            robotId = Long.parseLong(storageKey);
        } catch (Exception e) {
        }
    }

    @Override
    public void setServiceName(String displayText) {
        // Only the display text changes; the cached profile and its name stay as they were.
        this.displayText = displayText;
    }

    private DisplayInfo markDisplayInfoLoaded(RobotProfile robot) {
        displayInfoLoaded = true;
        return this;
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the base-class data, so robotId, robotType, the flags and displayText are
        // not carried across.
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<ChatRobotSkill> CREATOR = new Parcelable.Creator<ChatRobotSkill>() {
        @Override
        public ChatRobotSkill createFromParcel(Parcel source) {
            return new ChatRobotSkill(source);
        }

        @Override
        public ChatRobotSkill[] newArray(int size) {
            return new ChatRobotSkill[size]; 
        }
    };
}

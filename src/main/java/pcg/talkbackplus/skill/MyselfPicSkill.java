/*
 * Turns a saved user picture into a skill. The MyselfPic record is looked up lazily through a
 * ShortcutManager2 and cached once found, and it decides validity and the icon type. perform opens
 * the picture in ZoomImageActivity, through the assistant service when enabled or directly
 * otherwise, then vibrates briefly and tracks a successful result. Only the id, display text and
 * position pass through a Parcel.
 */
package pcg.talkbackplus.skill;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;

import com.velsatro.db.model.MyselfPic;

import app.util.BitmapUtils;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.view.ZoomImageActivity;

import app.automation.PlaybackController;

import app.skill.ServiceType;
import app.skill.SkillDescriptor;
import app.skill.SkillCallback;
import app.skill.DisplayInfo;

import app.entry.Entry;

import app.service.ShortcutManager2;

@ServiceType(type = 8)
public class MyselfPicSkill extends EntryService implements DisplayInfo, SkillDescriptor {
    /**
     * Store key of the picture. setServiceId sets it to 0 on unparsable input, and the icon
     * branches then skip the id lookup.
     */
    public long picId;
    public String displayKey;
    public String displayText;
    public int position;

    /**
     * Stays null while the store has no record, so each getPic call queries again until one is
     * found.
     */
    public MyselfPic cachedPic;

    public ShortcutManager2 picDb;

    public MyselfPicSkill() {

    }

    public MyselfPicSkill(Entry entry) {
        super(entry);
    }

    /**
     * Reads in the same order writeToParcel writes: superclass state, then id, text and position.
     */
    public MyselfPicSkill(Parcel in) {
        super(in);
        picId = in.readLong();
        displayText = in.readString();
        position = in.readInt();
    }

    public static final Parcelable.Creator<MyselfPicSkill> CREATOR = new Parcelable.Creator<MyselfPicSkill>() {
        @Override
        public MyselfPicSkill createFromParcel(Parcel in) {
            return new MyselfPicSkill(in);
        }

        @Override
        public MyselfPicSkill[] newArray(int size) {
            return new MyselfPicSkill[size];
        }
    };

    public long getPicId() {
        return picId;
    }

    @Override
    public String getServiceId() {
        // Decimal form of picId, e.g. 7 gives "7". perform passes this string to the viewer
        // activity.
        return "" + getPicId();
    }

    @Override
    public void setServiceId(String id) {
        try {
            picId = Long.parseLong(id);
        } catch (Exception e) {
            picId = 0;
        }
    }

    @Override
    public void setServiceName(String text) {
        setDisplayText(text);
    }

    @Override
    public String getServiceName() {
        return displayText;
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(picId);
        dest.writeString(displayText);
        dest.writeInt(position);
    }

    public MyselfPic getPic() {
        if (cachedPic != null) {
            return cachedPic;
        }
        // Stores the result even when it is null, so the check above only helps after a hit.
        cachedPic = getPicDb().getMyselfPic(getPicId());
        return cachedPic;
    }

    @Override
    public boolean isValid() {
        // Valid exactly when the store has a record for picId. This can hit the store on every
        // call until a record is found.
        MyselfPic pic = getPic();
        return pic != null;
    }

    @Override
    public String getDisplayKey() {
        return displayKey;
    }

    @Override
    public void setDisplayKey(String displayKey) {
        this.displayKey = displayKey;
    }

    @Override
    public String getId() {
        return "02010901";
    }

    @Override
    public String getSecondaryId() {
        return "02010902";
    }

    @Override
    public void setPosition(int pos) {
        position = pos;
        putEventParam("pos", pos);
        putResultParam("pos", pos);
        putExtraParam("pos", pos);
    }

    @Override
    public String getDisplayText() {
        return displayText;
    }

    public MyselfPicSkill setDisplayText(String displayText) {
        this.displayText = displayText;
        return this;
    }

    @Override
    public String getBase64Icon() {
        // A display key wins over the id. With neither a key nor a positive id the result is an
        // empty string.
        if (!TextUtils.isEmpty(getDisplayKey())) {
            return getPicDb().getCodeContent(getDisplayKey());
        } else if (picId > 0) {
            return getPicDb().getMyselfPicData(picId);
        } else {
            return "";
        }
    }

    @Override
    public String getUrlIcon() {
        return getBase64Icon();
    }

    @Override
    public Bitmap getBitmapIcon() {
        // Draws a letter avatar from the display text rather than using the stored picture.
        return BitmapUtils.createLetterAvatar(TalkbackplusApplication.getInstance(), getDisplayText());
    }

    @Override
    public int getIconType() {
        // Returns 1 when the store holds the image by key, or by positive id when there is no key.
        // A key with no stored code does not fall back to the id, so it gives 5 like every other
        // case.
        if (!TextUtils.isEmpty(getDisplayKey())) {
            if (getPicDb().hasCode(getDisplayKey())) {
                return 1;
            }
        } else if (picId > 0) {
            if (getPicDb().hasMyselfPic(picId)) {
                return 1;
            }
        }
        return 5;
    }

    @Override
    public boolean needCircleBackground() {
        return true;
    }

    public MyselfPicSkill setPicDb(ShortcutManager2 picDb) {
        this.picDb = picDb;
        return this;
    }

    public ShortcutManager2 getPicDb() {
        if (picDb == null) {
            picDb = new ShortcutManager2(TalkbackplusApplication.getInstance());
        }
        return picDb;
    }

    @Override
    public void perform(Context context, SkillCallback callback) {
        // An id with no stored record stops here with a spoken message, and nothing is tracked or
        // launched.
        if (!isValid()) {
            if (callback != null) {
                callback.onSpeechResult("该自定义展示已失效");
            }
            return;
        }
        trackPrimary();
        Intent detailiIntent = new Intent(context, ZoomImageActivity.class);
        detailiIntent.putExtra("id", getServiceId());
        // NEW_TASK is needed because the context passed in need not be an Activity.
        detailiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (AssistantService.isServiceEnabled(context)) {
            AssistantService.getInstance().launchActivity(detailiIntent);
        } else {
            context.startActivity(detailiIntent);
        }

        // onComplete comes before the vibration and result tracking.
        if (callback != null) {
            callback.onComplete();
        }

        Vibrator vibrator;
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // One 200 ms pulse at default amplitude. VibrationEffect requires API level 26 or later.
        vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
        setResult(PlaybackController.describeResult(0)).trackResult();

        if (callback != null) {
            // Ends with code 0 and empty text, the same pair MenuShortcutSkill sends after a
            // successful direct run.
            callback.onFailure(0, "");
        }
    }
}

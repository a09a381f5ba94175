/*
 * Carries a clipboard rule and its matched action as a service of type 3, with the rule supplying
 * service id, name and display text. reportTrack adds the action's id, name, type and package,
 * plus position and source, to the tracked params before the base class reports them. The rule and
 * action cross a Parcel as Gson JSON strings after the base-class data.
 */
package pcg.talkbackplus.skill;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.velsatro.db.model.ClipboardRule;
import com.velsatro.db.model.MatchAction;

import java.util.HashMap;
import java.util.Map;

import app.skill.ServiceType;

import app.entry.Entry;

@ServiceType(type = 3)
public class CopyJumpSkill extends EntryService {
    public ClipboardRule clipboardRule;
    public MatchAction matchAction;
    public String source;
    public int position;

    /**
     * position, the rule and action as JSON, and the source follow the base-class data and must
     * stay in step with writeToParcel.
     */
    public CopyJumpSkill(Parcel source) {
        super(source);
        position = source.readInt();
        // Gson writes a null object as the JSON text null and reads that back as null, so a
        // missing rule or action survives the round trip.
        clipboardRule = new Gson().fromJson(source.readString(), ClipboardRule.class);
        matchAction = new Gson().fromJson(source.readString(), MatchAction.class);
        this.source = source.readString();
    }

    public CopyJumpSkill(Entry entry) {
        super(entry);
    }

    @Override
    public String getEventId() {
        return "02010301";
    }

    @Override
    public String getSecondaryId() {
        return "02010302";
    }

    @Override
    public String getTrackId() {
        return "02010303";
    }

    @Override
    public String getServiceId() {
        // Empty string when no rule is set; otherwise the rule id as text, e.g. id 7 gives "7".
        return clipboardRule != null ? (clipboardRule.id + "") : "";
    }

    @Override
    public String getServiceName() {
        return clipboardRule != null ? clipboardRule.info : "";
    }


    @Override
    public String getDisplayText() {
        return getServiceName();
    }

    public ClipboardRule getClipboardRule() {
        return clipboardRule;
    }

    public String getSource() {
        return source;
    }

    public MatchAction getMatchAction() {
        return matchAction;
    }

    public CopyJumpSkill setClipboardRule(ClipboardRule clipboardRule) {
        this.clipboardRule = clipboardRule;
        return this;
    }

    public CopyJumpSkill setSource(String source) {
        this.source = source;
        return this;
    }

    public CopyJumpSkill setMatchAction(MatchAction matchAction) {
        this.matchAction = matchAction;
        return this;
    }

    @Override
    public void reportTrack(Map<String, Object> params) {
        // A null map is replaced with a new one, while a caller's map is changed in place before
        // the base class reports it.
        if (params == null) {
            params = new HashMap<>();
        }
        // Action fields are added only when an action is set, whereas pos and src are always
        // added, src possibly null.
        if (matchAction != null) {
            params.put("match_action_id", matchAction.id);
            params.put("match_action_name", matchAction.name);
            params.put("match_action_type", matchAction.type);
            params.put("package_name", matchAction.package_name);
        }
        params.put("pos", position);
        params.put("src", getSource());
        super.reportTrack(params);
    }

    /**
     * Only stores the value for reportTrack and parcelling, adding no event params of its own.
     */
    public CopyJumpSkill withPosition(int pos) {
        this.position = pos;
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(position);
        dest.writeString(new Gson().toJson(clipboardRule));
        dest.writeString(new Gson().toJson(matchAction));
        dest.writeString(source);
    }

    public static final Parcelable.Creator<CopyJumpSkill> CREATOR = new Parcelable.Creator<CopyJumpSkill>() {
        @Override
        public CopyJumpSkill createFromParcel(Parcel source) {
            return new CopyJumpSkill(source);
        }

        @Override
        public CopyJumpSkill[] newArray(int size) {
            return new CopyJumpSkill[size];
        }
    };
}

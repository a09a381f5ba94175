/*
 * Row model for app_usage that records one app session from enter time to leave time. The
 * constructor derives everything else from the raw times: the half-hour slot of each end, the stay
 * duration and a readable range for the debug column. The static slot helpers can also be used on
 * their own. toJsonObject exports only the raw fields, and toString prints that JSON.
 */
package com.velsatro.db.model;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONObject;

@Table("app_usage")
public class AppUsage extends BaseModel {
    @Column(isPrimaryKey = true, isAutoincrement = true)
    public long id;
    @Column
    public String serviceId;
    @Column
    public long enterTime;
    @Column
    public long enterTimePhase;
    @Column
    public long leaveTime;
    @Column
    public long leaveTimePhase;
    @Column
    public long stayTime;
    @Column
    public int type;
    @Column
    public String extras;
    @Column
    public String debug;
    public static final int TYPE_OPEN_BY_USER = 0;
    public static final int TYPE_OPEN_BY_RECOMMEND = 1;
    public static final int TYPE_OPEN_SEARCH = 2;
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm:ss");
    public AppUsage(String serviceId, long enterTime, long leaveTime, int type, String extras) {
        this.serviceId = serviceId;
        this.enterTime = enterTime;
        // Slots are derived here, so they always match the times passed in; changing enterTime
        // later does not update enterTimePhase.
        this.enterTimePhase = getHalfHourSlot(enterTime);
        this.leaveTime = leaveTime;
        this.leaveTimePhase = getHalfHourSlot(leaveTime);
        // Plain millisecond difference; it is negative if leaveTime is earlier than enterTime.
        this.stayTime = leaveTime - enterTime;
        this.type = type;
        this.extras = extras;
        debug = formatter.format(new Date(enterTime)) + "~" + formatter.format(new Date(leaveTime));
    }

    /**
     * Wraps the millisecond time in a Date and delegates to getHalfHourSlotOfDate.
     */
    public static int getHalfHourSlot(long time) {
        Date d = new Date();
        d.setTime(time);
        return getHalfHourSlotOfDate(d);
    }

    public static int getHalfHourSlotOfDate(Date date) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        // Two slots per hour counted from midnight in the default time zone, so results run 0 to
        // 47. For example, 14:45 gives 2*14+1 = 29, and 00:10 gives 0.
        return 2 * calendar.get(Calendar.HOUR_OF_DAY) + ((calendar.get(Calendar.MINUTE) < 30) ? 0 : 1);
    }

    /**
     * Exports only enterTime, leaveTime, type, serviceId and extras; the derived phases, stay time
     * and debug text are left out.
     */
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("enterTime", this.enterTime);
            jsonObject.put("leaveTime", this.leaveTime);
            jsonObject.put("type", this.type);
            jsonObject.put("serviceId", this.serviceId);
            jsonObject.put("extras", this.extras);
        } catch (Exception e) {
            // Any put failure is printed, and the object built so far is still returned.
            e.printStackTrace();
        }
        return jsonObject;
    }

    @NonNull
    @Override
    public String toString() {
        JSONObject jsonObject = toJsonObject();
        if (jsonObject != null) {
            return jsonObject.toString();
        } else {
            return "";
        }
    }
}

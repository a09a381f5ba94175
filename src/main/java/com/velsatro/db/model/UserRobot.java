/*
 * Persists a robot profile as a user_robot row and serves it back through RobotProfile.
 * fromRobotInfo copies another profile in. Wake-up words are held twice, as the space-joined
 * wakeup_words column and as a cached list: setWakeupWords writes both together, and
 * getWakeupWords rebuilds the list from the column when nothing is cached. Usage data is attached
 * in memory only.
 */
package com.velsatro.db.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;
import com.velsatro.model.RobotProfile;

import util.ListUtils;

import java.util.List;

@Table("user_robot")
public class UserRobot extends BaseModel implements RobotProfile {
    @Column(isPrimaryKey = true)
    public long id;
    @Column
    public String name;
    @Column
    public String desc;
    @Column
    public int category;
    @Column
    public int priority;
    @Column
    public boolean icon_download;
    @Column
    public String icon_uuid;
    @Column
    public long create_time;
    @Column
    public long update_time;
    @Column
    public int type;
    @Column
    public int status;
    @Column
    public String icon;
    @Column
    public String wakeup_words;
    @Column
    public int temperature;
    @Column
    public String prompt;
    @Column
    public String tag;

    private RobotUseData2 robotUseData;
    private List<String> mWakeupList;

    public static UserRobot fromRobotInfo(RobotProfile robotProfile) {
        UserRobot userRobot = new UserRobot();
        userRobot.id = robotProfile.getId();
        userRobot.name = robotProfile.getName();
        userRobot.desc = robotProfile.getDescription();
        userRobot.priority = robotProfile.getPriority();
        // icon_download is true exactly when the source has no portrait UUID.
        userRobot.icon_download = TextUtils.isEmpty(robotProfile.getPortraitUUID());
        userRobot.icon_uuid = robotProfile.getPortraitUUID();
        userRobot.create_time = robotProfile.getCreateTime();
        userRobot.update_time = robotProfile.getUpdateTime();
        userRobot.type = robotProfile.getType();
        userRobot.category = robotProfile.getCategory();
        // Status is fixed at 2 for every copied profile rather than taken from the source.
        userRobot.status = 2;
        userRobot.icon = robotProfile.getIcon();
        // Goes through setWakeupWords so both the column string and the cached list are filled
        // from the source list.
        userRobot.setWakeupWords(robotProfile.getWakeupWords());
        userRobot.temperature = robotProfile.getTemperature();
        userRobot.prompt = robotProfile.getPrompt();
        userRobot.tag = robotProfile.getRobotTag();
        return userRobot;
    }

    @Override
    @NonNull
    public String toString() {
        // Starts with Object's default class-and-hash text, since BaseModel does not override
        // toString.
        return super.toString() + "\n└─ id: " + id + ", icon_uuid: " + icon_uuid + ", name: " + name;
    }

    // Lazily parses the stored space-separated words into a list
    @Override
    public List<String> getWakeupWords() {
        // The cache is returned as is, so a direct write to wakeup_words after the first read is
        // not seen; only setWakeupWords replaces the cache.
        if (mWakeupList != null) {
            return mWakeupList;
        }
        List<String> list = ListUtils.newList();
        if (!TextUtils.isEmpty(wakeup_words)) {
            // Splits on whitespace runs; for example, " hi  there" gives "", "hi", "there", and
            // the empty leading token is skipped below, leaving [hi, there].
            String[] strings = wakeup_words.split("\\s+");
            for (String s : strings) {
                if (TextUtils.isEmpty(s)) {
                    continue;
                }
                list.add(s);
            }
        }
        mWakeupList = list;
        return list;
    }

    @Override
    public void setRobotUseData(RobotUseData2 robotUseData) {
        this.robotUseData = robotUseData;
    }

    public void setWakeupWords(List<String> list) {
        // Null clears both forms, and the next getWakeupWords parses the empty string into an
        // empty list.
        if (list == null) {
            mWakeupList = null;
            wakeup_words = "";
            return;
        }
        List<String> l = ListUtils.newList();
        StringBuilder sb = new StringBuilder();

        for (String s : list) {
            // Null, empty and blank entries are dropped, and the null check comes before trim so
            // trim never runs on null. For example, [" a ", "", "  ", "b"] stores "a b" and the
            // list [a, b].
            if (!TextUtils.isEmpty(s) && !TextUtils.isEmpty(s.trim())) {
                String trim = s.trim();
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(trim);
                l.add(trim);
            }
        }
        mWakeupList = l;
        wakeup_words = sb.toString();
    }

    @Override
    public String getRobotTag() {
        return tag;
    }

    @Override
    public int getCategory() {
        return category;
    }

    @Override
    public long getCreateTime() {
        return create_time;
    }

    @Override
    public String getDescription() {
        return desc;
    }

    @Override
    public String getIcon() {
        return icon;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPortraitUUID() {
        return icon_uuid;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public String getPrompt() {
        return prompt;
    }

    @Override
    public RobotUseData2 getRobotUseData() {
        return robotUseData;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public int getType() {
        // Returns 2 whatever is stored in the type column.
        return 2;
    }

    @Override
    public long getUpdateTime() {
        return update_time;
    }

    @Override
    public int getTemperature() {
        return temperature;
    }
}

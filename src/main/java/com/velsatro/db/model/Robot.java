/*
 * Model annotated for the robot table that also acts as a RobotProfile. fromInfo builds a Robot
 * from any RobotProfile and passes the wakeup words through setWakeupWords, which keeps a
 * space-joined column string and a cached list in step. getWakeupWords rebuilds that list from the
 * column only when no cache is held. Most other RobotProfile methods return fields directly, while
 * getType, getPrompt and getTemperature return fixed values and the use data lives only in memory.
 */
package com.velsatro.db.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;
import com.velsatro.model.RobotProfile;

import util.ListUtils;

import java.util.List;

@Table("robot")
public class Robot extends BaseModel implements RobotProfile {
    @Column(isPrimaryKey = true)
    public long id;
    @Column
    public String name;
    @Column
    public String desc;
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
    public int category;
    @Column
    public int status;
    @Column
    public String icon;
    @Column
    public String tag;
    @Column
    public String wakeup_words;

    @Override
    @NonNull
    public String toString() {
        // Adds a tree-style line with id, icon_uuid and name after the base text.
        return super.toString() + "\n└─ id: " + this.id + ", icon_uuid: " + this.icon_uuid + ", name: " + this.name;
    }

    /**
     * Copies each profile value into a new Robot; a null info throws NullPointerException on the
     * first call.
     */
    public static Robot fromInfo(RobotProfile info) {
        Robot robot = new Robot();
        robot.id = info.getId();
        robot.name = info.getName();
        robot.desc = info.getDescription();
        robot.priority = info.getPriority();
        robot.icon_download = TextUtils.isEmpty(info.getPortraitUUID());
        robot.icon_uuid = info.getPortraitUUID();
        robot.create_time = info.getCreateTime();
        robot.update_time = info.getUpdateTime();
        robot.type = info.getType();
        robot.category = info.getCategory();
        robot.status = info.getStatus();
        robot.icon = info.getIcon();
        robot.tag = info.getRobotTag();
        // Goes through the setter so both wakeup_words and the cached list are filled; a null list
        // leaves the column as an empty string.
        robot.setWakeupWords(info.getWakeupWords());
        return robot;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getIcon() {
        return icon;
    }

    @Override
    public String getPortraitUUID() {
        return icon_uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return desc;
    }

    @Override
    public long getCreateTime() {
        return create_time;
    }

    @Override
    public long getUpdateTime() {
        return update_time;
    }

    /**
     * Returns 1 whatever the stored type column holds.
     */
    @Override
    public int getType() {
        return 1;
    }

    @Override
    public int getCategory() {
        return category;
    }

    @Override
    public String getRobotTag() {
        return tag;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    /**
     * The empty string for every Robot.
     */
    @Override
    public String getPrompt() {
        return "";
    }

    /**
     * Cache for getWakeupWords; it has no Column annotation, and null means the list must be
     * rebuilt from wakeup_words.
     */
    private List<String> mWakeupList;
    @Override
    public List<String> getWakeupWords() {
        // Once cached, later direct writes to wakeup_words are not seen until setWakeupWords
        // replaces the cache; callers also get this same list object each time.
        if (mWakeupList != null) { return mWakeupList; }
        List<String> lst = ListUtils.newArrayList();
        if (!TextUtils.isEmpty(this.wakeup_words)) {
            // Splitting on runs of whitespace leaves an empty first entry when the text starts
            // with a space, which the check below drops; e.g. " hi  there" gives [hi, there].
            String[] arr = this.wakeup_words.split("\\s+");
            for (String s : arr) {
                if (!TextUtils.isEmpty(s)) {
                    lst.add(s);
                }
            }
        }
        mWakeupList = lst;
        return lst;
    }

    /**
     * Trims each word, drops null or blank ones, and joins the rest with single spaces; e.g. [" a
     * ", "", "b"] stores "a b" and caches [a, b].
     */
    public void setWakeupWords(List<String> wakeupWords) {
        // A null list clears the cache and stores an empty string, so the next getWakeupWords
        // returns a new empty list.
        if (wakeupWords == null) {
            mWakeupList = null;
            this.wakeup_words = "";
            return;
        }

        List<String> lst = ListUtils.newArrayList();
        StringBuilder sb = new StringBuilder();
        for (String s : wakeupWords) {
            if (TextUtils.isEmpty(s) || TextUtils.isEmpty(s.trim())) {
                continue;
            }
            s = s.trim();
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(s);
            // A word with inner spaces stays one cached entry here but comes back as several if
            // the list is later rebuilt from the column.
            lst.add(s);
        }
        mWakeupList = lst;
        this.wakeup_words = sb.toString();
    }

    /**
     * Fixed at 0.
     */
    @Override
    public int getTemperature() {
        return 0;
    }
    /**
     * Held in memory only; it has no Column annotation and is set through setRobotUseData.
     */
    private RobotUseData2 robotUseData;

    @Override
    public RobotUseData2 getRobotUseData() {
        return robotUseData;
    }

    @Override
    public void setRobotUseData(RobotUseData2 robotUseData) {
        this.robotUseData = robotUseData;
    }
}

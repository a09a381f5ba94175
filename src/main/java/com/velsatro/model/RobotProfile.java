/*
 * Contract for a robot profile that exposes identity, text, wake-up words, type and category
 * codes, timestamps and attached usage data; implementations need not override getIconType.
 */
package com.velsatro.model;

import com.velsatro.db.model.RobotUseData2;

import java.util.List;

public interface RobotProfile extends IconSource {
    int TYPE_SYSTEM = 1;
    int TYPE_USER = 2;

    int CATEGORY_DEFAULT = 1;
    int CATEGORY_CELEBRITY = 2;

    long getId();
    String getName();
    String getDescription();
    String getRobotTag();
    String getPortraitUUID();
    List<String> getWakeupWords();
    int getType();
    int getCategory();
    int getStatus();
    int getPriority();
    int getTemperature();
    long getCreateTime();
    long getUpdateTime();
    /**
     * This getter and setter form the only mutable pair; every other member is read-only.
     */
    RobotUseData2 getRobotUseData();
    void setRobotUseData(RobotUseData2 robotUseData2);
    String getPrompt();

    /** A robot's picture is its portrait, fetched through the API by its UUID. */
    @Override
    default int getIconType() {
        return ICON_TYPE_API;
    }

}

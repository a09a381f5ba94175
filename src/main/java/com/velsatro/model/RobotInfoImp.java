/*
 * Field-backed implementation of RobotProfile whose getters return the matching ai_assistant_
 * fields. This class has no constructor or field setters except setType, so those fields start at
 * Java defaults unless filled from outside. getIcon always returns null and getIconType always
 * returns 3. getRobotUseData always returns null and setRobotUseData discards its argument, so
 * this class holds no use data.
 */
package com.velsatro.model;

import com.velsatro.ReflectModel;
import com.velsatro.db.model.RobotUseData2;

import java.util.List;

@ReflectModel
public class RobotInfoImp implements RobotProfile {
    private int ai_assistant_category;
    private long ai_assistant_create_time;
    private String ai_assistant_desc;
    private String ai_assistant_name;
    private String ai_assistant_portrait;
    private int ai_assistant_priority;
    private String ai_assistant_prompt;
    private int ai_assistant_status;
    private List<String> ai_assistant_wakeup_words;
    private String ai_assistant_tag;
    private int ai_assistant_temperature;
    private long ai_assistant_update_time;
    private long ai_assistant_id;
    /**
     * The only field with a setter in this class.
     */
    private int type;

    @Override
    public int getCategory() {
        return ai_assistant_category;
    }

    @Override
    public long getCreateTime() {
        return ai_assistant_create_time;
    }

    @Override
    public String getDescription() {
        return ai_assistant_desc;
    }

    @Override
    public String getIcon() {
        return null;
    }

    @Override
    public String getPortraitUUID() {
        return ai_assistant_portrait;
    }

    /**
     * Fixed at 3 for every instance, whatever the fields hold.
     */
    @Override
    public int getIconType() {
        return 3;
    }

    @Override
    public long getId() {
        return ai_assistant_id;
    }

    @Override
    public String getName() {
        return ai_assistant_name;
    }


    @Override
    public int getPriority() {
        return ai_assistant_priority;
    }

    @Override
    public String getPrompt() {
        return ai_assistant_prompt;
    }

    /**
     * Always null here; a value passed to setRobotUseData is not kept, so a later get still
     * returns null.
     */
    @Override
    public RobotUseData2 getRobotUseData() {
        return null;
    }

    @Override
    public void setRobotUseData(RobotUseData2 data) {

    }

    @Override
    public String getRobotTag() {
        return ai_assistant_tag;
    }

    @Override
    public int getStatus() {
        return ai_assistant_status;
    }

    @Override
    public int getTemperature() {
        return ai_assistant_temperature;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public long getUpdateTime() {
        return ai_assistant_update_time;
    }


    /**
     * Returns the stored list reference, or null when unset.
     */
    @Override
    public List<String> getWakeupWords() {
        return ai_assistant_wakeup_words;
    }

    public void setType(int type) {
        this.type = type;
    }

}

/*
 * Describes a skill for listing: category tag, related apps, step count, and directive result text
 * and position, each with a default.
 */
package app.skill;

import com.velsatro.model.AppItem;

import java.util.List;

public interface SkillDescriptor {

    default String getCategoryTag() {
        return "助手技能";
    }

    default List<AppItem> getAppInfoList() {
        return null;
    }

    default int getStepCount() {
        return 0;
    }

    /**
     * Reuses the DisplayInfo text when the implementor also implements DisplayInfo; otherwise
     * returns an empty string.
     */
    default String getDirectiveResultDisplayText() {
        if (this instanceof DisplayInfo) {
            return ((DisplayInfo) this).getDisplayText();
        } else {
            return "";
        }
    }

    default int getDirectiveResultPosition() {
        return -1;
    }

    default void setDirectiveResultPosition(int position) {
    }

}

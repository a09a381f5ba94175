package app.menu;

import com.velsatro.db.model.DisplayCode;

import app.skill.AtomicService;
import app.skill.DisplayInfo;
import app.skill.SkillFactory;

/**
 * One item of a menu: on the shortcut bar a display code (type 0), the camera preview (1), the add
 * button (2) or a spacer (3); in a popup menu an icon and a title under an id.
 */
public class MenuItem {
    public int type;
    public DisplayCode displayCode;
    public AtomicService service;
    public String statusText;
    public boolean statusVisible;
    public String hintText;
    public int icon;
    public String title;
    public int id;

    public MenuItem(int type) {
        this.type = type;
    }

    public MenuItem(DisplayCode displayCode) {
        this.type = 0;
        this.displayCode = displayCode;
    }

    public MenuItem(int icon, String title, int id) {
        this.icon = icon;
        this.title = title;
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public int getViewType() {
        return type;
    }

    public DisplayCode getDisplayCode() {
        return displayCode;
    }

    /**
     * The skill that performs the display code, made on first use.
     */
    public AtomicService getService() {
        if (service == null && displayCode != null) {
            service = SkillFactory.getInstance().createSkillById(displayCode.getServiceType(), displayCode.getServiceId());
            if (service instanceof DisplayInfo) {
                ((DisplayInfo) service).setDisplayKey(displayCode.getKey());
            }
        }
        return service;
    }

    public AtomicService getSkill() {
        return getService();
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public boolean isStatusVisible() {
        return statusVisible;
    }

    public void setStatusVisible(boolean statusVisible) {
        this.statusVisible = statusVisible;
    }

    public boolean hasHintText() {
        return hintText != null && !hintText.isEmpty();
    }

    public String getHintText() {
        return hintText;
    }

    public MenuItem setHintText(String hintText) {
        this.hintText = hintText;
        return this;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public int getId() {
        return id;
    }
}

package chat.model;

/**
 * One button of a chat tools panel: its name, the tab (type) it belongs to, and whether it has
 * been used (a used label is shown as picked and sends no second click).
 */
public class ButtonsData {
    private String name;
    private String type;
    private boolean used;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }
}

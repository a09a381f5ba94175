package selection;

/**
 * One entry of a text-selection menu: its icon, title and the id reported when it is picked.
 */
public class SelectItem {
    private final int icon;
    private final String title;
    private final int id;

    public SelectItem(int icon, String title, int id) {
        this.icon = icon;
        this.title = title;
        this.id = id;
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

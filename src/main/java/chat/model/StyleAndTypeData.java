/*
 * Holds one style and type pair, which ConfigData and VpPanelData keep in lists.
 */
package chat.model;

public class StyleAndTypeData {
    private String style;
    private String type;

    public String getStyle() {
        return style;
    }

    public String getType() {
        return type;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Wraps both values in quotes, so a null value prints as 'null'.
        return "StyleAndTypeData{" +
                "style='" + style + '\'' +
                ", type='" + type + '\'' +
                '}';
    }
}

/*
 * One style/type pair as used in ConfigData.defaultRequests. Both strings stay null until set.
 */
package com.velsatro.chat.model;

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

    /**
     * Wraps each value in single quotes, so a null prints as 'null', and an empty string as two
     * quote marks with nothing between.
     */
    @Override
    public String toString() {
        return "StyleAndTypeData{" +
                "style='" + style + '\'' +
                ", type='" + type + '\'' +
                '}';
    }
}

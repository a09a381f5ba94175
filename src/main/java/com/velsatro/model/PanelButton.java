/*
 * Plain data for a panel button: its text, type, link and directive match string.
 */
package com.velsatro.model;

public class PanelButton {
    public String directiveMatch;
    public String link;
    public String text;
    public String type;
}

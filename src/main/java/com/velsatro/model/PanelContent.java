/*
 * Panel content: title, body text, skill tip and the list of buttons.
 */
package com.velsatro.model;

import java.util.List;

public class PanelContent {
    public List<PanelButton> buttons;
    public String content;
    public String panelSkillTip;
    public String title;
}

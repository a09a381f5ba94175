/*
 * Pairs the panel content with an integer version.
 */
package com.velsatro.model;

public class PanelConfig {
    public PanelContent content;
    public int version;
}

package com.velsatro.model;

/**
 * What a market process and an AI assistant share: an icon, given as text, and its kind.
 */
public interface BitmapUtils {
    default String getIcon() {
        return null;
    }

    default int getIconType() {
        return 0;
    }
}

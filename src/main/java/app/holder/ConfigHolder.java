/*
 * Holds one Config, annotated non-null, in a final field.
 */
package app.holder;

import androidx.annotation.NonNull;

import pcg.talkbackplus.shortcut.automation.AutoConfig.Config;

public class ConfigHolder {
    public final Config config;

    public ConfigHolder(@NonNull Config config) {
        this.config = config;
    }
}

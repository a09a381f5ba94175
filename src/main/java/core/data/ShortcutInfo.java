package core.data;

/**
 * A shortcut as the lists show it, whatever table it comes from (DefaultShortcut implements it).
 */
public interface ShortcutInfo {
    String getAppLabel();

    int getId();

    String getData();

    int getType();

    String getContentDescription();

    String getPackageName();

    boolean isDefault();

    String getIdString();

    int getWeight();

    int getSourceType();
}

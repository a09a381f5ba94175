package app.api;

import android.content.Context;

public interface FileVariateApi extends VariateResult {
    VariateItem<?>[] loadFiles(Context context);

    void setFiles(VariateItem<?>[] files);

    default VariateItem<?>[] getItems(Context context) {
        return loadFiles(context);
    }

    default void setItems(VariateItem<?>[] items) {
        setFiles(items);
    }
}

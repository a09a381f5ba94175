package app.variate;

import android.content.Context;

public interface FileVariateApi extends VariateResult {
    void setFiles(VariateItem<?>[] files);

    VariateItem<?>[] loadFiles(Context context);
}

/*
 * Callback interface taking a string and a BaseVariate through its one method, onResult.
 */
package shortcut.page;

import app.model.BaseVariate;

public interface ResultListener {
    void onResult(String str, BaseVariate baseVariate);
}

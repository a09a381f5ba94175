/*
 * Stand-in for the QBar scan kit's scan screen base (not served): after creation it runs the
 * screen's initData; the layout's album button calls album, which opens the screen's picker.
 */
package sdk.scan.core.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public abstract class BaseScanActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
    }

    public abstract void initData();

    public abstract void selectFromAlbum();

    public void album(View view) {
        selectFromAlbum();
    }
}

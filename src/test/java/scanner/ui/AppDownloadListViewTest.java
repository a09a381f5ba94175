package scanner.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsatro.model.LocalAppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppDownloadListViewTest {
    /** Each missing app gets a row (its label, else its package); its button opens the store page. */
    @Test
    public void listsTheMissingAppsAndOpensTheStorePage() {
        Application app = RuntimeEnvironment.getApplication();
        LocalAppInfo labelled = new LocalAppInfo();
        labelled.setName("com.example.pay");
        labelled.setLabel("Pay");
        LocalAppInfo bare = new LocalAppInfo();
        bare.setName("com.example.map");
        AppDownloadListView view = new AppDownloadListView(app);
        view.setAppList(Arrays.asList(labelled, bare));

        assertEquals(2, view.getChildCount());
        assertEquals("Pay", ((TextView) ((LinearLayout) view.getChildAt(0)).getChildAt(0)).getText().toString());
        assertEquals("com.example.map", ((TextView) ((LinearLayout) view.getChildAt(1)).getChildAt(0)).getText().toString());

        ((LinearLayout) view.getChildAt(1)).getChildAt(1).performClick();
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.example.map", started.getDataString());
    }
}

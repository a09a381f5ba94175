package app.events;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import app.util.LocalConfigManager;
import scanner.viewmodel.DisplayShortcutViewModel;

/** The menu-shortcut download's broadcast reaches the shortcut list's view model, which reloads. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutUpdateReceiverTest {

    @Test
    public void downloadedMenuShortcutsRefreshTheList() {
        Application app = RuntimeEnvironment.getApplication();
        DisplayShortcutViewModel model = new DisplayShortcutViewModel(app);
        model.statusLiveData().setValue(true);

        DataSyncManager.onMenuShortcutDownloaded(app, Collections.emptyList(), null);
        ShadowLooper.idleMainLooper();

        assertTrue(LocalConfigManager.getBoolean2("menu_shortcut_download", false));
        assertFalse(model.statusLiveData().getValue());
        model.onCleared();
        LocalConfigManager.putBoolean2("menu_shortcut_download", false);
    }
}

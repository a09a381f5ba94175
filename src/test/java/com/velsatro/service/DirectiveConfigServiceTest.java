package com.velsatro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DirectiveConfigServiceTest {
    /** Unset launchers get their defaults; what a settings screen saves is what the launcher reads. */
    @Test
    public void defaultsUntilSavedThenKeepsWhatTheSettingsSaved() {
        DirectiveConfigService service = new DirectiveConfigService(RuntimeEnvironment.getApplication());
        assertFalse(service.getSideBarConfig().isUseVoice());
        DirectiveConfigService.SideBarConfig unlockBar = service.getUnlockSideBarConfig();
        assertTrue(unlockBar.isUseVoice());
        assertEquals(service.getUnlockConfig().getShowTime(), unlockBar.getShowTime());
        assertNull(service.getFloatBallConfig().getClickAction());

        DirectiveConfigService.UnlockConfig unlock = service.getUnlockConfig();
        unlock.setShowTime(3000);
        service.saveUnlockConfig(unlock);
        DirectiveConfigService.SideBarConfig bar = service.getSideBarConfig();
        bar.setTop(120);
        bar.setBarStatus(3);
        service.saveSideBarConfig(bar);
        DirectiveConfigService.FloatBallConfig ball = service.getFloatBallConfig();
        ball.setClickAction("0:1");
        service.saveFloatBallConfig(ball);

        DirectiveConfigService again = new DirectiveConfigService(RuntimeEnvironment.getApplication());
        assertEquals(3000, again.getUnlockConfig().getShowTime());
        assertEquals(3000, again.getUnlockSideBarConfig().getShowTime());
        assertEquals(120, again.getSideBarConfig().getTop());
        assertEquals(3, again.getSideBarConfig().getBarStatus());
        assertEquals("0:1", again.getFloatBallConfig().getClickAction());
    }
}

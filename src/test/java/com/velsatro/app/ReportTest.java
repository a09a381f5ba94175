package com.velsatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.resids.ReportJsBridge;
import app.service.ConfigStore;
import router.Router;

/** The feedback page (/helper/report) loads the report URL with the $stBridge bridge. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    @Test
    public void feedbackPageLoadsReportUrlWithBridge() {
        Router.getInstance().build("/helper/report").navigation(RuntimeEnvironment.getApplication());
        ShadowLooper.idleMainLooper();
        assertEquals(ReportActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        ReportActivity report = Robolectric.buildActivity(ReportActivity.class).setup().get();
        assertEquals(new ConfigStore(report).getReportUrl(), shadowOf(report.webView).getLastLoadedUrl());
        assertTrue(shadowOf(report.webView).getJavascriptInterface("$stBridge") instanceof ReportJsBridge);
    }
}

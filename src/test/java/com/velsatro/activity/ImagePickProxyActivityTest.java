package com.velsatro.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.form.ImagePickReceiver;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** Image pick proxy: the form's request opens the photo picker; the picked image comes back as the result broadcast. */
@RunWith(RobolectricTestRunner.class)
public class ImagePickProxyActivityTest {

    @Test
    public void pickedImageIsBroadcastToTheFormsReceiver() {
        List<Object[]> results = new ArrayList<>();
        ImagePickReceiver receiver = new ImagePickReceiver(RuntimeEnvironment.getApplication());
        receiver.register();
        receiver.setListener((uuid, code, uris) -> results.add(new Object[] {uuid, code, uris}));

        // as OverlayFormAdapter.launchImagePicker asks for one image to replace
        Intent request = new Intent(RuntimeEnvironment.getApplication(), ImagePickProxyActivity.class)
                .putExtra("uuid", "req-7").putExtra("max_count", 1);
        ImagePickProxyActivity proxy = Robolectric.buildActivity(ImagePickProxyActivity.class, request).setup().get();
        ShadowActivity.IntentForResult picker = shadowOf(proxy).getNextStartedActivityForResult();
        Uri picked = Uri.parse("content://media/picker/0/images/42");
        shadowOf(proxy).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowLooper.idleMainLooper();
        receiver.unregister();

        assertTrue(proxy.isFinishing());
        assertEquals(1, results.size());
        assertEquals("req-7", results.get(0)[0]);
        assertEquals(Activity.RESULT_OK, results.get(0)[1]);
        assertArrayEquals(new Uri[] {picked}, (Uri[]) results.get(0)[2]);
    }

    @Test
    public void rotatingWhileThePickerIsOpenSendsOnlyThePickedImage() {
        List<Object[]> results = new ArrayList<>();
        ImagePickReceiver receiver = new ImagePickReceiver(RuntimeEnvironment.getApplication());
        receiver.register();
        receiver.setListener((uuid, code, uris) -> results.add(new Object[] {uuid, code, uris}));

        Intent request = new Intent(RuntimeEnvironment.getApplication(), ImagePickProxyActivity.class)
                .putExtra("uuid", "req-8").putExtra("max_count", 1);
        ActivityController<ImagePickProxyActivity> controller = Robolectric.buildActivity(ImagePickProxyActivity.class, request).setup();
        ShadowActivity.IntentForResult picker = shadowOf(controller.get()).getNextStartedActivityForResult();
        controller.recreate();
        ShadowLooper.idleMainLooper();
        ImagePickProxyActivity proxy = controller.get();
        assertNull(shadowOf(proxy).getNextStartedActivityForResult()); // the open picker is kept
        Uri picked = Uri.parse("content://media/picker/0/images/43");
        shadowOf(proxy).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowLooper.idleMainLooper();
        receiver.unregister();

        assertEquals(1, results.size());
        assertEquals(Activity.RESULT_OK, results.get(0)[1]);
        assertArrayEquals(new Uri[] {picked}, (Uri[]) results.get(0)[2]);
    }
}

package pcg.talkbackplus.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ImageView;

import app.accessibility3.LaunchManager;
import app.db.dao.MyselfPicDao;
import app.resources.ResourceIds;
import backend.BackendServer;

import com.velsatro.db.model.MyselfPic;
import com.velsatro.model.ActionKey;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Zoom picture: a stored picture's launch action (type 8) opens it full screen; a tap closes it. */
@RunWith(RobolectricTestRunner.class)
public class ZoomImageTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer(0, 60_000L, null, null);
        server.start();
        server.pointSettings(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aStoredPictureOpensFullScreenAndATapClosesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File png = new File(app.getFilesDir(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MyselfPic pic = new MyselfPic();
        pic.name = "ticket";
        pic.pic = png.getPath();
        long id = new MyselfPicDao(app).insert(pic);

        new LaunchManager(app).handleShortcut(app, null, ActionKey.parse("8," + id), null, null);
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ZoomImageActivity.class.getName(), started.getComponent().getClassName());

        ZoomImageActivity zoom = Robolectric.buildActivity(ZoomImageActivity.class, started).setup().get();
        ImageView image = zoom.findViewById(ResourceIds.zoom_image);
        assertNotNull(image.getDrawable());
        assertEquals(20, image.getDrawable().getIntrinsicWidth());
        image.performClick();
        assertTrue(zoom.isFinishing());
    }
}

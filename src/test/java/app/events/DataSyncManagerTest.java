package app.events;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;

import app.db.AppDatabaseHelper;
import backend.BackendServer;

import com.google.gson.JsonParser;
import com.velsatro.db.model.AppNickName;
import com.velsatro.db.model.BaseModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Server data sync: the content of the supported apps that are installed is pulled into the database. */
@RunWith(RobolectricTestRunner.class)
public class DataSyncManagerTest {
    private BackendServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new BackendServer(0, 60_000L, JsonParser.parseString("{\"supported\":[\"com.example.shop\","
                + "\"com.example.absent\"],\"annotations\":{"
                + "\"com.example.shop\":{\"nickname\":[{\"id\":31,\"name\":\"Shopping\",\"pack\":\"com.example.shop\",\"app_id\":3}]},"
                + "\"com.example.absent\":{\"nickname\":[{\"id\":41,\"name\":\"Absent\",\"pack\":\"com.example.absent\",\"app_id\":4}]}}}")
                .getAsJsonObject(), null);
        server.start();
        server.pointSettings(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theInstalledSupportedAppsContentIsStored() throws Exception {
        PackageInfo shop = new PackageInfo();
        shop.packageName = "com.example.shop";
        shop.versionName = "2.0";
        shop.applicationInfo = new ApplicationInfo();
        shop.applicationInfo.packageName = shop.packageName;
        shadowOf(app.getPackageManager()).installPackage(shop);

        DataSyncManager.syncAllData(app).get(10, java.util.concurrent.TimeUnit.SECONDS);
        try (Cursor c = AppDatabaseHelper.getMainInstance(app).getReadableDatabase().rawQuery(
                "select package_name, nickname from " + BaseModel.getTableName(AppNickName.class), null)) {
            assertEquals(1, c.getCount()); // the app that is not installed is not asked for
            c.moveToFirst();
            assertEquals("com.example.shop", c.getString(0));
            assertEquals("Shopping", c.getString(1));
        }
    }
}

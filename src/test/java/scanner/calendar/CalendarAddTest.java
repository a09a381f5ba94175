package scanner.calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import androidx.lifecycle.ViewModelProvider;

import app.api.ApiClient;
import app.resources.ResourceIds;
import app.skill.CalendarAddService;
import backend.BackendServer;
import com.velsatro.model.CalendarInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Add calendar event: a copied text extracted by the backend, confirmed on the screen, inserted into the calendar. */
@RunWith(RobolectricTestRunner.class)
public class CalendarAddTest {
    /** The device's calendar provider: one calendar; the events inserted are kept. */
    public static class DeviceCalendar extends ContentProvider {
        static final List<ContentValues> events = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {"_id", "calendar_displayName"});
            c.addRow(new Object[] {1, "Local"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            if (uri.equals(CalendarContract.Events.CONTENT_URI)) events.add(values);
            return ContentUris.withAppendedId(uri, events.size());
        }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer(0, 60_000L, null, null);
        server.start();
        server.pointSettings(RuntimeEnvironment.getApplication());
        Robolectric.setupContentProvider(DeviceCalendar.class, "com.android.calendar");
        DeviceCalendar.events.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void extractedScheduleIsInsertedIntoTheCalendar() throws Exception {
        String text = "2026-12-20 15:00 在Cafe 午饭";
        // as the clipboard monitor does with a copied text, then the calendar ball's tap
        CalendarInfo info = ApiClient.getInstance().extractSchedule(text, "c1").join();
        info.setUuid("c1");
        info.setRawText(text);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CalendarAddService skill = new CalendarAddService(host);
        skill.setCalendarInfo(info);
        skill.onStart();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        CalendarAddActivity screen = Robolectric.buildActivity(CalendarAddActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        CalendarAddViewModel form = new ViewModelProvider(screen).get(CalendarAddViewModel.class);
        long end = System.currentTimeMillis() + 5000;
        while (!"Cafe".equals(form.getValue("address")) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        screen.findViewById(ResourceIds.title).performClick(); // add
        ShadowLooper.idleMainLooper();

        assertEquals(1, DeviceCalendar.events.size());
        ContentValues event = DeviceCalendar.events.get(0);
        assertEquals("在Cafe 午饭", event.getAsString(CalendarContract.Events.TITLE));
        assertEquals("Cafe", event.getAsString(CalendarContract.Events.EVENT_LOCATION));
        long start = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-12-20 15:00").getTime();
        assertEquals(start, (long) event.getAsLong(CalendarContract.Events.DTSTART));
        assertEquals(2, (int) form.getResultState().getValue());
    }
}

package app.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.velsatro.rpa.variate.Variate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.api.VariateResult;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the store needs none of the app's start
public class VariateManagerTest {

    /** A long-term global variable saved in one run is read back from the store in the next. */
    @Test
    public void storesLongTermGlobalVariateAcrossRuns() {
        Context context = RuntimeEnvironment.getApplication();
        NumberVariate count = new NumberVariate(7, "1");
        count.setName("count");
        count.setScope(1).setTimeLimit(2);
        assertTrue(count.setValue("3"));
        new VariateManager(context).saveAll(new VariateResult[]{count}).join();

        Variate ref = new NumberVariate(7, "1").toVariate();
        ref.setName("count");
        ref.putExtra("scope", 1);
        ref.putExtra("timeLimit", 2);
        VariateResult[] loaded = new VariateManager(context).loadVariates(7, "1", new Variate[]{ref}).join();
        assertEquals("3", loaded[0].getValue());
        assertTrue(loaded[0] instanceof NumberVariate);
    }

    /** A temporary variable starts each run at its default value. */
    @Test
    public void temporaryVariateStartsFromItsDefault() {
        Context context = RuntimeEnvironment.getApplication();
        Variate ref = new Variate(2);
        ref.setName("word");
        ref.setDefaultValue("hello");
        ref.setValue("changed");
        VariateResult[] loaded = new VariateManager(context).loadVariates(7, "1", new Variate[]{ref}).join();
        assertEquals("hello", loaded[0].getValue());
    }

    @Test
    public void numberValuesAreNormalisedAndBadInputIsRejected() {
        NumberVariate v = new NumberVariate(7, "1");
        assertTrue(v.setValue("1.23456, 2 3.0"));
        assertEquals("1.2346,2,3", v.getValue());
        assertArrayEquals(new double[]{1.2346, 2, 3}, v.getDoubles(), 1e-9);
        assertFalse(v.setValue("1,x"));
        assertEquals("1.2346,2,3", v.getValue());
    }

    @Test
    public void dateAcceptsOneSlashDateOnly() {
        DateVariate v = new DateVariate(7, "1");
        assertTrue(v.setValue("2024/02/29"));
        assertFalse(v.setValue("2024/13/01"));
        assertFalse(v.setValue("2024/01/01,2024/01/02"));
        assertEquals("2024/02/29", v.getValue());
    }

    @Test
    public void idRoundTripsThroughParse() {
        TimeVariate v = new TimeVariate(0, "");
        v.setName("start");
        v.setScope(2);
        BaseVariate parsed = BaseVariate.parse(v.buildId());
        assertTrue(parsed instanceof TimeVariate);
        assertEquals("start", parsed.getName());
        assertEquals(2, parsed.getScope());
        assertNull(BaseVariate.parse("8,start"));
    }
}

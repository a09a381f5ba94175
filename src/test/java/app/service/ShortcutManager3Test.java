package app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.GsonBuilder;
import com.velsatro.db.model.CustomShortcut;
import com.velsatro.rpa.variate.Variate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

import app.model.NumberVariate;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the store needs none of the app's start
public class ShortcutManager3Test {

    /** A stored shortcut keeps the variable list that the variable screens save into it. */
    @Test
    public void storedShortcutKeepsItsVariables() {
        ShortcutManager3 store = new ShortcutManager3(RuntimeEnvironment.getApplication());
        CustomShortcut shortcut = new CustomShortcut();
        shortcut.alias = "签到";
        long id = store.insertCustomShortcut(shortcut);
        assertTrue(id > 0);
        assertEquals("签到", store.getCustomShortcut(id).alias);

        NumberVariate count = new NumberVariate(7, "" + id);
        count.setName("count");
        count.setScope(2);
        CustomShortcut record = new CustomShortcut();
        record.id = id;
        record.variate_list = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
                .toJson(Collections.singletonList(count.toVariate()));
        assertTrue(store.saveShortcutRecord(record));

        List<Variate> variates = store.loadVariates(id);
        assertEquals(1, variates.size());
        assertEquals("count", variates.get(0).getName());
        assertEquals(2, variates.get(0).getInt("scope", 0));
    }
}

/*
 * Room database holding the popout and first_screen tables. getInstance builds one shared instance
 * stored in velsatro_rpa.db and hands out the two DAOs.
 */
package com.velsatro.rpa.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import dao.FirstScreenDao;
import dao.PopoutDao;

import com.velsatro.db.model.FirstScreen;
import com.velsatro.db.model.Popout;

@Database(entities = {Popout.class, FirstScreen.class}, version = 1)
public abstract class RpaDatabase extends RoomDatabase {
    public static RpaDatabase instance;

    public abstract PopoutDao getPopoutDao();

    public abstract FirstScreenDao getFirstScreenDao();

    // Uses double-checked creation, so only the first call's context is used and later calls
    // return the same instance; allowMainThreadQueries lets DAO calls run on the main thread.
    public static RpaDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (RpaDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context, RpaDatabase.class, "velsatro_rpa.db")
                            .allowMainThreadQueries().build();
                }
            }
        }
        return instance;
    }
}

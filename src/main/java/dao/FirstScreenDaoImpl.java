package dao;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.velsatro.db.model.FirstScreen;

import java.util.Collections;
import java.util.List;

/**
 * FirstScreenDao as Room's compiler writes it (the build runs no annotation processor); RpaDatabase_Impl
 * creates it.
 */
public final class FirstScreenDaoImpl implements FirstScreenDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<FirstScreen> __insertionAdapterOfFirstScreen;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public FirstScreenDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfFirstScreen = new EntityInsertionAdapter<FirstScreen>(__db) {
            @Override
            protected String createQuery() {
                return "INSERT OR REPLACE INTO `first_screen` (`id`,`app_id`,`package_name`,`status`,`type`,`ver`,`entrypath`,`exitpath`,`time`,`activity`,`depth`,`wait_time`,`info`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, FirstScreen entity) {
                statement.bindLong(1, entity.id);
                statement.bindLong(2, entity.appId);
                if (entity.appName == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.appName);
                }
                statement.bindLong(4, entity.status);
                statement.bindLong(5, entity.type);
                if (entity.ver == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, entity.ver);
                }
                if (entity.entryPath == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.entryPath);
                }
                if (entity.exitPath == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, entity.exitPath);
                }
                statement.bindLong(9, entity.time);
                if (entity.activity == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, entity.activity);
                }
                statement.bindLong(11, entity.depth);
                statement.bindLong(12, entity.waitTime);
                if (entity.info == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, entity.info);
                }
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            protected String createQuery() {
                return "DELETE FROM first_screen";
            }
        };
    }

    @Override
    public void insert(FirstScreen item) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfFirstScreen.insert(item);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        try {
            __db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}

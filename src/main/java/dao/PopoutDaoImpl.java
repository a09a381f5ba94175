package dao;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.velsatro.db.model.Popout;

import java.util.Collections;
import java.util.List;

/**
 * PopoutDao as Room's compiler writes it (the build runs no annotation processor); RpaDatabase_Impl
 * creates it.
 */
public final class PopoutDaoImpl implements PopoutDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<Popout> __insertionAdapterOfPopout;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public PopoutDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfPopout = new EntityInsertionAdapter<Popout>(__db) {
            @Override
            protected String createQuery() {
                return "INSERT OR REPLACE INTO `popout` (`id`,`app_id`,`package_name`,`status`,`type`,`ver`,`entrypath`,`exitpath`,`time`) VALUES (?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, Popout entity) {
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
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            protected String createQuery() {
                return "DELETE FROM popout";
            }
        };
    }

    @Override
    public void insert(Popout item) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfPopout.insert(item);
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

/*
 * Persists service variate values in the per-user database rather than the main one used by the
 * other DAOs here. A value is identified by four fields: name, variate type, service type and
 * service id. find, save, delete and exists all filter on that same combination. save replaces a
 * value by deleting any row with that key and then inserting the new one.
 */
package app.db.dao;

import exception.DbException;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velsatro.db.model.ServiceVariateStore;
import com.velsatro.db.model.BaseModel;

import app.db.AppDatabaseHelper;

import java.util.List;
import java.util.stream.Collectors;


/*
    SQLite database operations of the ServiceVariateStore table
*/
public class ServiceVariateDao extends BaseDao<ServiceVariateStore> {

    public final String tag = "ProcessVariateDao";

    public Context context;
    public final String tableName;

    public List<BaseModel.ColumnInfo> columns;
    public List<String> columnNames;

    public ServiceVariateDao(Context context) {
        this.context = context.getApplicationContext();
        tableName = BaseModel.getTableName(ServiceVariateStore.class);
        columns = BaseModel.getColumns(ServiceVariateStore.class);
        columnNames = columns.stream().map(c -> c.name)
                .collect(Collectors.toList());
    }

    @Override
    public AppDatabaseHelper getDatabaseHelper() {
        // getUserInstance selects the user database, so rows here are kept apart from the main
        // database tables.
        return AppDatabaseHelper.getUserInstance(context);
    }

    @Override
    public List<BaseModel.ColumnInfo> getColumns() {
        return columns;
    }

    @Override
    public String getTableName() {
        return tableName;
    }


    public ServiceVariateStore find(String name, int variateType, int serviceType, String serviceId) {

        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();

        // The integer keys are bound as strings, so variateType 3 becomes "3". Any error returns
        // null, and when several rows match only the first is returned.
        try(Cursor cursor = db.query(getTableName(), columns.stream().map(c -> c.name)
                        .toArray(String[]::new),
                "name=? and variate_type=? and service_type=? and service_id=?",
                new String[]{name, variateType + "", serviceType + "", serviceId + ""},
                null,
                null,
                null)) {

            List<ServiceVariateStore> array = readAll(ServiceVariateStore.class, cursor);
            if (array.size() > 0) {
                return array.get(0);
            }
        } catch (Exception ignored) {

        }
        return null;
    }

    public void save(ServiceVariateStore store) throws DbException {

        // Deleting first means that after the insert, the four-part key refers to the single new
        // row.
        delete(store.name, store.variate_type,
                store.service_type, store.service_id);

        // 修改之后写入
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        // createInsertSql is used only for its ContentValues, and the row id returned by insert is
        // not kept.
        ContentValues contentValues = store.createInsertSql().contentValues;
        db.insert(getTableName(), null, contentValues);
    }

    public void delete(String name, int variateType, int serviceType, String serviceId) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();

        db.delete(getTableName(),
                "name=? and variate_type=? and service_type=? and service_id=?",
                new String[]{name, variateType+"", serviceType+"", serviceId+""});
    }

    public boolean exists(String name, int variateType, int serviceType, String serviceId) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();

        try(Cursor cursor = db.query(getTableName(),
                new String[]{"name", "variate_type"},
                "name=? and variate_type=? and service_type=? and service_id=?",
                new String[]{name, variateType+"", serviceType+"", serviceId+""},
                null,
                null,
                null)) {

            // Only two columns are fetched because just the row count matters. Any error gives
            // false.
            if(cursor != null && cursor.getCount() > 0) {
                return true;
            }
        } catch (Exception ignored) {
        }

        return false;
    }


}

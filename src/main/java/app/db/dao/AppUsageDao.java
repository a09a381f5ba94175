/*
 * Stores and aggregates usage records in the table mapped from AppUsage, in the database reached
 * through the base helper. insertUsage writes one record. deleteOldRecords drops records whose
 * leaveTime is more than a week old, at most once per day across all instances, gated by the
 * static lastCleanupTime. The three query methods group records and turn each group into a Bundle
 * keyed by package or service id. Database exceptions are swallowed, so callers get -1 from
 * inserts and empty or partly filled maps from queries instead of errors.
 */
package app.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import app.db.AppDatabaseHelper;

import com.velsatro.db.model.AppUsage;
import com.velsatro.db.model.BaseModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

//统计应用使用次数。
public class AppUsageDao extends BaseDao<AppUsage> {
    /**
     * Wall-clock millis of the last prune. It is static, so every AppUsageDao in the process
     * shares it; 0 means no prune has run yet, so the next call always deletes.
     */
    public static long lastCleanupTime = 0;

    /**
     * Resolves the table name and column metadata once from the AppUsage model; columnNames keeps
     * the same order as columns.
     */
    public AppUsageDao(Context context) {
        this.context = context;
        tableName = BaseModel.getTableName(AppUsage.class);
        columns = BaseModel.getColumns(AppUsage.class);
        columnNames = columns.stream().map(c -> c.name)
                .collect(Collectors.toList());
    }

    public Context context;
    public final String tableName;
    public List<BaseModel.ColumnInfo> columns;
    public List<String> columnNames;

    @Override
    public AppDatabaseHelper getDatabaseHelper() {
        return AppDatabaseHelper.getBaseInstance(context);
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public List<BaseModel.ColumnInfo> getColumns() {
        return columns;
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails; any
     * thrown exception, including one from createInsertSql, also becomes -1.
     */
    public long insertUsage(AppUsage appUsage) {
        try {
            SQLiteDatabase database = getDatabaseHelper().getWritableDatabase();
            BaseModel.SqlStatement sqlStatement = appUsage.createInsertSql();
            return database.insert(getTableName(), null, sqlStatement.contentValues);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Deletes rows whose leaveTime is older than now minus 604,800,000 ms. The 24-hour gate makes
     * repeated calls cheap: a call at T prunes, a call at T+3 h does nothing, and a call at T+24 h
     * prunes again.
     */
    public void deleteOldRecords() {
        Date currentDate = new Date();
        long weekAgo = currentDate.getTime()-7*24*60*60*1000; // 获取一周前的时间戳（以毫秒为单位）
        ArrayList<Long> idList = new ArrayList<>();
        try {
            if(lastCleanupTime==0 || currentDate.getTime() - lastCleanupTime >= 24*60*60*1000){
                getDatabaseHelper().getWritableDatabase().execSQL("delete from "+getTableName()
                        +" where leaveTime < "+weekAgo);
                // Set only after execSQL returns, so a failed delete is tried again on the next
                // call.
                lastCleanupTime = currentDate.getTime();
            }
        } catch (Exception e) {
        }
    }

    public Map<String, Bundle> queryPackageUsageStats() {
        // Produces one row per serviceId, aliased packageName, over rows of type 0 or 1. sumTime
        // adds up stayTime, userCount counts type-0 rows, clickCount counts type-1 rows, and
        // recentUseTime is the latest leaveTime. Example: rows (type 0, stay 10), (type 1, stay 5)
        // and (type 0, stay 20) for one package give sumTime 35, userCount 2 and clickCount 1.
        String queryPackageUsage= "select SUM(stayTime) as sumTime, serviceId as packageName, sum(case when type=0 then 1 end) as userCount, sum(case when type=1 then 1 end) as clickCount " +
                ", max(leaveTime) as recentUseTime from "+getTableName()+" where (type = 0 or type = 1) group by packageName";
        Map<String, Bundle> packageUsageStats = new HashMap<>();
        try {
            SQLiteDatabase database = getDatabaseHelper().getReadableDatabase();
            Cursor cursor = database.rawQuery(queryPackageUsage, null);
            try {
                while (cursor.moveToNext()) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("userCount", cursor.getLong(cursor.getColumnIndexOrThrow("userCount")));
                    bundle.putLong("clickCount", cursor.getLong(cursor.getColumnIndexOrThrow("clickCount")));
                    bundle.putLong("sumTime", cursor.getLong(cursor.getColumnIndexOrThrow("sumTime")));
                    bundle.putString("packageName", cursor.getString(cursor.getColumnIndexOrThrow("packageName")));
                    bundle.putLong("recentUseTime", cursor.getLong(cursor.getColumnIndexOrThrow("recentUseTime")));
                    packageUsageStats.put(bundle.getString("packageName"), bundle);
                }
            } finally {
                // The cursor is closed even when getColumnIndexOrThrow fails; the outer catch then
                // returns the bundles read so far.
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
        }
        return packageUsageStats;
    }

    /**
     * Runs the same aggregation as queryPackageUsageStats, limited to records whose
     * enterTimePhase..leaveTimePhase span covers the slot of timestamp. A span with leaveTimePhase
     * < enterTimePhase is treated as wrapping around: with enter 46 and leave 2, slot 47 or slot 1
     * matches, but slot 10 does not.
     */
    public Map<String, Bundle> queryPackageUsageAt(long timestamp) {
        String queryPackageUsage= "select SUM(stayTime) as sumTime, serviceId as packageName, sum(case when type=0 then 1 end) as userCount, sum(case when type=1 then 1 end) as clickCount " +
                ", max(leaveTime) as recentUseTime from "+getTableName()+" where " +
                "((type=0 or type=1) and ( " +
                "(enterTimePhase <= ? and ? <= leaveTimePhase) "+
                "or " +
                "((leaveTimePhase < enterTimePhase) and ((? >= enterTimePhase) or (? <= leaveTimePhase)) )" +
                ") ) " +
                "group by packageName";
        Map<String, Bundle> packageUsageStats = new HashMap<>();
        try {
            SQLiteDatabase database = getDatabaseHelper().getReadableDatabase();
            // All four ? placeholders are bound to this same slot value.
            int now = AppUsage.getHalfHourSlot(timestamp);
            String[] whereArgs = {String.valueOf(now), String.valueOf(now), String.valueOf(now), String.valueOf(now)};
            Cursor cursor = database.rawQuery(queryPackageUsage, whereArgs);
            try {
                while (cursor.moveToNext()) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("userCount", cursor.getLong(cursor.getColumnIndexOrThrow("userCount")));
                    bundle.putLong("clickCount", cursor.getLong(cursor.getColumnIndexOrThrow("clickCount")));
                    bundle.putLong("sumTime", cursor.getLong(cursor.getColumnIndexOrThrow("sumTime")));
                    bundle.putString("packageName", cursor.getString(cursor.getColumnIndexOrThrow("packageName")));
                    bundle.putLong("recentUseTime", cursor.getLong(cursor.getColumnIndexOrThrow("recentUseTime")));
                    packageUsageStats.put(bundle.getString("packageName"), bundle);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
        }
        return packageUsageStats;
    }

    /**
     * Counts type-2 records per serviceId and keeps the latest leaveTime as recentUseTime, with
     * one Bundle per distinct id. An error yields an empty or partly filled map.
     */
    public Map<String, Bundle> queryServiceUsageStats() {
        String queryPackageUsage= "select serviceId, count(*) as count " +
                ", max(leaveTime) as recentUseTime from "+getTableName()+" where (type = 2) group by serviceId";
        Map<String, Bundle> serviceUsageStats = new HashMap<>();
        try {
            SQLiteDatabase database = getDatabaseHelper().getReadableDatabase();
            Cursor cursor = database.rawQuery(queryPackageUsage, null);
            try {
                while (cursor.moveToNext()) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("count", cursor.getLong(cursor.getColumnIndexOrThrow("count")));
                    bundle.putString("serviceId", cursor.getString(cursor.getColumnIndexOrThrow("serviceId")));
                    bundle.putLong("recentUseTime", cursor.getLong(cursor.getColumnIndexOrThrow("recentUseTime")));
                    serviceUsageStats.put(bundle.getString("serviceId"), bundle);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
        }
        return serviceUsageStats;
    }
}

/*
 * Reads market process records from the user database by process_id. Several stored versions of
 * one process can exist, and the readers pick the one with the highest file_version, breaking ties
 * by msg_version. Row queries leave out the icon column, and icon is read on its own through
 * getIcon. Every reader catches exceptions and returns null.
 */
package app.db.dao;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.AppDatabaseHelper;
import com.velsatro.db.model.BaseModel;
import com.velsatro.db.model.MarketProcess;

import java.util.List;
import java.util.stream.Collectors;

public class MarketProcessDao extends BaseDao<MarketProcess> {
    public final String tableName;
    public Context context;

    public List<BaseModel.ColumnInfo> columns;
    public List<String> columnNames;

    public final String tag = "MarketProcessDao";

    public MarketProcessDao(Context context) {
        this.context = context.getApplicationContext();
        tableName = BaseModel.getTableName(MarketProcess.class);
        this.columns = BaseModel.getColumns(MarketProcess.class);
        columnNames = columns.stream().map(colInfo -> colInfo.name).collect(Collectors.toList());
    }


    /**
     * 根据 process_id 查找计算流程
     */
    public MarketProcess findByProcessId(long processId) {
        // Returns the newest version of this process, or null when there is no match or the read
        // fails.
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        // icon is left out of the projection, so the returned model's icon field is not filled
        // from the row.
        String[] columns = getColumns().stream()
                .filter(colInfo -> !colInfo.name.equals("icon"))
                .map(colInfo -> colInfo.name).toArray(String[]::new);
        try (Cursor cursor = db.query(getTableName(), columns,
                "process_id=?", new String[]{processId + ""}, null, null, null)){
            List<MarketProcess> marketProcesses = readAll(MarketProcess.class, cursor);
            if (marketProcesses.size() == 0)
                return null;
            // Sorts descending by file_version, then by msg_version. For example, versions (2,1),
            // (2,3) and (1,9) put (2,3) first.
            marketProcesses.sort((m1, m2) -> {
                if (m1.file_version != m2.file_version) {
                    return m2.file_version - m1.file_version;
                } else {
                    return m2.msg_version - m1.msg_version;
                }
            });
            return marketProcesses.get(0);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 获取 process_id 的计算流程数据
     */
    public String findVariateData(long processId) {
        // Uses the same version order as findByProcessId, but in SQL through ORDER BY.
        // shortcut_data and icon are also dropped, since only the variate data is needed.
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        String[] columns = getColumns().stream()
                .filter(colInfo -> !colInfo.name.equals("shortcut_data") && !colInfo.name.equals("icon"))
                .map(colInfo -> colInfo.name).toArray(String[]::new);
        try (Cursor cursor = db.query(getTableName(), columns, "process_id=?", new String[]{processId + ""}, null, null, "file_version DESC, msg_version DESC")){
            List<MarketProcess> marketProcesses = readAll(MarketProcess.class, cursor);
            // When there is no row, get(0) throws. The catch below turns that into a null return.
            return marketProcesses.get(0).getVariateData();
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Returns the icon of the first matching row, or null when no row matches or the read fails.
     */
    public String getIcon(long processId) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        try (Cursor cursor = db.query(getTableName(), new String[]{"icon"}, "process_id=?", new String[]{processId + ""}, null, null, null)){
            while (cursor.moveToNext()) {
                // The lint check for getColumnIndex returning -1 is suppressed because icon is the
                // only column in the projection.
                @SuppressLint("Range") String icon = cursor.getString(cursor.getColumnIndex("icon"));
                return icon;
            }
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public List<BaseModel.ColumnInfo> getColumns() {
        return this.columns;
    }

    @Override
    public AppDatabaseHelper getDatabaseHelper() {
        return AppDatabaseHelper.getUserInstance(context);
    }

    @Override
    public String getTableName() {
        return tableName;
    }

}

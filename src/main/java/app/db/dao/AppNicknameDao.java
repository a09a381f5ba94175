/*
 * Supplies the generic BaseDao logic with what it needs for the AppNickName table. The table name
 * and column list are read once from the model class in the constructor. The main database helper
 * is fetched from the stored context on each call.
 */
package app.db.dao;

import android.content.Context;

import app.db.AppDatabaseHelper;
import com.velsatro.db.model.AppNickName;
import com.velsatro.db.model.BaseModel;

import java.util.List;
import java.util.stream.Collectors;

public class AppNicknameDao extends BaseDao<AppNickName> {
    public final String tableName;
    public Context context;

    public List<BaseModel.ColumnInfo> columns;
    public List<String> columnNames;

    public AppNicknameDao(Context context) {
        this.context = context;
        tableName = BaseModel.getTableName(AppNickName.class);
        this.columns = BaseModel.getColumns(AppNickName.class);
        // Built in the same order as columns, so an index in one list refers to the same column in
        // the other.
        columnNames = columns.stream().map(colInfo -> colInfo.name).collect(Collectors.toList());
    }

    @Override
    public List<BaseModel.ColumnInfo> getColumns() {
        return this.columns;
    }

    @Override
    public AppDatabaseHelper getDatabaseHelper() {
        return AppDatabaseHelper.getMainInstance(context);
    }

    @Override
    public String getTableName() {
        return tableName;
    }
}

package app.db.dao;

import android.content.Context;

import app.db.AppDatabaseHelper;

import com.velsatro.db.model.BaseModel;
import com.velsatro.db.model.ShortcutHome;

import java.util.List;
import java.util.stream.Collectors;

/**
 * DAO for the shortcut home table; adds no queries of its own beyond the table name, columns and
 * shared database helper.
 */
public class ShortcutHomeDao extends BaseDao<ShortcutHome> {
    public Context context;
    public final String tableName;
    public List<BaseModel.ColumnInfo> columns;
    public List<String> columnNames;

    /**
     * Table name and column list are read once from the model class.
     */
    public ShortcutHomeDao(Context context) {
        this.context = context;
        this.tableName = BaseModel.getTableName(ShortcutHome.class);
        this.columns = BaseModel.getColumns(ShortcutHome.class);
        this.columnNames = columns.stream().map(c -> c.name).collect(Collectors.toList());
    }

    @Override
    public AppDatabaseHelper getDatabaseHelper() {
        return AppDatabaseHelper.getMainInstance(context);
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public List<BaseModel.ColumnInfo> getColumns() {
        return columns;
    }
}

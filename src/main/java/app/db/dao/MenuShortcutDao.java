/*
 * Binds the MenuShortcutAlias model to its table in the main database, giving BaseDao the table
 * name, column list and database helper it asks for; it adds no queries of its own.
 */
package app.db.dao;

import android.content.Context;

import app.db.AppDatabaseHelper;

import com.velsatro.db.model.BaseModel;
import com.velsatro.db.model.MenuShortcutAlias;

import java.util.List;
import java.util.stream.Collectors;

public class MenuShortcutDao extends BaseDao<MenuShortcutAlias> {
    public final String tableName;
    public Context context;
    public final String tag;
    public List<BaseModel.ColumnInfo> columns;
    public List<String> columnNames;

    /**
     * Keeps the application context and computes the table name and columns from the model class
     * once, at construction.
     */
    public MenuShortcutDao(Context context) {
        this.tag = "MenuShortcutDao";
        this.context = context.getApplicationContext();
        this.tableName = BaseModel.getTableName(MenuShortcutAlias.class);
        this.columns = BaseModel.getColumns(MenuShortcutAlias.class);
        this.columnNames = columns.stream().map(c -> c.name).collect(Collectors.toList());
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
        return this.tableName;
    }
}

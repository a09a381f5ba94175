package app.core.db.dao;

import android.content.Context;

import app.db.AppDatabaseHelper;
import app.db.dao.BaseDao;

import com.velsatro.db.model.BaseModel;
import com.velsatro.db.model.DefaultShortcut;

import java.util.List;

/**
 * DAO for DefaultShortcut rows of the main database, with the generic BaseDao operations only.
 */
public class DefaultShortcutDao extends BaseDao<DefaultShortcut> {
    public final Context context;
    public final List<BaseModel.ColumnInfo> columns = BaseModel.getColumns(DefaultShortcut.class);

    public DefaultShortcutDao(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public String getTableName() {
        return BaseModel.getTableName(DefaultShortcut.class);
    }

    @Override
    public List<BaseModel.ColumnInfo> getColumns() {
        return columns;
    }

    @Override
    public AppDatabaseHelper getDatabaseHelper() {
        return AppDatabaseHelper.getMainInstance(context);
    }
}

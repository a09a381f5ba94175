/*
 * Handles the MyselfPic table in the main database, whose rows carry pic and icon columns
 * alongside their other fields. findAllLite lists rows without those two columns. getPicById,
 * getIconById and hasIconById then fetch or test them one id at a time. Insert and update take
 * their values from createInsertSql and return -1 when an exception is thrown. Most reads turn
 * exceptions into null or false.
 */
package app.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velsatro.db.model.MyselfPic;
import com.velsatro.db.model.BaseModel;

import app.db.AppDatabaseHelper;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/*
    SQLite database operations of the MyselfPic table
 */
public class MyselfPicDao extends BaseDao<MyselfPic> {
    public Context context;
    public final String tableName;

    public List<BaseModel.ColumnInfo> columns;
    public List<String> columnNames;

    public MyselfPicDao(Context context) {
        this.context = context.getApplicationContext();
        tableName = BaseModel.getTableName(MyselfPic.class);
        columns = BaseModel.getColumns(MyselfPic.class);
        columnNames = columns.stream().map(c -> c.name)
                .collect(Collectors.toList());
    }

    @Override
    public AppDatabaseHelper getDatabaseHelper() {
        return AppDatabaseHelper.getMainInstance(context);
    }

    @Override
    public List<BaseModel.ColumnInfo> getColumns() {
        return columns;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    public MyselfPic findLatestById(int id) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();

        String sql = String.format("select * from %s WHERE %s=? order by %s desc",
                getTableName(), "id", "id");
        // readLimited keeps only the first row. No match gives null.
        List<MyselfPic> array = readLimited(MyselfPic.class,
                db.rawQuery(sql, new String[]{id + ""}), 1);
        if(array.size() > 0) {
            return array.get(0);
        }

        return null;
    }

    public List<MyselfPic> findAll() {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();

        String sql = String.format("select * from %s",
                getTableName());
        List<MyselfPic> array = readAll(MyselfPic.class, db.rawQuery(sql, null));
        // An empty table returns null rather than an empty list, after printing a console message.
        if(array.size() > 0) {
            return array;
        }
        System.out.println("空的");
        return null;
    }

    public long insert(MyselfPic pic) {

        try {
            SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
            BaseModel.SqlStatement statement = pic.createInsertSql();

            // Returns the new row id, or -1 if the insert fails or throws.
            return db.insert(getTableName(), null, statement.contentValues);
        } catch (Exception e) {

        }
        return -1;
    }

    public long updateById(MyselfPic pic, int id) {
        try {
            SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
            BaseModel.SqlStatement statement = pic.createInsertSql();

            // Returns the count of updated rows: 0 when no row has that id, or -1 if an exception
            // is thrown.
            return db.update(getTableName(), statement.contentValues, "id='" + id + "'", null);
        } catch (Exception e) {

        }
        return -1;
    }

    public boolean hasIconById(long id) {
        // A null icon fails both tests, so a row matches whenever its icon is not null.
        String where = "id=? and (icon not null or trim(icon)!='')";
        String[] whereArgs = new String[]{id + ""};
        List<String> columns = Collections.singletonList("id");
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();

        try (Cursor cursor = db.query(getTableName(), columns.toArray(new String[0]),
                where, whereArgs, null, null, null)) {

            if(cursor != null && cursor.getCount() > 0){
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;

    }

    public String getIconById(long id) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();

        try (Cursor cursor = db.query(getTableName(), new String[]{"icon"},
                        "id=?",
                        new String[]{id+""}, null, null, null)) {

            String icon = null;

            // Returns the icon of the first row. No row, a null value or an error all give null.
            while (cursor.moveToNext()) {
                icon = cursor.getString(cursor.getColumnIndex("icon"));
                return icon;
            }
        } catch (Exception ignored) {
        }

        return null;
    }

    private static boolean isNotPicOrIcon(BaseModel.ColumnInfo columnInfo) {
        return ! (columnInfo.name.equals("pic")
                || columnInfo.name.equals("icon"));
    }

    public List<MyselfPic> findAllLite(){
        try {
            SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
            // The projection is the cached column info minus pic and icon, so those fields of the
            // returned objects are not read from the rows. Any error returns null.
            return readAll(MyselfPic.class, db.query(getTableName(),
                    columns.stream()
                            .filter(MyselfPicDao::isNotPicOrIcon)
                            .map(c -> c.name)
                            .toArray(String[]::new),
                    null,
                    null,
                    null, null, null));
        }catch (Exception ignored){

        }
        return null;
    }


    public String getPicById(long id) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();

        try (Cursor cursor = db.query(getTableName(), new String[]{"pic"},
                        "id=?",
                        new String[]{id+""}, null, null, null)) {

            String pic = null;

            // Works the same way as getIconById: it returns the first row's pic, or null.
            while (cursor.moveToNext()) {
                pic = cursor.getString(cursor.getColumnIndex("pic"));
                return pic;
            }
        } catch (Exception ignored) {
        }

        return null;
    }
}

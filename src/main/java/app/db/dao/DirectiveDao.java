/*
 * Keeps user directives in the user database as owner rows in the UserDirective table, each with
 * child Directive rows linked by user_directive_key. Every write that touches an owner also
 * deletes that key's children and reinserts the current list in one transaction, so an owner and
 * its children change together. Results use negative codes: -2 for an empty directive list, -3 for
 * an exception, and a negative id passed through from a failed insert or replace. In each of these
 * cases the transaction ends without being marked successful and is rolled back. Reads return all
 * directives by weight, or the newest owner row for a key.
 */
package app.db.dao;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.db.AppDatabaseHelper;

import com.velsatro.db.model.BaseModel;
import com.velsatro.db.model.Directive;
import com.velsatro.db.model.UserDirective;

import java.util.List;
import java.util.stream.Collectors;

public class DirectiveDao extends BaseDao<Directive> {

    public Context context;
    public final String tableName;
    public List<BaseModel.ColumnInfo> columns;
    public List<String> columnNames;
    
    /**
     * Table for the owner rows; tableName above holds the child Directive rows.
     */
    public final String userDirectiveTable;
    public List<BaseModel.ColumnInfo> userDirectiveColumns;

    public DirectiveDao(Context context) {
        this.context = context;
        tableName = BaseModel.getTableName(Directive.class);
        columns = BaseModel.getColumns(Directive.class);
        columnNames = columns.stream().map(column -> column.name).collect(Collectors.toList());
        
        userDirectiveTable = BaseModel.getTableName(UserDirective.class);
        userDirectiveColumns = BaseModel.getColumns(UserDirective.class);
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public List<BaseModel.ColumnInfo> getColumns() {
        return columns;
    }

    @Override
    public AppDatabaseHelper getDatabaseHelper() {
        // Directives are kept in the per-user database, not the main one.
        return AppDatabaseHelper.getUserInstance(context);
    }
    
    public List<Directive> getDirectives() {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        // Children of all owners come back together, highest weight first, which is the order that
        // mergeAndSaveUserDirectives sets up.
        Cursor cursor = db.query(getTableName(),
                columns.stream().map(column -> column.name).toArray(String[]::new),
                null, null,
                null, null, "weight desc");
        return readAll(Directive.class, cursor);
    }

    @SuppressLint("Range")
    public UserDirective getUserDirective(String key) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        // Try-with-resources closes the cursor on every path, and create_time desc makes the first
        // row the newest owner for this key.
        try(Cursor cursor = db.query(getUserDirectiveTable(),
                userDirectiveColumns.stream().map(column -> column.name).toArray(String[]::new),
                "key=?", new String[]{key},
                null, null, "create_time desc")) {
            // Only the first row is used because the loop returns on it; an empty cursor falls
            // through to null.
            while(cursor.moveToNext()) {
                UserDirective userDirective = new UserDirective();
                // The key is copied from the argument, not read. Only the owner columns below are
                // filled, and no child directives are read.
                userDirective.key = key;
                userDirective.service_id = cursor.getString(cursor.getColumnIndex("service_id"));
                userDirective.service_type = cursor.getInt(cursor.getColumnIndex("service_type"));
                userDirective.service_name = cursor.getString(cursor.getColumnIndex("service_name"));
                userDirective.update_time = cursor.getLong(cursor.getColumnIndex("update_time"));
                userDirective.create_time = cursor.getLong(cursor.getColumnIndex("create_time"));
                int is_syncIndex = cursor.getColumnIndex("is_sync");
                // is_sync may be stored as text or as an integer. Text is parsed with
                // Boolean.parseBoolean, and a number counts as true only when it equals 1.
                if(cursor.getType(is_syncIndex) == Cursor.FIELD_TYPE_STRING) {
                    userDirective.is_sync = Boolean.parseBoolean(cursor.getString(is_syncIndex));
                } else {
                    userDirective.is_sync = cursor.getInt(is_syncIndex) == 1;
                }
                return userDirective;
            }
            return null;
        } catch (Exception ignored) {

        }
        // Any exception also ends in null, for example a missing column whose index of -1 makes
        // the getter throw.
        return null;
    }

    @SuppressLint("Range")
    public long countUserDirectives() {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        // The alias count lets getColumnIndex find the single result column.
        try(Cursor cursor = db.rawQuery("select count(*) as count from " + getUserDirectiveTable(), null)) {
            while(cursor.moveToNext()) {
                // count(*) yields one row, so this returns on the first pass; the two 0 results
                // cover a cursor with no row and an exception.
                return cursor.getLong(cursor.getColumnIndex("count"));
            }
            return 0;
        } catch (Exception ignored) {

        }
        return 0;
    }
    
    public String getUserDirectiveTable() {
        return userDirectiveTable;
    }

    /**
     * 合并并保存两个用户指令
     * @param newDirective 新指令
     * @param oldDirective 老指令
     * @return 合并保存后的自增主键
     */
    public long mergeAndSaveUserDirectives(UserDirective newDirective, UserDirective oldDirective) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        db.beginTransaction();
        try {
            // nothing to save without directives
            if(newDirective.getDirectiveList().size() == 0) {
                // A null list on newDirective throws before this check and is reported as -3 by
                // the catch.
                return -2;
            }
            // append lower priority directive
            if(oldDirective.getDirectiveList() != null && oldDirective.getDirectiveList().size() > 0) {
                // The caller's list on newDirective is changed in place: the old directives are
                // appended after the new ones.
                newDirective.getDirectiveList().addAll(oldDirective.getDirectiveList());
                for(int i=0; i<newDirective.getDirectiveList().size(); i++) {
                    Directive directive = newDirective.getDirectiveList().get(i);
                    // Weights count down from the combined size. With 2 new and 3 old directives
                    // the weights are 5, 4, 3, 2, 1, so the new ones sort first under weight desc.
                    // When the old list is empty, weights are left as given.
                    directive.weight = newDirective.getDirectiveList().size() - i;
                }
            }
            BaseModel.SqlStatement ss = newDirective.createInsertSql();
            // replace writes the owner row for newDirective.key, overwriting a row that conflicts
            // on a unique constraint; its row id is what a successful call returns.
            long insertId = db.replace(getUserDirectiveTable(), null, ss.contentValues);
            if(insertId < 0) {
                return insertId;
            }
            // Children of both keys are removed and the old owner row is deleted, so only the new
            // key remains. If both keys are equal, the owner row just written is kept.
            db.delete(getTableName(), "user_directive_key=?", new String[]{newDirective.key});
            db.delete(getTableName(), "user_directive_key=?", new String[]{oldDirective.key});
            if(!TextUtils.equals(newDirective.key, oldDirective.key)) {
                db.delete(getUserDirectiveTable(), "key=?", new String[]{oldDirective.key});
            }
            for (Directive directive : newDirective.getDirectiveList()) {
                // Each child is stamped with the new key before insertion, which also changes the
                // caller's Directive objects.
                directive.user_directive_key = newDirective.key;
                ss = directive.createInsertSql();
                long directiveId = db.insert(getTableName(), null, ss.contentValues);
                if(directiveId < 0) {
                    return directiveId;
                }
            }
            db.setTransactionSuccessful();
            return insertId;
        } catch (Exception e) {
            return -3;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 保存多个用户指令
     * @param insertDirectives 所有待插入的指令（不包含key已存在的）
     * @param updateDirectives 所有待更新的指令（key已存在的）
     * @return 成功返回1，插入失败返回负数
     */
    public long saveAllUserDirectives(List<UserDirective> insertDirectives, List<UserDirective> updateDirectives) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        db.beginTransaction();
        try {
            // Holds the result of the last child insert in the update pass, used only to detect a
            // failed insert.
            long updateResult = -1;
            if(insertDirectives != null) {
                for(UserDirective userDirective: insertDirectives) {
                    // Entries without a key are skipped rather than failing the batch.
                    if(TextUtils.isEmpty(userDirective.key)) {
                        continue;
                    }
                    BaseModel.SqlStatement ss = userDirective.createInsertSql();
                    // This is a plain insert, so an existing key fails here if a uniqueness
                    // constraint rejects it, and the whole batch, updates included, is rolled
                    // back.
                    long insertId = db.insert(getUserDirectiveTable(), null, ss.contentValues);
                    if(insertId < 0) {
                        return insertId;
                    }
                    // Stale children for this key are removed before the current list is inserted.
                    // Unlike insertUserDirective, an empty list is allowed and leaves the owner
                    // with no children.
                    db.delete(getTableName(), "user_directive_key=?", new String[]{userDirective.key});
                    for (Directive directive : userDirective.getDirectiveList()) {
                        directive.user_directive_key = userDirective.key;
                        ss = directive.createInsertSql();
                        insertId = db.insert(getTableName(), null, ss.contentValues);
                        if(insertId < 0) {
                            return insertId;
                        }
                    }
                }
            }
            if(updateDirectives != null) {
                for(UserDirective userDirective: updateDirectives) {
                    // Updates the owner columns from createContentValues; the number of rows
                    // changed is not checked.
                    db.update(getUserDirectiveTable(), userDirective.createContentValues(),"key=?",
                            new String[]{userDirective.key});
                    db.delete(getTableName(), "user_directive_key=?", new String[]{userDirective.key});
                    for (Directive directive : userDirective.getDirectiveList()) {
                        directive.user_directive_key = userDirective.key;
                        BaseModel.SqlStatement ss = directive.createInsertSql();
                        updateResult = db.insert(getTableName(), null, ss.contentValues);
                        if(updateResult < 0) {
                            return updateResult;
                        }
                    }
                }
            }
            db.setTransactionSuccessful();
            // Success returns 1 regardless of how many rows were written.
            return 1;
        } catch (Exception e) {
            return -3;
        } finally {
            db.endTransaction();
        }
    }

    public long insertUserDirective(UserDirective userDirective) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        db.beginTransaction();
        try {
            // nothing to save without directives
            if(userDirective.getDirectiveList().size() == 0) {
                return -2;
            }
            BaseModel.SqlStatement ss = userDirective.createInsertSql();
            // This is a plain insert, so an existing key yields a negative id when a uniqueness
            // constraint rejects it; on success the owner's row id is returned.
            long insertId = db.insert(getUserDirectiveTable(), null, ss.contentValues);
            if(insertId < 0) {
                return insertId;
            }
            // Clears any children left for this key before the current ones are inserted.
            db.delete(getTableName(), "user_directive_key=?", new String[]{userDirective.key});
            for (Directive directive : userDirective.getDirectiveList()) {
                directive.user_directive_key = userDirective.key;
                ss = directive.createInsertSql();
                long directiveId = db.insert(getTableName(), null, ss.contentValues);
                if(directiveId < 0) {
                    return directiveId;
                }
            }
            db.setTransactionSuccessful();
            return insertId;
        } catch (Exception e) {
            return -3;
        } finally {
            db.endTransaction();
        }
    }

    public long updateUserDirective(UserDirective userDirective) {
        // Checked before the transaction starts, so -2 leaves the database untouched; a null list
        // throws here instead of returning -3.
        if(userDirective.getDirectiveList().size() == 0) {
            return -2;
        }
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        db.beginTransaction();
        try {
            long updateResult = 0;
            // The result sums the owner rows updated and the old child rows deleted. For example,
            // one owner with 3 previous children gives 4, and the new child inserts are not
            // counted.
            updateResult += db.update(getUserDirectiveTable(), userDirective.createContentValues(),"key=?",
                    new String[]{userDirective.key});
            updateResult += db.delete(getTableName(), "user_directive_key=?", new String[]{userDirective.key});
            for (Directive directive : userDirective.getDirectiveList()) {
                directive.user_directive_key = userDirective.key;
                BaseModel.SqlStatement ss = directive.createInsertSql();
                long insertId = db.insert(getTableName(), null, ss.contentValues);
                if(insertId < 0) {
                    return insertId;
                }
            }
            db.setTransactionSuccessful();
            return updateResult;
        } catch (Exception e) {
            return -3;
        } finally {
            db.endTransaction();
        }
    }

    public long deleteUserDirective(String key) {
        long affected = 0;
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        db.beginTransaction();
        try {
            affected += db.delete(getUserDirectiveTable(), "key=?",
                    new String[]{key});
            // Returns owner rows plus child rows removed, for example 1 + 2 = 3, or 0 when the key
            // is unknown; on -3 both deletes are rolled back.
            affected += db.delete(getTableName(), "user_directive_key=?", new String[]{key});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            return -3;
        } finally {
            db.endTransaction();
        }
        return affected;
    }

    public long setSynced(String key, boolean sync) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        // Stored as 1 or 0, which getUserDirective reads back through its integer branch; returns
        // the rows updated.
        values.put("is_sync", sync);
        return db.update(getUserDirectiveTable(), values,"key=?",
                new String[]{key});
    }
}

/*
 * Maps annotated model classes to SQLite through reflection: getColumnInfo turns each @Column
 * field into a ColumnInfo with a column name and SQL type, and getColumns gathers these for a
 * class. The insert and content-value builders then read an instance's current values through the
 * stored Field objects. Column order is whatever getDeclaredFields returns, and the insert SQL,
 * its params and its ContentValues all share that order.
 */
package com.velsatro.db.model;

import android.content.ContentValues;
import android.text.TextUtils;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public abstract class BaseModel {

    /**
     * Builds a select of every row with no placeholders, so params and contentValues stay null.
     */
    public static SqlStatement createSelectAllSql(Class<?> clazz) {
        SqlStatement sqlStatement = new SqlStatement();
        sqlStatement.sql = "select * from " + getTableName(clazz);
        return sqlStatement;
    }

    public static ColumnInfo getColumnInfo(Field field) {
        Column column = field.getDeclaredAnnotation(Column.class);
        if (column != null) {
            ColumnInfo info = new ColumnInfo();
            info.isAutoincrement = column.isAutoincrement();
            info.isPrimary = column.isPrimaryKey();
            info.reflectField = field;
            info.name = TextUtils.isEmpty(column.name()) ? field.getName() : column.name();
            if (TextUtils.isEmpty(column.type())) {
                // Derive the SQLite column type from the Java field type
                String type = field.getGenericType().toString();
                info.rawType = type;
                // Matching is on the type's string form: int gives "int" and Integer gives "class
                // java.lang.Integer", both INTEGER. String gives "class java.lang.String", which
                // falls to TEXT, as does a generic such as "java.util.List<java.lang.String>".
                switch (type) {
                    case "boolean":
                        // Fall through
                    case "long":
                        // Fall through
                    case "int":
                        // Fall through
                    case "class java.lang.Boolean":
                        // Fall through
                    case "class java.lang.Integer":
                        // Fall through
                    case "class java.lang.Long":
                        info.type = "INTEGER";
                        break;
                    case "double":
                        // Fall through
                    case "float":
                        // Fall through
                    case "class java.lang.Float":
                        // Fall through
                    case "class java.lang.Double":
                        info.type = "REAL";
                        break;
                    default:
                        info.type = "TEXT";
                        break;
                }
            } else {
                info.type = column.type();
            }
            return info;
        }
        return null;
    }

    public static List<ColumnInfo> getColumns(Class<?> clazz) {
        return Arrays.stream(clazz.getDeclaredFields())
                .map(BaseModel::getColumnInfo)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * getField finds only public fields but also searches superclasses; a missing field and an
     * unannotated field both give null.
     */
    public static ColumnInfo getFieldColumnInfo(Class<?> self, String fieldName) {
        try {
            return getColumnInfo(self.getField(fieldName));
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    public static String getTableName(Class<?> clazz) {
        return clazz.getDeclaredAnnotation(Table.class).value();
    }

    public SqlStatement createInsertSql() {
        SqlStatement sqlStatement = new SqlStatement();
        StringBuilder column_names = new StringBuilder();
        StringBuilder values = new StringBuilder();
        List<Object> params = new ArrayList<>();
        ContentValues contentValues = new ContentValues();
        List<ColumnInfo> columns = getColumns(this.getClass());
        String table_name = getTableName(this.getClass());
        // Autoincrement columns are left out so the database assigns them. Every other column adds
        // one ? placeholder and one param, keeping params aligned with the placeholders.
        for (int i = 0; i < columns.size(); i++) {
            ColumnInfo column = columns.get(i);
            if (!column.isAutoincrement) {
                try {
                    // Access checks are not disabled, so a column field must be accessible from
                    // here; an IllegalAccessException silently omits that column.
                    params.add(column.reflectField.get(this));
                    // Stores the toString form, or null for a null field; for example, an int 5 is
                    // put as "5".
                    contentValues.put(column.name,
                            column.reflectField.get(this) == null ? null : column.reflectField.get(this).toString());
                    values.append("?");
                    column_names.append(column.name);
                    if (i != columns.size() - 1) {
                        values.append(",");
                        column_names.append(",");
                    }
                } catch (IllegalAccessException ignored) {}
            }
        }
        sqlStatement.sql = "insert into " + table_name + "(" + column_names + ")" + " values" + "(" + values + ")";
        sqlStatement.params = params.toArray();
        sqlStatement.contentValues = contentValues;
        return sqlStatement;
    }

    /**
     * Includes every column, autoincrement ones too, but omits null fields. Primitives are boxed
     * and so always present; for example, a false boolean is put as "false".
     */
    public ContentValues createContentValues() {
        List<ColumnInfo> columns = getColumns(this.getClass());
        ContentValues contentValues = new ContentValues();
        for (int i = 0; i < columns.size(); i++) {
            ColumnInfo column = columns.get(i);
            try {
                Object object = column.reflectField.get(this);
                if (object != null) {
                    contentValues.put(column.name, object.toString());
                }
            } catch (IllegalAccessException ignore) {}
        }
        return contentValues;
    }

    public static class SqlStatement {
        public String sql;
        public Object[] params;
        public ContentValues contentValues;
    }

    /**
     * defaultValue is set only by the three-argument constructor, and rawType only when the type
     * was derived from the field.
     */
    public static class ColumnInfo {
        public boolean isAutoincrement;
        public boolean isPrimary;
        public Field reflectField;
        public String name;
        public String type;
        public String defaultValue;
        public String rawType;

        public ColumnInfo() {
        }

        public ColumnInfo(String name, String type, String defaultValue) {
            this.name = name;
            this.type = type;
            this.defaultValue = defaultValue;
        }
    }
}

// Part of the ActiveAndroid stand-in: a Model class's table, read from its @Table and @Column annotations.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class TableInfo {

    static final String ID = "Id";

    private static final Map<Class<?>, TableInfo> INFOS = new HashMap<>();

    final String name;
    // The @Column fields of the class and of its superclasses up to Model.
    final List<Field> columns = new ArrayList<>();

    private TableInfo(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        if (table == null) {
            throw new IllegalArgumentException(type.getName() + " has no @Table");
        }
        name = table.name();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    sqlType(field.getType());
                    field.setAccessible(true);
                    columns.add(field);
                }
            }
        }
    }

    static synchronized TableInfo of(Class<?> type) {
        TableInfo info = INFOS.get(type);
        if (info == null) {
            info = new TableInfo(type);
            INFOS.put(type, info);
        }
        return info;
    }

    static boolean isModel(Class<?> type) {
        return Model.class.isAssignableFrom(type);
    }

    /**
     * Only int, boolean, Calendar, Double and model fields get a column here; anything else throws
     * at table read time. ActiveAndroid also maps other primitives such as long and double, boxed
     * types such as Integer and Long, and byte arrays, so a model using them fails here but not
     * with the library.
     */
    private static String sqlType(Class<?> type) {
        if (type == int.class || type == boolean.class || type == Calendar.class || isModel(type)) {
            return "INTEGER";
        } else if (type == Double.class) {
            return "REAL";
        } else if (type == String.class) {
            return "TEXT";
        }
        throw new IllegalArgumentException("Unsupported column type " + type.getName());
    }

    private static String columnName(Field field) {
        return field.getAnnotation(Column.class).name();
    }

    String createSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name)
                .append(" (").append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columns) {
            Class<?> type = field.getType();
            sql.append(", ").append(columnName(field)).append(' ').append(sqlType(type));
            if (isModel(type)) {
                sql.append(" REFERENCES ").append(of(type).name).append('(').append(ID).append(')')
                        .append(" ON DELETE ").append(field.getAnnotation(Column.class).onDelete());
            }
        }
        return sql.append(')').toString();
    }

    ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns) {
                String column = columnName(field);
                Object value = field.get(model);
                if (value == null) {
                    values.putNull(column);
                } else if (value instanceof Integer) {
                    values.put(column, (Integer) value);
                } else if (value instanceof Boolean) {
                    values.put(column, (Boolean) value ? 1 : 0);
                } else if (value instanceof Double) {
                    values.put(column, (Double) value);
                } else if (value instanceof String) {
                    values.put(column, (String) value);
                } else if (value instanceof Calendar) {
                    values.put(column, ((Calendar) value).getTimeInMillis());
                } else {
                    values.put(column, ((Model) value).getId());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    void fill(Model model, Cursor cursor) {
        try {
            for (Field field : columns) {
                int index = cursor.getColumnIndexOrThrow(columnName(field));
                Class<?> type = field.getType();
                boolean isNull = cursor.isNull(index);
                if (type == int.class) {
                    field.setInt(model, cursor.getInt(index));
                } else if (type == boolean.class) {
                    field.setBoolean(model, cursor.getInt(index) != 0);
                } else if (isNull) {
                    field.set(model, null);
                } else if (type == Double.class) {
                    field.set(model, cursor.getDouble(index));
                } else if (type == String.class) {
                    field.set(model, cursor.getString(index));
                } else if (type == Calendar.class) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(cursor.getLong(index));
                    field.set(model, calendar);
                } else {
                    field.set(model, Model.load((Class<? extends Model>) type, cursor.getLong(index)));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}

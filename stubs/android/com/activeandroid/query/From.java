// Stand-in for ActiveAndroid's From: the where/orderBy part of a Select or Delete, and its execution.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;

import com.activeandroid.Cache;
import com.activeandroid.Model;

import java.util.Collections;
import java.util.List;

public final class From {

    private final Class<? extends Model> mType;
    private final boolean mDelete;
    private String mWhere;
    private Object[] mArguments = new Object[0];
    private String mOrderBy;

    From(Class<? extends Model> type, boolean delete) {
        mType = type;
        mDelete = delete;
    }

    public From where(String clause) {
        return where(clause, new Object[0]);
    }

    /** An SQL condition with ? placeholders; numbers, Strings and booleans (as 1/0) are bound in order. */
    public From where(String clause, Object... args) {
        mWhere = clause;
        mArguments = args;
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    /** For a Select, the matching models; for a Delete, deletes the matching rows and returns an empty list. */
    public <T extends Model> List<T> execute() {
        if (mDelete) {
            SQLiteDatabase db = Cache.openDatabase(mType);
            db.execSQL("DELETE FROM " + Cache.getTableName(mType) + whereSql(), mArguments);
            return Collections.emptyList();
        }
        return models("");
    }

    /** The first matching model, or null. */
    public <T extends Model> T executeSingle() {
        List<T> models = models(" LIMIT 1");
        return models.isEmpty() ? null : models.get(0);
    }

    public boolean exists() {
        return number("SELECT EXISTS(SELECT 1 FROM " + Cache.getTableName(mType) + whereSql() + ")") != 0;
    }

    public int count() {
        return (int) number("SELECT COUNT(*) FROM " + Cache.getTableName(mType) + whereSql());
    }

    private String whereSql() {
        return mWhere != null ? " WHERE " + mWhere : "";
    }

    @SuppressWarnings("unchecked")
    private <T extends Model> List<T> models(String limit) {
        String sql = "SELECT * FROM " + Cache.getTableName(mType) + whereSql()
                + (mOrderBy != null ? " ORDER BY " + mOrderBy : "") + limit;
        Cursor cursor = query(sql);
        try {
            return (List<T>) Cache.toModels(mType, cursor);
        } finally {
            cursor.close();
        }
    }

    private long number(String sql) {
        Cursor cursor = query(sql);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    // rawQuery binds every argument as a String and refuses null, so the arguments are bound here
    // with their own types.
    private Cursor query(String sql) {
        return Cache.openDatabase(mType).rawQueryWithFactory((db, driver, editTable, query) -> {
            for (int i = 0; i < mArguments.length; i++) {
                bind(query, i + 1, mArguments[i]);
            }
            return new SQLiteCursor(driver, editTable, query);
        }, sql, null, null);
    }

    private static void bind(SQLiteProgram program, int index, Object arg) {
        if (arg == null) {
            program.bindNull(index);
        } else if (arg instanceof Double || arg instanceof Float) {
            program.bindDouble(index, ((Number) arg).doubleValue());
        } else if (arg instanceof Number) {
            program.bindLong(index, ((Number) arg).longValue());
        } else if (arg instanceof Boolean) {
            program.bindLong(index, (Boolean) arg ? 1 : 0);
        } else {
            program.bindString(index, arg.toString());
        }
    }
}

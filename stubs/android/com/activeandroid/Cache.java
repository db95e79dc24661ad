// Stand-in for ActiveAndroid's Cache: the app context, the SQLite database and the identity cache of loaded rows.
package com.activeandroid;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Cache {

    private static Context sContext;
    private static String sDatabaseName;
    private static SQLiteDatabase sDatabase;
    private static final Set<Class<?>> sCreatedTables = new HashSet<>();
    // One object per row, keyed by table name and id.
    private static final Map<String, Model> sEntities = new HashMap<>();

    private Cache() {
    }

    static synchronized void initialize(Context context, String databaseName) {
        if (sDatabase != null) {
            sDatabase.close();
            sDatabase = null;
        }
        sCreatedTables.clear();
        sEntities.clear();
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sDatabaseName = databaseName;
    }

    public static synchronized Context getContext() {
        return sContext;
    }

    /**
     * For the query classes: the open database, with the table of the given model (and the tables
     * it references) created.
     */
    public static synchronized SQLiteDatabase openDatabase(Class<? extends Model> type) {
        if (sDatabase == null) {
            if (sContext == null) {
                throw new IllegalStateException("ActiveAndroid.initialize(Context) was not called");
            }
            sDatabase = sContext.openOrCreateDatabase(sDatabaseName, Context.MODE_PRIVATE, null);
            sDatabase.setForeignKeyConstraintsEnabled(true);
        }
        createTable(type);
        return sDatabase;
    }

    private static void createTable(Class<?> type) {
        if (sCreatedTables.add(type)) {
            TableInfo info = TableInfo.of(type);
            for (Field field : info.columns) {
                if (TableInfo.isModel(field.getType())) {
                    createTable(field.getType());
                }
            }
            sDatabase.execSQL(info.createSql());
        }
    }

    /** For the query classes: the table name from the model's @Table. */
    public static String getTableName(Class<? extends Model> type) {
        return TableInfo.of(type).name;
    }

    /**
     * For the query classes: the models of a cursor over whole rows of the type's table. A row that
     * was loaded or saved before comes back as the same object, refreshed from the row.
     */
    public static synchronized <T extends Model> List<T> toModels(Class<T> type, Cursor cursor) {
        TableInfo info = TableInfo.of(type);
        int idIndex = cursor.getColumnIndexOrThrow(TableInfo.ID);
        List<T> models = new ArrayList<>();
        while (cursor.moveToNext()) {
            long id = cursor.getLong(idIndex);
            T model = type.cast(sEntities.get(key(info.name, id)));
            if (model == null) {
                model = newInstance(type);
                model.mId = id;
                sEntities.put(key(info.name, id), model);
            }
            info.fill(model, cursor);
            models.add(model);
        }
        return models;
    }

    static synchronized void addEntity(Model model) {
        sEntities.put(key(getTableName(model.getClass()), model.getId()), model);
    }

    static synchronized void removeEntity(Model model) {
        sEntities.remove(key(getTableName(model.getClass()), model.getId()));
    }

    private static String key(String table, Long id) {
        return table + "@" + id;
    }

    private static <T> T newInstance(Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
    }
}

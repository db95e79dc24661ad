// Stand-in for ActiveAndroid's Model: a row of the table its subclass's @Table names, kept in SQLite.
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.query.Select;

import java.util.List;

public abstract class Model {

    // The row id, null until the model is saved or loaded.
    Long mId;

    public Model() {
    }

    public final Long getId() {
        return mId;
    }

    /** Updates this model's row, or inserts one (setting the id) when there is none. */
    public final void save() {
        TableInfo info = TableInfo.of(getClass());
        SQLiteDatabase db = Cache.openDatabase(getClass());
        ContentValues values = info.toValues(this);
        if (mId == null
                || db.update(info.name, values, TableInfo.ID + " = ?", new String[]{mId.toString()}) == 0) {
            if (mId != null) {
                values.put(TableInfo.ID, mId);
            }
            mId = db.insertOrThrow(info.name, null, values);
        }
        Cache.addEntity(this);
    }

    /** Deletes this model's row (and, by ON DELETE CASCADE, the rows that reference it). */
    public final void delete() {
        if (mId == null) {
            return;
        }
        Cache.openDatabase(getClass())
                .delete(Cache.getTableName(getClass()), TableInfo.ID + " = ?", new String[]{mId.toString()});
        Cache.removeEntity(this);
    }

    public static <T extends Model> T load(Class<T> type, long id) {
        return new Select().from(type).where(TableInfo.ID + " = ?", id).executeSingle();
    }

    /** The rows of the given type whose foreignKey column holds this model's id. */
    protected final <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        return new Select().from(type)
                .where(Cache.getTableName(type) + "." + foreignKey + " = ?", getId())
                .execute();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Model) || mId == null) {
            return false;
        }
        Model other = (Model) obj;
        return mId.equals(other.mId)
                && Cache.getTableName(getClass()).equals(Cache.getTableName(other.getClass()));
    }

    @Override
    public int hashCode() {
        if (mId == null) {
            return super.hashCode();
        }
        return 31 * Cache.getTableName(getClass()).hashCode() + mId.hashCode();
    }
}

package com.renlelia.app.model.localDB;

import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

/**
 * ActiveAndroid row for a category of pois. poitype_id is the server id.
 */
@Table(name = "PoiTypes")
public class PoiType extends Model implements Serializable {
    public static final String TAG = PoiType.class.getSimpleName();

    @Column(name = "poitype_id")
    private int poitype_id;
    @Column(name = "name")
    private String name;
    @Column(name = "icon_url")
    private String icon_url;
    @Column(name = "updated")
    private Calendar updated;

    /**
     * Queries Poi rows whose "type" column refers to this row's local id, so it is empty until the
     * type has been saved.
     */
    public List<Poi> pois() {
        return getMany(Poi.class, "type");
    }

    public PoiType() {
    }

    // Constructor completo
    public PoiType(int poitype_id, String name, String icon_url, Calendar updated) {
        this.poitype_id = poitype_id;
        this.name = name;
        this.icon_url = icon_url;
        this.updated = updated;
    }


    public int getPoitype_id() {
        return poitype_id;
    }

    public void setPoitype_id(int poitype_id) {
        this.poitype_id = poitype_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon_url() {
        return icon_url;
    }

    public void setIcon_url(String icon_url) {
        this.icon_url = icon_url;
    }

    public Calendar getUpdated() {
        return updated;
    }

    public void setUpdated(Calendar updated) {
        this.updated = updated;
    }

    // Métodos de utilidades de esta clase

    // Indica si la tabla de PoiTypes en base de datos está vacia
    public static boolean isPoiTypesEmpty() {
        // A count of zero means no types are stored yet.
        long count = new Select()
                .from(PoiType.class)
                .count();

        return (count == 0);
    }

    // Borrar todos los PoiTypes de la base de datos
    public static void emptyPoiTypesTable() {
        // Removes every type in one statement. The cascade on Poi.type applies only if the
        // database enforces foreign keys.
        new Delete().from(PoiType.class).execute();
    }

    // Obtiene un PoiTipe a traves de su ID de servidor
    public static PoiType getPoiTypeByServerId(int serverId) {
        // Returns null when the server id is unknown, and a single row if the id has duplicates.
        return new Select()
                .from(PoiType.class)
                .where("poitype_id = ?", serverId)
                .executeSingle();
    }

    // Comprueba si un PoiTypeid ya existe en base de datos
    public static boolean existsPoiTypeByServerId(int serverId) {
        // Checks by server id so the caller can decide between creating and updating.
        return new Select()
                .from(PoiType.class)
                .where("poitype_id = ?", serverId)
                .exists();
    }


    // Devuelve el numero de todos los PoiTypes en base de datos
    public static int countPoiTypes() {
        return new Select()
                .from(PoiType.class)
                .count();
    }

    // Obtiene todos los PoiTypes en base de datos
    public static List<PoiType> getAllPoiTypes() {
        return new Select()
                .from(PoiType.class)
                .execute();

    }

    // Muestra todos los tipos de Pois en BD
    public static void logAllPoisTypes() {
        // Writes every stored type to the log at info level, followed by a total taken from a
        // separate count query.
        java.util.List<PoiType> poiTypes = new Select()
                .from(PoiType.class)
                .execute();

        for (PoiType singlePoiType : poiTypes) {
            Log.i(TAG, singlePoiType.toString());
        }
        Log.i(TAG, "TOTAL tipos de pois en base de datos: " + countPoiTypes());
    }

    @Override
    public String toString() {
        return "PoiType{" +
                "poitype_id=" + poitype_id +
                ", name='" + name + '\'' +
                ", icon_url='" + icon_url + '\'' +
                ", updated=" + updated +
                '}';
    }
}

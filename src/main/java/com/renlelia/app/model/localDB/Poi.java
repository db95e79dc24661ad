/*
 * Maps each point of interest to a row in the ActiveAndroid table "Pois" and offers static queries
 * over that table. Each row points to its PoiType through the "type" column, which is also the
 * column PoiType.pois() reads back through getMany. Lookups by the server's poi_id, the active
 * filter, counts, wiping the table and logging all go straight to the database. Building or
 * changing a Poi writes nothing until save() is called on it. The audible-warning flag lives only
 * in memory.
 */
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

@Table(name = "Pois")
public class Poi extends Model implements Serializable {
    public static final String TAG = Poi.class.getSimpleName();

    /**
     * The foreign key is declared with ON DELETE CASCADE, so removing a PoiType row also removes
     * the Pois that point to it.
     */
    @Column(name = "type", onDelete = Column.ForeignKeyAction.CASCADE)
    private PoiType poiType;
    /**
     * This is the server's id, kept apart from the row id that Model assigns; existsPoiByServerID
     * and getPoiByServerID match on this column.
     */
    @Column(name = "poi_id")
    private int poi_id;
    @Column(name = "description")
    private String description;
    @Column(name = "source")
    private String source;
    @Column(name = "lane")
    private String lane;
    @Column(name = "pk")
    private String pk;
    /**
     * Latitude and longitude are boxed Doubles, so either may be null and the getters can return
     * null.
     */
    @Column(name = "latitude")
    private Double latitude;
    @Column(name = "longitude")
    private Double longitude;
    /**
     * The active queries below compare this column with the literal 1, so only rows stored as true
     * are counted or returned.
     */
    @Column(name = "active") //Indica si el poi se debe mostrar o no
    private boolean active;
    @Column(name = "updated")
    private Calendar updated;

    // Indica si ya se ha reproducido el aviso sonoro de este poi (no se persiste)
    private boolean audibleWarningReproduced = false;

    /**
     * ActiveAndroid needs a no-argument constructor to build instances when it loads rows.
     */
    public Poi() {
    }

    // Constructor completo
    public Poi(PoiType poiType, int poi_id, String description, String source, String lane, String pk, Double latitude, Double longitude, boolean active, Calendar updated) {
        // The constructor only fills fields; the Poi gets no row until save() is called, and
        // audibleWarningReproduced stays false.
        this.poiType = poiType;
        this.poi_id = poi_id;
        this.description = description;
        this.source = source;
        this.lane = lane;
        this.pk = pk;
        this.latitude = latitude;
        this.longitude = longitude;
        this.active = active;
        this.updated = updated;
    }

    public PoiType getPoiType() {
        return poiType;
    }

    public void setPoiType(PoiType poiType) {
        this.poiType = poiType;
    }

    public int getPoi_id() {
        return poi_id;
    }

    public void setPoi_id(int poi_id) {
        this.poi_id = poi_id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Calendar getUpdated() {
        return updated;
    }

    public void setUpdated(Calendar updated) {
        this.updated = updated;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getLane() {
        return lane;
    }

    public void setLane(String lane) {
        this.lane = lane;
    }

    public String getPk() {
        return pk;
    }

    public void setPk(String pk) {
        this.pk = pk;
    }


    /**
     * The flag is not a column, so each Poi loaded from the database starts with false, even after
     * it was set on another instance of the same row.
     */
    public boolean isAudibleWarningReproduced() {
        return audibleWarningReproduced;
    }

    public void setAudibleWarningReproduced(boolean audibleWarningReproduced) {
        this.audibleWarningReproduced = audibleWarningReproduced;
    }

    @Override
    public String toString() {
        // poiType is printed with its own toString, so the PoiType fields appear nested inside
        // this text when logAllPois writes it.
        return "Poi{" +
                "poiType=" + poiType +
                ", poi_id=" + poi_id +
                ", description='" + description + '\'' +
                ", source='" + source + '\'' +
                ", lane='" + lane + '\'' +
                ", pk='" + pk + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", active=" + active +
                ", updated=" + updated +
                '}';
    }

    // Métodos de utilidades de esta clase

    // Obtener todos los Pois
    public static List<Poi> getAllPois() {
        return new Select()
                .from(Poi.class)
                .execute();
    }

    // Obtener todos los Pois activos
    public static List<Poi> getAllActivePois() {
        // The filter matches only rows whose active column is stored as 1.
        return new Select()
                .from(Poi.class)
                .where("active = 1")
                .execute();
    }

    // Indica si la tabla de Pois en base de datos está vacia
    public static boolean isPoisEmpty() {
        // The count query returns 0 for an empty table, which gives true here.
        long count = new Select()
                .from(Poi.class)
                .count();

        return (count == 0);
    }

    // Devuelve el numero de Pois en base de datos
    public static int countPois() {
        return new Select()
                .from(Poi.class)
                .count();
    }

    // Devuelve el numero de Pois activos
    public static int countActivePois(){
        return new Select()
                .from(Poi.class)
                .where("active = 1")
                .count();
    }


    // Comprueba si un poi ya existe en base de datos
    public static boolean existsPoiByServerID(int serverID){
        return new Select()
                .from(Poi.class)
                .where("poi_id = ?", serverID)
                .exists();
    }

    // Obtiene un poi a través de su poi_id del servidor
    public static Poi getPoiByServerID(int serverID) {
        // executeSingle returns null when no row has this poi_id. No uniqueness is declared on
        // poi_id here, so with duplicates only one matching row comes back.
        return new Select()
                .from(Poi.class)
                .where("poi_id = ?", serverID)
                .executeSingle();
    }

    // Borrar todos los pois de la base de datos
    public static void emptyPoisTable() {
        // Every Poi row is deleted, but the PoiType rows stay.
        new Delete().from(Poi.class).execute();
    }

    // Funcion de utilidad que muestra en el log todos los Pois en BD
    public static void logAllPois() {

        java.util.List<Poi> pois = new Select()
                .from(Poi.class)
                .execute();

        for (Poi singlePoi : pois) {
            Log.i(TAG, singlePoi.toString());
        }
        // The total comes from a separate count query, not from the size of the list logged above.
        Log.i(TAG, "TOTAL Radares fijos en base de datos: " + countPois());
    }



}

/*
 * Stores alert records in a local SQLite table through ActiveAndroid and provides static queries
 * that select, count, flag and prune them by token, region, subregion, type, author and map
 * bounds. Each instance is a set of column-backed getters and setters, written with save() and
 * removed with delete(), both inherited from Model. Region lookups pass through
 * getRegionIfSubregion, which maps a subregion key to its parent region using string-array
 * resources, so every method taking a Context needs one whose resources hold those arrays.
 * getAllWarningsByRegion, getAllWarningsByTypeAndRegion and deleteWarningsOfOthersRegions also
 * treat rows with a NULL region as matching, whereas the region counts and markAsSeenByRegion
 * match only exact, case-insensitive region values.
 */
package com.renlelia.app.model.localDB;

import android.content.Context;

import androidx.annotation.Nullable;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.renlelia.app.R;
import com.renlelia.app.controller._library.util.StringUtil;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.ListIterator;

/**
 * The table name ties ActiveAndroid persistence to "Warning", and Serializable lets whole
 * instances, including the unpersisted flag below, be written with Java serialization.
 */
@Table(name = "Warning")
public class Warning extends Model implements Serializable {

    public static final String TAG = "Warning";

    //fields
    @Column(name = "warningToken")
    private int warningToken;

    /**
     * Matched by exact equality in getAllWarningsByAuthorPhoto, deleteAuthorPhoto and
     * updateWarningsAuthorPhoto, which rewrite it on every matching row.
     */
    @Column(name = "author_photo_url")
    private String author_photo_url;

    @Column(name = "authorToken")
    private String authorToken;

    @Column(name = "author_name")
    private String author_name;

    /**
     * Compared case-insensitively through UPPER() in every region query, so stored case does not
     * matter, but surrounding spaces do.
     */
    @Column(name = "region")
    private String region;

    /**
     * Filtered by equality in getAllWarningsByType and getAllWarningsByTypeAndRegion.
     */
    @Column(name = "type")
    private int type;

    /**
     * Stored in column "isnew" as 1 or 0, which is why countNewWarningsFromRegion tests isnew = 1;
     * both markAsSeen methods clear it.
     */
    @Column(name = "isnew")
    private boolean isNew;

    /**
     * Kept as one string that StringUtil.convertStringToArray splits into keys, and each element
     * is compared ignoring case, so the stored form must be one that helper parses.
     */
    @Column(name = "subregions")
    private String subregions;

    /**
     * Every ordered query sorts on this column descending, giving newest first;
     * deleteWarningsBeforeDate compares it against a cutoff.
     */
    @Column(name = "creationDate")
    private Calendar creationDate;

    @Column(name = "address")
    private String address;

    @Column(name = "description")
    private String description;

    /**
     * Boxed so the column may hold NULL; getAllWarningsInsideBounds unboxes both coordinates to
     * build a LatLng.
     */
    @Column(name = "latitude")
    private Double latitude;

    @Column(name = "longitude")
    private Double longitude;

    @Column(name = "validated")
    private int validated;

    @Column(name = "finished")
    private int finished;

    @Column(name = "spam")
    private int spam;

    @Column(name = "spam_photo")
    private int spam_photo;

    @Column(name = "spam_audio")
    private int spam_audio;

    @Column(name = "spam_comment")
    private int spam_comment;

    /**
     * A warning counts as mappable only when this is neither NULL nor empty, and bounds filtering
     * starts from that set.
     */
    @Column(name = "map_url")
    private String map_url;

    @Column(name = "photo_url")
    private String photo_url;

    @Column(name = "audio_url")
    private String audio_url;

    @Column(name = "last_validation")
    private String last_validation;

    @Column(name = "last_ending")
    private String last_ending;

    /**
     * Stored as its own column and not computed from comments().
     */
    @Column(name = "comments_counter")
    private int comments_counter;

    private boolean audibleWarningReproduced = false;


    /**
     * Returns the Comment rows whose "warning" column refers to this row's id, through
     * ActiveAndroid's getMany.
     */
    public List<Comment> comments() {
        return getMany(Comment.class, "warning");
    }

    public int getWarningToken() {
        return warningToken;
    }

    public void setWarningToken(int warningToken) {
        this.warningToken = warningToken;
    }

    public String getAuthorToken() {
        return authorToken;
    }

    public void setAuthorToken(String authorToken) {
        this.authorToken = authorToken;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Calendar getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Calendar creationDate) {
        this.creationDate = creationDate;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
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

    public int getValidated() {
        return validated;
    }

    public void setValidated(int validated) {
        this.validated = validated;
    }

    public int getFinished() {
        return finished;
    }

    public void setFinished(int finished) {
        this.finished = finished;
    }

    public int getSpam() {
        return spam;
    }

    public void setSpam(int spam) {
        this.spam = spam;
    }

    public String getMap_url() {
        return map_url;
    }

    public int getSpam_photo() {
        return spam_photo;
    }

    public void setSpam_photo(int spam_photo) {
        this.spam_photo = spam_photo;
    }

    public int getSpam_audio() {
        return spam_audio;
    }

    public void setSpam_audio(int spam_audio) {
        this.spam_audio = spam_audio;
    }

    public int getSpam_comment() {
        return spam_comment;
    }

    public void setSpam_comment(int spam_comment) {
        this.spam_comment = spam_comment;
    }

    public void setMap_url(String map_url) {
        this.map_url = map_url;
    }

    public String getPhoto_url() {
        return photo_url;
    }

    public void setPhoto_url(String photo_url) {
        this.photo_url = photo_url;
    }

    public String getAudio_url() {
        return audio_url;
    }

    public void setAudio_url(String audio_url) {
        this.audio_url = audio_url;
    }

    public String getLast_validation() {
        return last_validation;
    }

    public void setLast_validation(String last_validation) {
        this.last_validation = last_validation;
    }

    public String getLast_ending() {
        return last_ending;
    }

    public void setLast_ending(String last_ending) {
        this.last_ending = last_ending;
    }

    public String getAuthor_photo_url() {
        return author_photo_url;
    }

    public void setAuthor_photo_url(String author_photo_url) {
        this.author_photo_url = author_photo_url;
    }

    public String getAuthor_name() {
        return author_name;
    }

    public void setAuthor_name(String author_name) {
        this.author_name = author_name;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public String getSubregions() {
        return subregions;
    }

    public void setSubregions(String subregions) {
        this.subregions = subregions;
    }

    public int getComments_counter() {
        return comments_counter;
    }

    public void setComments_counter(int comments_counter) {
        this.comments_counter = comments_counter;
    }

    public boolean isAudibleWarningReproduced() {
        return audibleWarningReproduced;
    }

    public void setAudibleWarningReproduced(boolean audibleWarningReproduced) {
        this.audibleWarningReproduced = audibleWarningReproduced;
    }



    /*DATABASE STATIC QUERIES*/
    public static boolean existsWarningByToken(int wToken) {
        // Asks SQL only whether a matching row exists, without loading any model.
        return new Select()
                .from(Warning.class)
                .where("warningToken = ?", wToken)
                .exists();
    }

    public static Warning getWarningByWarningtoken(int wToken){
        // executeSingle yields the first matching row, or null when no row has that token.
        return new Select()
                .from(Warning.class)
                .where("warningToken = ?", wToken)
                .executeSingle();
    }

    public static void deleteWarningsByToken(int wToken){
        // One SQL DELETE removes every row with that token, duplicates included, without loading
        // models, so Model.delete callbacks are not involved.
        new Delete()
                .from(Warning.class)
                .where("warningToken = ?", wToken)
                .execute();
    }

    public static void deleteWarningsOfOthersRegions(String selectedRegion) {
        // Keeps only rows whose region equals the trimmed selection ignoring case; the explicit IS
        // NULL is needed because a <> comparison against NULL is never true in SQL, so NULL-region
        // rows would otherwise survive.
        new Delete()
                .from(Warning.class)
                .where("UPPER(region) <> UPPER(?) OR region IS NULL", selectedRegion.trim())
                .execute();
    }

    public static void deleteWarningsByRegion(String selectedRegion, Context context, @Nullable Integer exceptWarningToken) {

        // Going through getAllWarningsByRegion means NULL-region rows are deleted too, and a
        // subregion key narrows deletion to warnings tagged with it.
        List<Warning> allWarnings = getAllWarningsByRegion(selectedRegion, context);

        for (Warning warning : allWarnings){
            // A null exceptWarningToken deletes every loaded warning; otherwise the kept token is
            // unboxed for the int comparison.
            if((exceptWarningToken==null)||(warning.getWarningToken() != exceptWarningToken)){ //Si el token es distinto del que no queremos borrar, borramos
                warning.delete();
            }
        }
    }

    public static void deleteWarningsBeforeDate(Calendar toCompare){

        // Shifts the caller's own Calendar object back six days, so a caller reusing it afterwards
        // sees the moved date; passing the 10th gives a cutoff of the 4th.
        toCompare.add(Calendar.DAY_OF_YEAR, -6);

        List<Warning> allWarnings = getAllWarnings();

        for (Warning warning : allWarnings){
            // Both branches require a creation date before the cutoff and together cover every
            // type value, so any warning older than the cutoff is deleted.
            if ((warning.getCreationDate().before(toCompare) && warning.getType() != 3)
                    ||
                    (warning.getCreationDate().before(toCompare) && warning.getType() == 3)) {
                warning.delete();
            }
        }
    }


    /***** GETTERS *****/

    public static List<Warning> getAllWarnings(){
        return new Select()
                .from(Warning.class)
                .orderBy("creationDate DESC")
                .execute();
    }

    public static List<Warning> getAllWarningsInsideBounds(LatLngBounds bounds){

        // Starts from warnings that have a map URL, so a row without one is never returned even
        // when its coordinates fall inside the bounds.
        List<Warning> allWarnings = getAllWarningsWithMap();

        // Removing through the ListIterator lets the list shrink while it is walked; calling
        // list.remove inside a for-each loop would throw ConcurrentModificationException.
        ListIterator<Warning> iterator = allWarnings.listIterator();
        while (iterator.hasNext()) {
            Warning warning = iterator.next();
            if (!bounds.contains(new LatLng(warning.getLatitude(), warning.getLongitude()))) {
                iterator.remove();
            }
        }

        return allWarnings;
    }


    public static List<Warning> getAllWarningsWithMap(){
        return new Select()
                .from(Warning.class)
                .where("map_url <> '' AND map_url IS NOT NULL")
                .execute();
    }

    public static List<Warning> getAllWarningsWithMapByRegion(String selectedRegion){
        // Unlike getAllWarningsByRegion, this neither maps subregions to regions nor includes
        // NULL-region rows.
        return new Select()
                .from(Warning.class)
                .where("map_url <> '' AND map_url IS NOT NULL AND UPPER(region) = UPPER(?)", selectedRegion)
                .execute();
    }

    public static List<Warning> getAllWarningsByRegion(String selectedRegion, Context context) {

        // Subregion keys that trigger the per-warning filtering below.
        List<String> subRegionsValues = Arrays.asList(context.getResources().getStringArray(R.array.subregions_values));

        // The query uses the parent region when the trimmed selection is a subregion key, so it
        // loads the whole parent region plus NULL-region rows, newest first.
        List<Warning> temp = new Select()
                .from(Warning.class)
                .where("UPPER(region) = UPPER(?) OR region IS NULL", getRegionIfSubregion(selectedRegion.trim(), context))
                .orderBy("creationDate DESC")
                .execute();

        // Tests the untrimmed selection with exact case; when it is a subregion key the broad list
        // is narrowed to warnings tagged with it, and otherwise the broad list is returned as is.
        if (subRegionsValues.contains(selectedRegion)) {
            List<Warning> res = new ArrayList<>();

            for (Warning w: temp){
                String[] subregionsArray = StringUtil.convertStringToArray(w.getSubregions());
                for (int i=0; i<subregionsArray.length; i++){
                    // A warning is added once per matching element, so a subregions string naming
                    // the key twice places that warning in the result twice.
                    if(subregionsArray[i].equalsIgnoreCase(selectedRegion)){
                        res.add(w);
                    }
                }
            }
            return res;
        }

        return temp;
    }


    public static int countWarningsFromSubregion(String region, String subregion, Context context) {

        int count = 0;

        // The region list gives the candidates, and matches are tallied per element, so a warning
        // listing the subregion twice adds two to the count.
        List<Warning> allWarnings = getAllWarningsByRegion(region, context);

        for (Warning warning : allWarnings){
            // Warnings with a null or empty subregions string are skipped before parsing.
            if(warning.getSubregions() != null && !warning.getSubregions().isEmpty()){
                String[] subregionsArray = StringUtil.convertStringToArray(warning.getSubregions());
                for (int i=0; i<subregionsArray.length; i++){
                    if(subregionsArray[i].equalsIgnoreCase(subregion)){
                        count++;
                    }
                }
            }
        }

        return count;
    }

    public static int countNewWarningsFromSubregion(String region, String subregion, Context context){

        int count = 0;

        // Same scan as countWarningsFromSubregion, but only warnings still flagged new add to the
        // count, one per matching element.
        List<Warning> allWarnings = getAllWarningsByRegion(region, context);

        for (Warning warning : allWarnings){
            String[] subregionsArray = StringUtil.convertStringToArray(warning.getSubregions());
            for (int i=0; i<subregionsArray.length; i++){
                if(subregionsArray[i].equalsIgnoreCase(subregion)){
                    if(warning.isNew()){
                        count++;
                    }
                }
            }
        }

        return count;
    }



    public static List<Warning> getAllWarningsByType(int warningType) {
        return new Select()
                .from(Warning.class)
                .where("type = ?", warningType)
                .orderBy("creationDate DESC")
                .execute();
    }

    public static List<Warning> getAllWarningsByAuthorPhoto(String author_photo) {
        // Exact, case-sensitive equality on the URL, newest first.
        return new Select()
                .from(Warning.class)
                .where("author_photo_url = ?", author_photo)
                .orderBy("creationDate DESC")
                .execute();
    }

    public static List<Warning> getAllWarningsByAuthorName(String name) {
        // Exact, case-sensitive equality on the name, newest first.
        return new Select()
                .from(Warning.class)
                .where("author_name = ?", name)
                .orderBy("creationDate DESC")
                .execute();
    }


    public static List<Warning> getAllWarningsByTypeAndRegion(int type, String selectedRegion) {
        // The parentheses make the type test apply to both region alternatives; without them the
        // OR would also return NULL-region rows of any type.
        return new Select()
                .from(Warning.class)
                .where("type = ? AND (UPPER(region) = UPPER(?) OR region IS NULL)", type, selectedRegion)
                .orderBy("creationDate DESC")
                .execute();
    }

    public static void deleteAuthorPhoto(String authorPhoto) {

        // Every warning carrying that photo URL has it cleared, with each row saved separately.
        List<Warning> warnings = new Select()
                .from(Warning.class)
                .where("author_photo_url = ? ", authorPhoto)
                .orderBy("creationDate DESC")
                .execute();

        for (Warning warning : warnings){
            warning.setAuthor_photo_url(null);
            warning.save();
        }
    }

    public static int countWarningsFromRegion(String selectedRegion) {
        // Counted in SQL on the exact region, so NULL-region rows are excluded and the total can
        // be lower than the size of getAllWarningsByRegion's list.
        return new Select()
                .from(Warning.class)
                .where("UPPER(region) = UPPER(?)", selectedRegion.trim())
                .count();
    }

    public static int countNewWarningsFromRegion(String selectedRegion){
        // Same exact-region match as countWarningsFromRegion, restricted to rows whose new flag is
        // stored as 1.
        return new Select()
                .from(Warning.class)
                .where("UPPER(region) = UPPER(?) AND isnew = 1", selectedRegion.trim())
                .count();
    }


    public static void markAsSeenByRegion(String selectedRegion) {
        // Matching rows are loaded and saved one by one; NULL-region rows and subregion mapping
        // are not involved here.
        List<Warning> warnings = new Select()
                .from(Warning.class)
                .where("UPPER(region) = UPPER(?)", selectedRegion)
                .execute();

        for (Warning warning : warnings){
            warning.setNew(false);
            warning.save();
        }
    }

    public static void markAsSeenBySubRegion(String subregion, Context context) {
        // Uses getAllWarningsByRegion, so for a subregion key only warnings tagged with it are
        // cleared, while for a plain region NULL-region rows are cleared too.
        List<Warning> warnings = getAllWarningsByRegion(subregion, context);
        for (Warning warning : warnings){
            warning.setNew(false);
            warning.save();
        }
    }

    public static void deleteNotInListWarnings(List<Integer> visibleWarningsTokens, String region, Context context){

        // Compares against the region-wide list, NULL-region rows included, and deletes each local
        // warning whose token is missing from visibleWarningsTokens, so an empty list deletes all
        // of them.
        List<Warning> allWarnings = getAllWarningsByRegion(region, context);

        for (Warning warning: allWarnings ){
            // contains autoboxes the int token to Integer and compares with equals, so tokens
            // match by value.
            if(!visibleWarningsTokens.contains(warning.getWarningToken())){
                warning.delete();
            }
        }
    }

    public static void updateWarningsAuthorPhoto(String oldAuthorPhoto, String author_photo) {

        // Rows are found by equality on the old URL, and each one gets the new URL, or null, and
        // is saved.
        List<Warning> warnings = getAllWarningsByAuthorPhoto(oldAuthorPhoto);

        for (Warning w: warnings){
            if(author_photo!=null){
                w.setAuthor_photo_url(author_photo);
            }
            else{
                w.setAuthor_photo_url(null);
            }

            w.save();
        }
    }

    public static void updateWarningsAuthorName(String oldAuthorName, String author_name) {

        // Each row with the old name is renamed and saved individually.
        List<Warning> warnings = getAllWarningsByAuthorName(oldAuthorName);

        for (Warning w: warnings){
            w.setAuthor_name(author_name);
            w.save();
        }
    }


    /**
     * @return regionValue if 'subregion' is actually a subregion, 'subregion' if not
     */
    private static String getRegionIfSubregion(String subregion, Context context) {
        // Starts as the input and is returned unchanged when the input is a region key or matches
        // no subregion key.
        String region = subregion;
        List<String> regionsArray = Arrays.asList(context.getResources().getStringArray(R.array.pref_regions_values));

        // Anything not listed among the region values is treated as a subregion key.
        if (!regionsArray.contains(region)) { //Como es una subregion obtenemos la región

            String[] subRegs = context.getResources().getStringArray(R.array.subregions_values);
            // Maps the key to the title at the same index in subregions_titles, so the two arrays
            // must stay aligned entry by entry; if several keys match, the last one wins.
            for (int i=0; i<subRegs.length; i++){
                if(subRegs[i].equalsIgnoreCase(region)){
                    region = context.getResources().getStringArray(R.array.subregions_titles)[i];
                }
            }

            // Names of per-region title arrays, each resolved to a resource id at run time, so
            // every name must exactly match an array resource in the package.
            String[] regions = context.getResources().getStringArray(R.array.subRegions_arrays);
            for (int i = 0; i < regions.length; i++) {

                // getIdentifier returns 0 for an unknown name, and getStringArray(0) then throws
                // Resources.NotFoundException.
                int resID = context.getResources().getIdentifier(regions[i], "array", context.getPackageName());
                List<String> subRegionsNames = new ArrayList(Arrays.asList(context.getResources().getStringArray(resID))); //nombres para esa región

                // When the title appears in a region's title array, the switch turns that array's
                // name into the region value stored in the region column; an array name with no
                // case, or a title found in none, leaves the title itself as the result.
                if (subRegionsNames.contains(region)) {
                    switch (regions[i]) {
                        case "coruna_subregions_titles":
                            region = "lacoruna";
                            break;
                        case "pontevedra_subregions_titles":
                            region = "pontevedra";
                            break;
                        case "lugo_subregions_titles":
                            region = "lugo";
                            break;
                        case "orense_subregions_titles":
                            region = "orense";
                            break;
                        case "asturias_subregions_titles":
                            region = "asturias";
                            break;
                        case "cantabria_subregions_titles":
                            region = "cantabria";
                            break;
                        case "guipuzcoa_subregions_titles":
                            region = "guipuzcoa";
                            break;
                        case "navarra_subregions_titles":
                            region = "navarra";
                            break;
                        case "barcelona_subregions_titles":
                            region = "barcelona";
                            break;
                        case "tarragona_subregions_titles":
                            region = "tarragona";
                            break;
                        case "burgos_subregions_titles":
                            region = "burgos";
                            break;
                        case "valladolid_subregions_titles":
                            region = "valladolid";
                            break;
                        case "leon_subregions_titles":
                            region = "leon";
                            break;
                        case "madrid_subregions_titles":
                            region = "madrid";
                            break;
                        case "murcia_subregions_titles":
                            region = "murcia";
                            break;
                        case "toledo_subregions_titles":
                            region = "toledo";
                            break;
                        case "sevilla_subregions_titles":
                            region = "sevilla";
                            break;
                        case "huelva_subregions_titles":
                            region = "huelva";
                            break;
                        case "almeria_subregions_titles":
                            region = "almeria";
                            break;
                        case "jaen_subregions_titles":
                            region = "jaen";
                            break;
                        case "cadiz_subregions_titles":
                            region = "cadiz";
                            break;
                        case "granada_subregions_titles":
                            region = "granada";
                            break;
                        case "cordoba_subregions_titles":
                            region = "cordoba";
                            break;
                        case "malaga_subregions_titles":
                            region = "malaga";
                            break;
                        case "baleares_subregions_titles":
                            region = "islasbaleares";
                            break;
                        case "tenerife_subregions_titles":
                            region = "tenerife";
                            break;
                        case "las_palmas_subregions_titles":
                            region = "laspalmas";
                            break;
                    }
                }
            }
        }
        return region;
    }


    @Override
    public String toString() {
        // Shows only identity, location and text fields, leaving out URLs, counters, flags and
        // spam values.
        return "Warning{" +
                "warningToken=" + warningToken +
                ", authorToken='" + authorToken + '\'' +
                ", region='" + region + '\'' +
                ", type=" + type +
                ", creationDate=" + creationDate +
                ", address='" + address + '\'' +
                ", description='" + description + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }

}

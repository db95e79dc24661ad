/*
 * Each region runs a chain of three requests, each sent from the previous one's callback: types,
 * then POIs, then active ids. Icon downloads branch off while the types are saved. The pending
 * counter is shared by all the chains: it goes up just before each request is sent and down in
 * each callback path through finished(), so the flag clears only after the last answer. A failed
 * or malformed answer ends that region's chain but keeps the rows already saved.
 */
package com.renlelia.app.controller.app;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.renlelia.app.R;
import com.renlelia.app.controller._library.httpConnection.ConnCallback;
import com.renlelia.app.controller._library.httpConnection.ConnManager;
import com.renlelia.app.controller._library.httpConnection.ConnSingleton;
import com.renlelia.app.model.localDB.Poi;
import com.renlelia.app.model.localDB.PoiType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads, for each of the account's regions (the "regions" set and the automatic "region"),
 * the POI types with their icons (saved under filesDir/pois_icons/, as FixedRadarsActivity reads
 * them), then the POIs, then the ids of the active ones, into PoiType and Poi rows. A later run
 * updates the stored rows. AppManager's downloadingPois flag is set until every answer is in.
 */
public class PoisDownload {
    private static final String TAG = PoisDownload.class.getSimpleName();

    private final Context context;
    private final AppManager appManager;
    private final ConnManager connManager;
    private final String apiKey;
    /**
     * The pattern holds no time zone, so the server's updated values are read in the device's
     * default time zone.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    // Requests sent and not answered yet; the download ends when it drops to 0.
    private int pending = 0;

    public PoisDownload(Context context, AppManager appManager) {
        this.context = context.getApplicationContext();
        this.appManager = appManager;
        this.connManager = new ConnManager(this.context);
        // Read once here, so every request in this run uses the token the account had when the
        // object was built.
        this.apiKey = appManager.getAccount().getAccessToken();
    }

    public void start() {
        // Copied because the set returned by getStringSet must not be modified, and being a set, a
        // region named in both settings is fetched once.
        Set<String> regions = new HashSet<>(PreferenceManager.getDefaultSharedPreferences(context).getStringSet("regions", new HashSet<String>()));
        String region = PreferenceManager.getDefaultSharedPreferences(context).getString("region", "");
        if (!region.isEmpty())
            regions.add(region);
        // With no region, the flag is never set, so there is nothing to clear.
        if (regions.isEmpty())
            return;
        appManager.setDownloadingPois(true);
        for (String regionName : regions)
            downloadTypes(regionName);
    }

    private void downloadTypes(final String regionName) {
        // Counted before sending, so another region's answer arriving first cannot bring the
        // counter to 0 while this request is still out.
        pending++;
        connManager.getPoiTypes(apiKey, regionName, new ConnCallback() {
            @Override
            public void callback(int resultCode, HashMap<String, String> params, JSONObject result) {
                if (resultCode == ConnManager.API_OK) try {
                    JSONArray types = result.getJSONArray("types");
                    for (int i = 0; i < types.length(); i++)
                        saveType(types.getJSONObject(i));
                    // Called before finished() below, so the POI request is counted before this
                    // one is taken off: 1 goes to 2 and back to 1, never to 0. Icons queued by
                    // saveType are counted the same way.
                    downloadPois(regionName);
                } catch (JSONException | ParseException e) {
                    e.printStackTrace();
                }
                else Log.e(TAG, "getPoiTypes " + regionName + ": " + resultCode);
                finished();
            }
        });
    }

    private void saveType(JSONObject json) throws JSONException, ParseException {
        Calendar updated = parseDate(json.getString("updated"));
        PoiType type = PoiType.getPoiTypeByServerId(json.getInt("id"));
        // Counts as changed when the type is new, has no stored date, or has a later server date;
        // an equal date counts as unchanged.
        boolean changed = type == null || type.getUpdated() == null || type.getUpdated().before(updated);
        if (type == null)
            type = new PoiType(json.getInt("id"), json.getString("name"), json.getString("icon_url"), updated);
        type.setName(json.getString("name"));
        type.setIcon_url(json.getString("icon_url"));
        type.setUpdated(updated);
        type.save();
        // Drops the first character of icon_url, so "/icons/a.png" is stored as
        // pois_icons/icons/a.png and fetched from url_uploads + "icons/a.png".
        File icon = new File(context.getFilesDir(), "pois_icons" + File.separator + type.getIcon_url().substring(1));
        // A missing file is fetched again even when the type itself is unchanged.
        if (changed || !icon.exists())
            downloadIcon(context.getString(R.string.url_uploads) + type.getIcon_url().substring(1), icon);
    }

    private void downloadIcon(String url, final File icon) {
        pending++;
        // Goes straight to the shared queue as a raw byte request, not through ConnManager,
        // because the answer is an image, not JSON.
        ConnSingleton.getInstance(context).addToRequestQueue(new Request<byte[]>(Request.Method.GET, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Icon " + icon.getName() + ": " + error);
                // Failures count down too, or the flag would stay set.
                finished();
            }
        }) {
            @Override
            protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
                // Hands the bytes on unchanged, and the parsed cache headers let Volley's disk
                // cache serve them.
                return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(byte[] data) {
                // Creates pois_icons and any subfolder named in the icon path.
                icon.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(icon)) {
                    out.write(data);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Also reached after a write error, which is only printed.
                finished();
            }
        });
    }

    private void downloadPois(final String regionName) {
        pending++;
        connManager.getPois(apiKey, regionName, new ConnCallback() {
            @Override
            public void callback(int resultCode, HashMap<String, String> params, JSONObject result) {
                if (resultCode == ConnManager.API_OK) try {
                    JSONArray pois = result.getJSONArray("pois");
                    List<Poi> regionPois = new ArrayList<>();
                    for (int i = 0; i < pois.length(); i++) {
                        Poi poi = savePoi(pois.getJSONObject(i));
                        // POIs skipped because their type is unknown are also left out of the
                        // active-id update.
                        if (poi != null)
                            regionPois.add(poi);
                    }
                    // Sent before finished(), for the same counting reason as in downloadTypes.
                    downloadActiveIds(regionName, regionPois);
                } catch (JSONException | ParseException e) {
                    e.printStackTrace();
                }
                else Log.e(TAG, "getPois " + regionName + ": " + resultCode);
                finished();
            }
        });
    }

    /**
     * A poi whose type is not stored is skipped: the maps read its type's name and icon.
     */
    private Poi savePoi(JSONObject json) throws JSONException, ParseException {
        // This lookup works because this region's types were saved before its POI request was
        // sent.
        PoiType type = PoiType.getPoiTypeByServerId(json.getInt("type"));
        if (type == null)
            return null;
        // Matching on the server id updates an existing row instead of adding a second one.
        Poi poi = Poi.getPoiByServerID(json.getInt("id"));
        if (poi == null)
            poi = new Poi();
        poi.setPoiType(type);
        poi.setPoi_id(json.getInt("id"));
        poi.setDescription(json.getString("description"));
        poi.setSource(json.getString("source"));
        poi.setLane(json.getString("lane"));
        poi.setPk(json.getString("pk"));
        poi.setLatitude(json.getDouble("lat"));
        poi.setLongitude(json.getDouble("lng"));
        // Provisional: the active-ids answer overwrites it for every POI saved from this answer.
        poi.setActive(json.getBoolean("active"));
        poi.setUpdated(parseDate(json.getString("updated")));
        poi.save();
        return poi;
    }

    private void downloadActiveIds(final String regionName, final List<Poi> regionPois) {
        pending++;
        connManager.getActivePoisIds(apiKey, regionName, new ConnCallback() {
            @Override
            public void callback(int resultCode, HashMap<String, String> params, JSONObject result) {
                if (resultCode == ConnManager.API_OK) try {
                    JSONArray ids = result.getJSONArray("active");
                    Set<Integer> activeIds = new HashSet<>();
                    for (int i = 0; i < ids.length(); i++)
                        activeIds.add(ids.getInt(i));
                    for (Poi poi : regionPois) {
                        // A POI missing from the list becomes inactive, and ids with no POI in
                        // this answer are ignored. If this request fails, the flags from the POI
                        // answer stay.
                        poi.setActive(activeIds.contains(poi.getPoi_id()));
                        poi.save();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                else Log.e(TAG, "getActivePoisIds " + regionName + ": " + resultCode);
                finished();
            }
        });
    }

    private Calendar parseDate(String date) throws ParseException {
        Calendar calendar = Calendar.getInstance();
        // A string that does not match the pattern throws ParseException, which the callbacks
        // catch.
        calendar.setTime(dateFormat.parse(date));
        return calendar;
    }

    private void finished() {
        // The pre-decrement clears the flag when the count of outstanding requests reaches 0.
        if (--pending == 0)
            appManager.setDownloadingPois(false);
    }
}

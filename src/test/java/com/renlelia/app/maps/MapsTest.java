/*
 * Covers the POI download started by the home screen, the fixed-radars map and the warnings map,
 * and shares its setup helpers with other tests as public statics. Warnings come from the admin
 * account over ConnManager, a new user registers, signs in and picks regions, and restarting
 * HomeActivity downloads POI types, icons and POIs, which is awaited through AppManager's
 * downloading flag. Map checks take the GoogleMap that the map fragment hands over once the main
 * looper is idled, then inspect markers, info windows and the camera. Some scenarios recreate an
 * activity to check that its state survives and that only one map view remains.
 */
package com.renlelia.app.maps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;
import com.renlelia.app.AppTestBase;
import com.renlelia.app.R;
import com.renlelia.app.controller._library.httpConnection.ConnManager;
import com.renlelia.app.controller.app.AppManager;
import com.renlelia.app.controller.content.fixed_radars.FixedRadarsActivity;
import com.renlelia.app.controller.content.home.HomeActivity;
import com.renlelia.app.controller.content.map.MapActivity;
import com.renlelia.app.model.localDB.Poi;
import com.renlelia.app.model.localDB.PoiType;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The POI download, the fixed-radars map and the warnings map.
 */
public class MapsTest extends AppTestBase {
    /**
     * Logs in as the admin account and returns its apiKey, used to post warnings as a user other
     * than the one under test.
     */
    public static String adminKey() throws Exception {
        ConnManager api = new ConnManager(RuntimeEnvironment.getApplication());
        return call(cb -> api.login("admin@renlelia.test", "admin1234", cb)).getString("apiKey");
    }

    /** Another user (the admin) posts a warning with a map; returns its id. */
    public static int postWarning(String region, String type, String address, double lat, double lng) throws Exception {
        ConnManager api = new ConnManager(RuntimeEnvironment.getApplication());
        String key = adminKey();
        // The server's answer carries the new warning's id, which is reused as a string to attach
        // a 20-by-20 map bitmap to that warning.
        int id = call(cb -> api.sendWarning(key, region, type, address, lat, lng, "Junto a la rotonda", cb)).getInt("id");
        call(cb -> api.sendWarningMap(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888), String.valueOf(id), key, cb));
        return id;
    }

    /** A new user signs in and picks regions in the region picker. */
    public static HomeActivity newUserWithRegions(String... regions) {
        register("Lucía", "lucia@example.com", "secreto1");
        HomeActivity home = signIn("lucia@example.com", "secreto1");
        home.showRegionSelector();
        // Region names become their index in the regions preference array, which is what
        // updateSelectedRegions takes; the picker dialog is dismissed afterwards.
        String[] values = home.getResources().getStringArray(R.array.pref_regions_values);
        for (String region : regions)
            home.updateSelectedRegions(Arrays.asList(values).indexOf(region), true);
        ShadowDialog.getLatestDialog().dismiss();
        return home;
    }

    /** The app started again: the home screen's start downloads the POIs, and this waits for it. */
    public static HomeActivity restartHomeAndDownloadPois() {
        // A new HomeActivity is started and its POI download awaited; the fresh activity is
        // returned.
        HomeActivity home = startActivity(HomeActivity.class, new Intent());
        AppManager appManager = AppManager.getInstance(home);
        waitFor(() -> !appManager.isDownloadingPois());
        return home;
    }

    public static void setLocation(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        // The fine-location permission is granted before the fix is simulated.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // The fix is stamped with the current time and delivered as a GPS update; the idle lets
        // listeners on the main thread receive it.
        location.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static GoogleMap mapOf(Activity activity) {
        // The map arrives through a callback, so it is kept in a one-element array; the idle runs
        // that callback, and null is returned if it was not delivered.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    static Marker markerTitled(GoogleMap map, String title) {
        // Returns the first marker whose title equals title exactly and fails the test if none
        // does; calling equals on title copes with markers that have no title.
        for (Marker marker : map.getMarkers())
            if (title.equals(marker.getTitle()))
                return marker;
        throw new AssertionError("No marker " + title);
    }

    static String infoWindowText(GoogleMap map) {
        LinearLayout window = (LinearLayout) map.getInfoWindowView();
        StringBuilder text = new StringBuilder();
        // Each child of the info window is read as a TextView and followed by '|', so a title and
        // snippet give "Radar de tramo|A-2 PK 13.5|".
        for (int i = 0; i < window.getChildCount(); i++)
            text.append(((TextView) window.getChildAt(i)).getText()).append('|');
        return text.toString();
    }

    /** Opens a region's list on the home screen and waits for its warnings. */
    public static RecyclerView openRegion(HomeActivity home, String region, int warnings) {
        // Opens the region and waits until the list has at least the given number of items; at
        // least, because ad rows can add items.
        home.onRegionsListInteraction(region);
        waitFor(() -> {
            RecyclerView list = home.findViewById(R.id.warningsRV);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() >= warnings;
        });
        RecyclerView list = home.findViewById(R.id.warningsRV);
        // Measures and lays the list out at a fixed 480 by 4000 pixels, so that enough rows are
        // bound to child views for getChildAt to find the cards.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    @Test
    public void homeStartDownloadsTypesIconsAndPoisOfTheRegionsAndALaterRunUpdatesThem() throws Exception {
        newUserWithRegions("madrid", "sevilla");
        HomeActivity home = restartHomeAndDownloadPois();

        // The first download stores three POI types, writes each icon file and keeps POI 105
        // inactive.
        assertEquals(3, PoiType.countPoiTypes());
        File icon = new File(home.getFilesDir(), "pois_icons/icon_radar_fijo.png");
        byte[] png = Files.readAllBytes(icon.toPath());
        // Bytes 1 to 3 of a PNG file spell PNG, so this checks that the icon was saved as an
        // image.
        assertEquals("PNG", new String(png, 1, 3));
        assertEquals(7, Poi.countPois());               // madrid 5, sevilla 2
        assertEquals(6, Poi.countActivePois());         // madrid's 105 is not active
        Poi radar = Poi.getPoiByServerID(101);
        assertEquals("Radar fijo", radar.getPoiType().getName());
        assertEquals(40.4643, radar.getLatitude(), 1e-9);
        assertFalse(Poi.getPoiByServerID(105).isActive());

        // Stale local rows and a lost icon are put right by the next start.
        radar.setDescription("viejo");
        radar.save();
        Poi retired = Poi.getPoiByServerID(105);
        retired.setActive(true);
        retired.save();
        assertTrue(icon.delete());
        restartHomeAndDownloadPois();
        assertEquals(7, Poi.countPois());
        // The second start restores the server's description, the inactive state and the icon,
        // without duplicating rows.
        assertTrue(Poi.getPoiByServerID(101).getDescription().startsWith("Radar fijo en la A-6"));
        assertFalse(Poi.getPoiByServerID(105).isActive());
        assertArrayEquals(png, Files.readAllBytes(icon.toPath()));
    }

    @Test
    public void aRegionTheServerRefusesEndsTheDownloadWithTheOthersStored() {
        HomeActivity home = newUserWithRegions("valencia");
        // The stored region preference is overwritten with a region the server refuses, so the
        // next download ends there.
        android.preference.PreferenceManager.getDefaultSharedPreferences(home).edit().putString("region", "atlantida").apply();
        restartHomeAndDownloadPois();
        // The two POIs stored before the refusal remain.
        assertEquals(2, Poi.countPois());
    }

    @Test
    public void fixedRadarsMapShowsActivePoisAndWarningsWithTheirIconsAndKeepsItsCamera() throws Exception {
        postWarning("madrid", "control", "Calle de Alcalá 100, 28009 Madrid", 40.4215, -3.6760);
        HomeActivity home = newUserWithRegions("madrid");
        home = restartHomeAndDownloadPois();
        openRegion(home, "madrid", 1);
        setLocation(40.45, -3.70);

        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_fixed_radars, 0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // A location was set, so the menu action asks the radars map to use it.
        assertTrue(intent.getBooleanExtra("ownLocation", false));
        ActivityController<FixedRadarsActivity> controller = Robolectric.buildActivity(FixedRadarsActivity.class, intent).setup();
        GoogleMap map = mapOf(controller.get());

        // Four active radars plus the posted warning make five markers, and the counter shows the
        // same total.
        assertEquals(5, map.getMarkers().size());      // 4 active radars and the warning
        assertEquals(controller.get().getString(R.string.text_fixed_radars_counter) + " 5",
                ((TextView) controller.get().findViewById(R.id.fixed_radars_counterTV)).getText().toString());
        Marker radar = markerTitled(map, "Radar de tramo");
        assertNotNull(radar.getOptions().getIcon().getBitmap());
        map.clickMarker(radar);
        assertEquals("Radar de tramo|A-2 PK 13.5|", infoWindowText(map));
        Marker warning = markerTitled(map, "Calle de Alcalá 100, 28009 Madrid");
        // A control warning gets the control location icon.
        assertEquals(R.mipmap.ic_control_location, warning.getOptions().getIcon().getResourceId());
        map.clickMarker(warning);
        assertEquals("Calle de Alcalá 100, 28009 Madrid|Junto a la rotonda|", infoWindowText(map));

        // Centred on the own location; a rotation keeps where the user moved the camera.
        assertEquals(new LatLng(40.45, -3.70), map.getCameraPosition().target);
        assertEquals(12f, map.getCameraPosition().zoom, 0);
        assertTrue(map.isMyLocationEnabled());
        CameraPosition moved = new CameraPosition.Builder().target(new LatLng(40.40, -3.60)).zoom(14f).build();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(moved));
        // After recreation the map container holds a single child, so no second map was added, and
        // the moved camera at zoom 14 is restored.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.map)).getChildCount());
        CameraPosition restored = mapOf(controller.get()).getCameraPosition();
        assertEquals(moved.target, restored.target);
        assertEquals(14f, restored.zoom, 0);

        // A screen denser than 4.0 draws the icons too.
        RuntimeEnvironment.setQualifiers("+720dpi");
        GoogleMap dense = mapOf(Robolectric.buildActivity(FixedRadarsActivity.class, intent).setup().get());
        assertNotNull(markerTitled(dense, "Radar de tramo").getOptions().getIcon().getBitmap());
    }

    @Test
    public void withoutOwnLocationTheFixedRadarsMapShowsSpainFromMadrid() {
        FixedRadarsActivity radars = startActivity(FixedRadarsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FixedRadarsActivity.class));
        GoogleMap map = mapOf(radars);
        // With no location granted, the screen shows a location error and falls back to a camera
        // on Madrid at zoom 5 without the own-location layer; no POIs were downloaded, so no
        // markers appear.
        assertEquals(radars.getString(R.string.error_location_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(new LatLng(40.4165, -3.70256), map.getCameraPosition().target);
        assertEquals(5f, map.getCameraPosition().zoom, 0);
        assertFalse(map.isMyLocationEnabled());
        assertTrue(map.getMarkers().isEmpty());
    }

    @Test
    public void aWarningCardOpensTheWarningsMapOnItsMarker() throws Exception {
        postWarning("madrid", "radar", "Paseo del Prado 8, 28014 Madrid", 40.4138, -3.6921);
        postWarning("madrid", "control", "Gran Vía 1, 28013 Madrid", 40.4192, -3.6970);
        HomeActivity home = newUserWithRegions("madrid");
        RecyclerView list = openRegion(home, "madrid", 2);
        View card = null;
        // Finds the card whose address matches the first posted warning.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView address = list.getChildAt(i).findViewById(R.id.addressTV);
            if (address != null && address.getText().toString().startsWith("Paseo del Prado"))
                card = list.getChildAt(i);
        }
        card.findViewById(R.id.google_mapsIV).performClick();
        // The card's map image starts MapActivity, which shows both warnings and opens the clicked
        // warning's info window.
        MapActivity mapActivity = startActivity(MapActivity.class, shadowOf(home).getNextStartedActivity());
        GoogleMap map = mapOf(mapActivity);

        assertEquals(2, map.getMarkers().size());
        Marker marker = markerTitled(map, "Paseo del Prado 8, 28014 Madrid");
        assertEquals(R.mipmap.ic_radar_location, marker.getOptions().getIcon().getResourceId());
        assertEquals(marker, map.getInfoWindowMarker());
        assertEquals("Paseo del Prado 8, 28014 Madrid|Junto a la rotonda|", infoWindowText(map));
        // The camera sits on that warning at zoom 16, and the radar and control counters each read
        // 1.
        assertEquals(new LatLng(40.4138, -3.6921), map.getCameraPosition().target);
        assertEquals(16f, map.getCameraPosition().zoom, 0);
        assertTrue(((TextView) mapActivity.findViewById(R.id.radar_counterTV)).getText().toString().endsWith(" 1"));
        assertTrue(((TextView) mapActivity.findViewById(R.id.control_counterTV)).getText().toString().endsWith(" 1"));
        shadowOf(mapActivity).clickMenuItem(R.id.mapType_earth);
        // The earth menu item switches the map to terrain.
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.getMapType());

        // The counter bar fits both markers.
        mapActivity.findViewById(R.id.warnings_counterLL).performClick();
        LatLng centre = map.getCameraPosition().target;
        // Clicking the counter bar frames both markers, so the centre latitude is near (40.4138 +
        // 40.4192) / 2 = 40.4165.
        assertEquals((40.4138 + 40.4192) / 2, centre.latitude, 1e-3);
    }

    @Test
    public void theWarningsMapIgnoresAMapTypePickedBeforeItIsReadyAndKeepsOneMapOnARotation() throws Exception {
        int id = postWarning("madrid", "radar", "Paseo del Prado 8, 28014 Madrid", 40.4138, -3.6921);
        HomeActivity home = newUserWithRegions("madrid");
        openRegion(home, "madrid", 1);
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class,
                new Intent(home, MapActivity.class).putExtra("warningID", id)).create();
        // The map type is picked after create but before start, while the map is not ready, so the
        // map still comes up normal.
        shadowOf(controller.get()).clickMenuItem(R.id.mapType_satelite);
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, mapOf(controller.get()).getMapType());

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // Recreation leaves a single map view holding the one warning marker.
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.map)).getChildCount());
        assertEquals(1, mapOf(controller.get()).getMarkers().size());
    }
}

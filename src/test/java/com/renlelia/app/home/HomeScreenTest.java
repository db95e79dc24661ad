/*
 * Robolectric tests that drive HomeActivity with a simulated GPS fix and a shadowed Geocoder whose
 * postal code each test picks. They check that automatic location picks the region and the
 * subtitle, and that the settings and drawer entries open the expected screens and services. They
 * also check that a new start or a push message refreshes the shown warnings. setUpPosition runs
 * before every test and resets the shared static PostalCodes.code to "28013", so a test that needs
 * another place must set the code before the screen that looks it up starts.
 */
package com.renlelia.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.renlelia.app.R;
import com.renlelia.app.controller._library.util.SharedPreferencesUtil;
import com.renlelia.app.controller.app.AppManager;
import com.renlelia.app.controller.app.services.AudibleWarningsService;
import com.renlelia.app.controller.content.fixed_radars.FixedRadarsActivity;
import com.renlelia.app.controller.content.home.HomeActivity;
import com.renlelia.app.controller.content.profile.ProfileActivity;
import com.renlelia.app.controller.content.settings.SettingsActivity;
import com.renlelia.app.controller.fcm.MyFirebaseMessagingService;
import com.renlelia.app.model.localDB.Warning;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The region from the device's location, the settings, what the home screen does at start, and
 * its drawer.
 */
@Config(shadows = HomeScreenTest.PostalCodes.class)
public class HomeScreenTest extends HomeTestBase {

    /**
     * The one application object used for the permission grant, the location shadow and the
     * default preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A geocoder that answers one postal code for every position. */
    @Implements(Geocoder.class)
    public static class PostalCodes {
        /**
         * Static because Robolectric makes a new shadow for each Geocoder, so tests set the code
         * here rather than on an instance; it outlives each test until setUpPosition resets it.
         */
        static String code;

        /**
         * Ignores the coordinates and maxResults and returns exactly one Address whose only field
         * set is the postal code, so the region the app derives depends on code alone.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.getDefault());
            address.setPostalCode(code);
            return Collections.singletonList(address);
        }
    }

    @Before
    public void setUpPosition() {
        // Fine location is granted so the app's location lookup may run; the simulated fix below
        // is what it then reads.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.4168);
        here.setLongitude(-3.7038);
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        // The tests expect 28013 to resolve to the madrid region, shown as "Madrid".
        PostalCodes.code = "28013";
    }

    /**
     * commit() writes synchronously, so the flag is stored before the next activity reads it.
     */
    private void automaticLocation() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("automatic_location", true).commit();
    }

    /**
     * Polls until the warnings list exists and its shown address texts equal the given ones in
     * this exact order; any extra card, such as one from another region, keeps the wait going.
     */
    private static void waitForCards(HomeActivity home, String... addresses) {
        waitFor(() -> home.findViewById(R.id.warningsRV) != null
                && texts(home.findViewById(R.id.warningsRV), R.id.addressTV).equals(Arrays.asList(addresses)));
    }

    /**
     * Pedro reports in madrid and sevilla, but the fix geocodes to 28013, so only the madrid card
     * shows and "madrid" is saved as the region preference.
     */
    @Test
    public void automaticLocationShowsTheWarningsWhereTheDeviceIs() throws Exception {
        report("madrid", "radar", "A-6 km 10");
        report("sevilla", "control", "SE-30");
        automaticLocation();
        HomeActivity home = signInLucia();
        waitForCards(home, "A-6 km 10");
        assertEquals("Madrid", subtitle(home));
        assertEquals("madrid", SharedPreferencesUtil.get(app, "region", ""));
    }

    /**
     * 41001 maps to Sevilla, which has no warnings, so the toast is text_no_warnings followed by "
     * Sevilla". 99999 matches no region, so the error toast shows and the subtitle stays at
     * title_searching.
     */
    @Test
    public void aPlaceOutsideEveryRegionOrWithoutWarningsIsSaid() {
        automaticLocation();
        PostalCodes.code = "41001";
        HomeActivity home = signInLucia();
        waitFor(() -> (home.getString(R.string.text_no_warnings) + " Sevilla").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Sevilla", subtitle(home));

        PostalCodes.code = "99999";
        // The code is changed before this second screen starts so that its own lookup gets 99999.
        HomeActivity lost = startActivity(HomeActivity.class, new Intent(app, HomeActivity.class));
        assertEquals(home.getString(R.string.error_location_out_of_any_region), ShadowToast.getTextOfLatestToast());
        assertEquals(home.getString(R.string.title_searching), subtitle(lost));
    }

    @Test
    public void theSettingsFromTheDrawerTurnOnAutomaticLocation() throws Exception {
        report("madrid", "radar", "A-6 km 10");
        // Signs in and closes that screen, so the next HomeActivity is built by a controller whose
        // pause and resume the test drives.
        signInLucia().finish();
        ActivityController<HomeActivity> homeLife = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = homeLife.get();
        drawer(home, R.id.nav_settings);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
        // Pausing here lets the later resume act on the preferences changed in settings.
        homeLife.pause();

        ListView prefs = startActivity(SettingsActivity.class, opened).getListView();
        // The asserts show what each click does. Row 0 toggles the automatic-location checkbox and
        // row 2 turns on background_audible_warnings. Row 1 opens a list dialog whose third item
        // stores warnings_distance as "2000".
        click(prefs, 0);
        click(prefs, 2);
        click(prefs, 1);
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 2);
        assertTrue(((CheckBox) prefs.getChildAt(0).findViewById(android.R.id.checkbox)).isChecked());
        assertEquals("2000", SharedPreferencesUtil.get(app, "warnings_distance", "1000"));
        assertEquals(true, SharedPreferencesUtil.get(app, "background_audible_warnings", false));

        // On resume the screen now uses automatic location, so the madrid card appears without
        // choosing a region.
        homeLife.resume();
        waitForCards(home, "A-6 km 10");
    }

    /**
     * Position is passed as both the position and the id. getChildAt(position) needs every row
     * laid out as a child, which the tall screen qualifier of the base class gives. Idling runs
     * the click handlers and any dialog before the next step.
     */
    private static void click(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void atStartHomeRefreshesTheRolesRunsAndHearsNotifications() throws Exception {
        // The admin key is needed to change Lucía's status; her own key reports the warning whose
        // author status is later changed.
        String admin = call(cb -> conn.login("admin@renlelia.test", "admin1234", cb)).getString("apiKey");
        String lucia = call(cb -> conn.login("lucia@example.com", "clave1", cb)).getString("apiKey");
        int hers = call(cb -> conn.sendWarning(lucia, "madrid", "radar", "A-6 km 10", 40.4, -3.7, "", cb)).getInt("id");
        setRegions("madrid");
        signInLucia().finish();
        // Made read-only after signing in: the next start learns it.
        call(cb -> conn.changeAuthorStatusByWarning(String.valueOf(hers), admin, 1, cb));

        // A fresh start must load the new status from the server, so user_status turning 1 proves
        // the refresh at start.
        ActivityController<HomeActivity> life = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = life.get();
        AppManager manager = AppManager.getInstance(app);
        assertTrue(manager.is_home_activity_running());
        waitFor(() -> manager.getUser_status() == 1);
        RecyclerView cards = openFirstRegion(home);
        waitFor(() -> texts(cards, R.id.addressTV).size() == 1);
        // With read-only status, the add button shows the error_status_readOnly dialog instead of
        // the new-warning screen.
        home.findViewById(R.id.fab).performClick();
        assertEquals(home.getString(R.string.error_status_readOnly),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // A push of a new warning in the shown region refreshes it.
        int id = report("madrid", "control", "M-30");
        // The message carries the region, action "new_warning" and the new warning id as data;
        // because madrid is the shown region, its list gains "M-30".
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage("/topics/madrid",
                Map.of("region", "madrid", "action", "new_warning", "warning", String.valueOf(id))));
        waitFor(() -> texts(cards, R.id.addressTV).contains("M-30"));

        // Pausing clears the running flag that AppManager reported as set while the screen was
        // shown.
        life.pause();
        assertFalse(manager.is_home_activity_running());
    }

    /**
     * Covers each drawer entry in turn: the picker dialog, fixed radars with ownLocation set, the
     * profile result and starting and stopping AudibleWarningsService.
     */
    @Test
    public void theDrawerOpensThePickerProfileRadarsAndAudibleWarnings() throws Exception {
        report("madrid", "radar", "A-6 km 10");
        setRegions("madrid");
        HomeActivity home = signInLucia();
        RecyclerView cards = openFirstRegion(home);
        waitFor(() -> texts(cards, R.id.authorTV).size() == 1);

        drawer(home, R.id.nav_select_regions);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        drawer(home, R.id.nav_fixed_radars);
        Intent radars = shadowOf(home).getNextStartedActivity();
        assertEquals(FixedRadarsActivity.class.getName(), radars.getComponent().getClassName());
        assertTrue(radars.getBooleanExtra("ownLocation", false));

        // The profile's renamed author shows once it answers.
        drawer(home, R.id.nav_profile);
        // The profile is started for a result; its request code is replayed below as if the
        // profile had answered.
        ShadowActivity.IntentForResult profile = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(ProfileActivity.class.getName(), profile.intent.getComponent().getClassName());
        // The name is changed in the local database directly. Only a RESULT_OK carrying
        // needToRefreshWarningListFromDB makes home reload the cards from there.
        Warning.updateWarningsAuthorName("Pedro", "Pedro Gil");
        shadowOf(home).callOnActivityResult(profile.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("needToRefreshWarningListFromDB", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(cards, R.id.authorTV).get(0).endsWith("Pedro Gil"));

        drawer(home, R.id.nav_start_audible_warnings);
        // The start intent must carry the action "start_service_action", and the stop entry must
        // stop the same service class.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(AudibleWarningsService.class.getName(), start.getComponent().getClassName());
        assertEquals("start_service_action", start.getAction());
        drawer(home, R.id.nav_stop_audible_warnings);
        assertEquals(AudibleWarningsService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * performIdentifierAction runs the NavigationView's item listener as a tap would; idling lets
     * the started activity, dialog or service request land before the asserts.
     */
    private static void drawer(HomeActivity home, int entry) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(entry, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }
}

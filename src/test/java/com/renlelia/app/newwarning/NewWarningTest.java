/*
 * Drives the new-warning form end to end under Robolectric. Each test signs in, opens the form
 * through the home screen's add button, fills it in, and then checks toasts, the server's copy of
 * the warning read back through ConnManager, the server's push log and the local Warning table.
 * ShadowPlaceGeocoder replaces Geocoder in every test; signInWith resets its static line and fail
 * fields, so a test must change them only after signing in. Granted permissions, simulated GPS
 * fixes, camera and gallery results, and held touches on the record button play the user's part.
 * The click helper idles the main looper so that queued UI work runs before each assert.
 */
package com.renlelia.app.newwarning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.renlelia.app.AppTestBase;
import com.renlelia.app.R;
import com.renlelia.app.controller._library.httpConnection.ConnCallback;
import com.renlelia.app.controller._library.httpConnection.ConnManager;
import com.renlelia.app.controller._library.util.SharedPreferencesUtil;
import com.renlelia.app.controller.app.AppManager;
import com.renlelia.app.controller.content.home.HomeActivity;
import com.renlelia.app.controller.content.login.LoginActivity;
import com.renlelia.app.controller.content.new_warning.NewWarningActivity;
import com.renlelia.app.model.localDB.Warning;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The new-warning screen, opened from the home screen's add button, against the stand-in
 * server (static map included) and Robolectric's location, camera, recorder and player.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = NewWarningTest.ShadowPlaceGeocoder.class)
public class NewWarningTest extends AppTestBase {

    /** Geocoder: Madrid, or Barcelona east of 0, or nowhere in Spain, or no service at all. */
    @Implements(Geocoder.class)
    public static class ShadowPlaceGeocoder {
        /**
         * Address line returned instead of the longitude-based choice. Null restores that choice.
         */
        static String line;
        /**
         * When true, every lookup throws, as a geocoder with no service does.
         */
        static boolean fail;

        /**
         * Replaces Geocoder.getFromLocation. maxResults is ignored, and exactly one Spanish
         * address comes back unless fail is set.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
            if (fail) throw new IOException("Geocoder service not available");
            Address address = new Address(new Locale("es", "ES"));
            // The order of choice is: a set line wins; otherwise a longitude above 0 gives the
            // Barcelona line, and anything else, 0 included, gives the Madrid line. For example,
            // the device fix at longitude -3.7035 yields the Madrid line, and the map tap at
            // 2.1649 yields the Barcelona one.
            address.setAddressLine(0, line != null ? line : longitude > 0 ? "Passeig de Gràcia, 43, 08007 Barcelona, España" : "Calle de Alcalá, 1, 28014 Madrid, España");
            address.setCountryCode("ES");
            return Collections.singletonList(address);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Kept so that openForm and backHome can pause, stop, restart and resume the home screen
     * around the form, as the activity stack would.
     */
    private ActivityController<HomeActivity> homeController;

    /** Signs in as AppTestBase.signIn does, keeping the home screen's controller for its lifecycle. */
    private HomeActivity signInWith(String email, String password, String... favouriteRegions) {
        // Static shadow state outlives a test, so every sign-in resets it to a working service
        // with the longitude-based answer.
        ShadowPlaceGeocoder.line = null;
        ShadowPlaceGeocoder.fail = false;
        // The favourite regions are written before login so the home screen finds them when it is
        // set up. With no arguments the stored set is empty.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("regions", new HashSet<>(Arrays.asList(favouriteRegions))).apply();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.emailET)).setText(email);
        ((EditText) login.findViewById(R.id.passwordET)).setText(password);
        click(login, R.id.sign_inBT);
        // Login answers asynchronously, so the wait lasts until LoginActivity has started its next
        // activity, and the home screen is then built from that exact intent.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        homeController = Robolectric.buildActivity(HomeActivity.class, shadowOf(login).peekNextStartedActivity()).setup();
        return homeController.get();
    }

    /**
     * Registers the account Ana, then signs her in with the given favourite regions.
     */
    private HomeActivity newUser(String... favouriteRegions) {
        register("Ana", "ana@renlelia.test", "ana12345");
        return signInWith("ana@renlelia.test", "ana12345", favouriteRegions);
    }

    private void grantLocation() {
        // Granted at application level, so the form's later permission checks find both location
        // permissions in place.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private void deviceAt(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // The fix goes to the shadow LocationManager under the GPS provider, where the form's
        // location code picks it up.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
    }

    private void grantMedia() {
        // Granted together, so both the photo chooser and the recorder find their permissions
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }

    /** The add button opens the form over the home screen. */
    private NewWarningActivity openForm(HomeActivity home) {
        // The click only queues an intent. The home screen is paused and stopped by hand before
        // the form is started from that intent, in the order Android uses when one activity covers
        // another.
        home.findViewById(R.id.fab).performClick();
        homeController.pause().stop();
        return startActivity(NewWarningActivity.class, shadowOf(home).getNextStartedActivity());
    }

    /** The form has closed itself: the home screen comes back. */
    private void backHome(NewWarningActivity form) {
        // The form closes itself only after the server answers, hence the wait before the home
        // screen is brought back and the looper idled so work it posts on resume has run.
        waitFor(form::isFinishing);
        homeController.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling here lets handlers, toasts and dialogs posted by the click exist before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void touch(View view, int action, float x) {
        // Only the action and x vary. y is fixed at 1 and both times are 0, which is enough for
        // the record button's down and up handling.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 1, 0));
    }

    /** Presses the record button and holds it; the recorder writes its file meanwhile. */
    private static void pressRecord(NewWarningActivity form, int seconds) throws IOException {
        // Holding is modelled by idling the main looper for the given seconds between down and up,
        // so the chronometer and any recording timers run during that span.
        touch(form.findViewById(R.id.recordIB), MotionEvent.ACTION_DOWN, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        // Each file in the external .temp folder whose name starts with warningAudio is
        // overwritten with a fixed 16 bytes, so later playback and upload read a non-empty file.
        // listFiles gives null when the folder does not exist, so the recorder must have created
        // it by now.
        for (File file : new File(Environment.getExternalStorageDirectory(), ".temp").listFiles()) {
            if (file.getName().startsWith("warningAudio"))
                Files.write(file.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' ', 0, 0, 0, 0});
        }
    }

    /** Lifts the finger at x, on the button (1) or past it. */
    private static void releaseRecord(NewWarningActivity form, float x) {
        // An x of 1 lands on the button and keeps the note. The voice test lifts at 10000, outside
        // the button, which the form answers with a cancel.
        touch(form.findViewById(R.id.recordIB), MotionEvent.ACTION_UP, x);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The warning as the server holds it, or null when it has none with that id. */
    private JSONObject serverWarning(int id) {
        // The callback fills two references. The status reference is the one waitFor polls,
        // because data may itself be null.
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        AtomicReference<Integer> status = new AtomicReference<>();
        // Uses the signed-in account's token, so a sign-in must come first.
        new ConnManager(app).getWarningById(String.valueOf(id), AppManager.getInstance(app).getAccount().getAccessToken(), new ConnCallback() {
            @Override
            public void callback(int code, java.util.HashMap<String, String> headers, JSONObject data) {
                answer.set(data);
                status.set(code);
            }
        });
        waitFor(() -> status.get() != null);
        // Code 0 is success here. Any other code gives null, which the tests read as "no such
        // warning".
        return status.get() == 0 ? answer.get() : null;
    }

    private static boolean showsBitmap(ImageView view) {
        // A visible view counts as showing a real bitmap only when its bitmap's width differs from
        // the no_photo_available placeholder's intrinsic width. The placeholder or a non-bitmap
        // drawable both read as false.
        return view.isShown() && view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() != view.getResources().getDrawable(R.drawable.no_photo_available).getIntrinsicWidth();
    }

    @Test
    public void manualRadarWarningThenAutomaticWithPhotoAndVoiceShowInTheHomeList() throws Exception {
        // The spinner lists these as Barcelona then Madrid, so selecting index 1 below picks
        // Madrid.
        HomeActivity home = newUser("barcelona", "madrid");

        // A radar in a favourite region, without the device's location.
        NewWarningActivity form = openForm(home);
        assertEquals(form.getString(R.string.title_new_warning), ((Toolbar) form.findViewById(R.id.toolbar)).getSubtitle().toString());
        click(form, R.id.radio_radar);
        // With no location permission the form starts in the no-map mode, which is what shows the
        // region spinner.
        assertTrue(((RadioButton) form.findViewById(R.id.no_mapRB)).isChecked());
        Spinner regions = form.findViewById(R.id.regionS);
        assertEquals(Arrays.asList("Barcelona", "Madrid"), Arrays.asList(regions.getAdapter().getItem(0), regions.getAdapter().getItem(1)));
        regions.setSelection(1);
        ((EditText) form.findViewById(R.id.descriptionET)).setText("Radar móvil en la M-30");
        click(form, R.id.create_warningBT);
        backHome(form);
        assertTrue(ShadowToast.showedToast(form.getString(R.string.api_new_warning_ok)));
        JSONObject first = serverWarning(1);
        assertEquals(1, first.getInt("type"));
        assertEquals("Madrid", first.getString("address"));
        assertEquals("Radar m\\u00F3vil en la M-30", first.getString("description"));     // sent Java-escaped
        // The push carries the lowercase region key, while the warning's address holds the display
        // name.
        assertEquals("madrid", server.pushes().get(0).get("region"));

        // A minute later, one at the device's place with a photo and a voice note.
        SharedPreferencesUtil.put(app, "lastWarningPost", System.currentTimeMillis() - 61000);
        grantLocation();
        deviceAt(40.4169, -3.7035);
        grantMedia();
        NewWarningActivity second = openForm(home);
        // The static map arrives asynchronously after the fix and the address; a real bitmap in
        // the preview shows the whole location path ran.
        waitFor(() -> showsBitmap(second.findViewById(R.id.google_mapsIV)));
        // The shown address keeps a trailing space after the geocoder's line.
        assertEquals("Calle de Alcalá, 1, 28014 Madrid, España ", text(second, R.id.addressTV));
        click(second, R.id.radio_radar);

        click(second, R.id.select_photoIB);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent camera = shadowOf(second).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap shot = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.BLUE);
        // Writes a 640 x 480 JPEG to the URI the form passed as EXTRA_OUTPUT, as a camera app
        // would, before the result is delivered.
        try (OutputStream out = app.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(second).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(showsBitmap(second.findViewById(R.id.warning_photoIV)));

        // Every source now reports 3000 ms, so the player can prepare the recorded note and the
        // form can show its playback controls.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        pressRecord(second, 3);
        releaseRecord(second, 1);
        assertTrue(second.findViewById(R.id.play_pauseIB).isShown());

        click(second, R.id.create_warningBT);
        backHome(second);
        JSONObject other = serverWarning(2);
        assertEquals("madrid", server.pushes().get(1).get("region"));
        assertEquals(40.4169, other.getDouble("lat"), 1e-6);
        assertTrue(other.has("map_url") && other.has("photo_url") && other.has("audio_url"));
        // The local row is keyed by the server id 2 and must carry the same region and audio URL
        // as the server's copy.
        Warning stored = Warning.getWarningByWarningtoken(2);
        assertEquals("madrid", stored.getRegion());
        assertEquals(other.getString("audio_url"), stored.getAudio_url());

        // Both in Madrid's list, the second with its map and photo thumbnails.
        RecyclerView regionList = home.findViewById(R.id.regionsRV);
        // Clicking a region row loads that region's warnings into warningsRV.
        regionList.getChildAt(1).performClick();         // Barcelona, Madrid
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView warnings = home.findViewById(R.id.warningsRV);
        waitFor(() -> warnings.getChildCount() == 2);
        // Posted within the same second, the two may come in either order.
        boolean automaticFirst = warnings.getChildAt(0).findViewById(R.id.mapAndPhotoLL).isShown();
        View automatic = warnings.getChildAt(automaticFirst ? 0 : 1), manual = warnings.getChildAt(automaticFirst ? 1 : 0);
        assertEquals("Radar móvil en la M-30", ((TextView) manual.findViewById(R.id.descriptionTV)).getText().toString());
        assertFalse(manual.findViewById(R.id.mapAndPhotoLL).isShown());
        waitFor(() -> showsBitmap(automatic.findViewById(R.id.google_mapsIV)) && showsBitmap(automatic.findViewById(R.id.photoIV)));
    }

    @Test
    public void emptyDescriptionIsFlaggedAndASecondWarningWithinAMinuteIsRefused() {
        NewWarningActivity form = openForm(newUser("madrid"));
        // The type is never missing: the form starts on "control", as warnings_types[0].
        assertTrue(((RadioButton) form.findViewById(R.id.radio_control)).isChecked());
        ((EditText) form.findViewById(R.id.descriptionET)).setText("   ");
        // Spaces alone count as empty: the form shows the required-description toast and stays
        // open.
        click(form, R.id.create_warningBT);
        assertEquals(form.getString(R.string.text_required_description), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());

        ((EditText) form.findViewById(R.id.descriptionET)).setText("Control de alcoholemia");
        // Only 30 s since the last post, within the minute, so the form refuses, closes itself and
        // sends nothing; serverWarning(1) then finds no warning.
        SharedPreferencesUtil.put(app, "lastWarningPost", System.currentTimeMillis() - 30000);
        click(form, R.id.create_warningBT);
        assertEquals(form.getString(R.string.text_unable_post_yet), ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
        assertNull(serverWarning(1));
    }

    @Test
    public void automaticPlaceAfterPermissionNeedsAMapAndAnAddressInARegion() {
        HomeActivity home = newUser("madrid");
        deviceAt(40.4169, -3.7035);
        // The first geocoder lookup fails, so the fix has no address yet.
        ShadowPlaceGeocoder.fail = true;
        NewWarningActivity form = openForm(home);
        // Without the permission the form asks for it and offers the regions meanwhile.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(form).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(form.findViewById(R.id.regionS).isShown());
        waitFor(() -> form.findViewById(R.id.google_mapsIV).getVisibility() == View.VISIBLE);   // the country map

        grantLocation();
        // Grants are set on the shadow first, then the result is handed to the form by hand. Both
        // codes are 0, Android's PERMISSION_GRANTED.
        form.onRequestPermissionsResult(shadowOf(form).getLastRequestedPermission().requestCode,
                shadowOf(form).getLastRequestedPermission().requestedPermissions, new int[]{0, 0});
        click(form, R.id.mapRB);
        // With a fix but no address, the map mode shows the unavailable text and posting asks for
        // a map.
        assertEquals(form.getString(R.string.text_map_no_available), text(form, R.id.downloadingTV));
        assertTrue(ShadowToast.showedToast(form.getString(R.string.error_locationData_failed)));
        click(form, R.id.create_warningBT);
        assertEquals(form.getString(R.string.text_required_map), ShadowToast.getTextOfLatestToast());

        ShadowPlaceGeocoder.fail = false;
        // The service now works, but the address lies outside every region.
        ShadowPlaceGeocoder.line = "Rue de Rivoli, 75001 Paris, France";
        click(form, R.id.retryIB);
        waitFor(() -> showsBitmap(form.findViewById(R.id.google_mapsIV)));
        // A successful retry hides the retry button again.
        assertFalse(form.findViewById(R.id.retryIB).isShown());
        click(form, R.id.create_warningBT);
        // With the map in place, the check that stops this post is the region match; the server
        // receives nothing.
        assertEquals(form.getString(R.string.error_location_out_of_any_region), ShadowToast.getTextOfLatestToast());
        assertNull(serverWarning(1));
    }

    @Test
    public void aTapOnThePickerMapMovesTheWarning() throws Exception {
        // Without the device's location the form offers the map of the whole country.
        NewWarningActivity form = openForm(newUser("madrid"));
        // No fix is simulated, so the map mode starts from the form's default place.
        click(form, R.id.mapRB);
        waitFor(() -> form.findViewById(R.id.google_mapsIV).isShown());

        // Tapping the preview opens the picker: the subtitle changes and a MapFragment fills
        // pick_mapFL.
        click(form, R.id.google_mapsIV);
        assertEquals(form.getString(R.string.title_pick_location), ((Toolbar) form.findViewById(R.id.toolbar)).getSubtitle().toString());
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((MapFragment) form.getFragmentManager().findFragmentById(R.id.pick_mapFL)).getMapAsync(map::set);
        shadowOf(Looper.getMainLooper()).idle();
        // The picker's camera starts on the form's fixed latitude for when no device fix exists.
        assertEquals(40.4893538, map.get().getCameraPosition().target.latitude, 1e-6);
        // A tap at longitude 2.1649, above 0, gets the Barcelona line from the shadow geocoder.
        // The form then leaves the picker, and the warning's region becomes barcelona.
        map.get().clickMap(new LatLng(41.3917, 2.1649));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(form.getString(R.string.title_new_warning), ((Toolbar) form.findViewById(R.id.toolbar)).getSubtitle().toString());
        waitFor(() -> text(form, R.id.addressTV).startsWith("Passeig de Gràcia") && showsBitmap(form.findViewById(R.id.google_mapsIV)));
        click(form, R.id.create_warningBT);
        // Only finishing is awaited here; no home screen needs to come back for the server checks.
        waitFor(form::isFinishing);
        assertEquals("barcelona", server.pushes().get(0).get("region"));
        assertEquals(2.1649, serverWarning(1).getDouble("lng"), 1e-6);
    }

    @Test
    public void aGalleryPhotoIsScaledShownAndDeleted() throws Exception {
        // Robolectric's MediaStore.Images.Media.getBitmap reads no file and answers 100 x 100.
        NewWarningActivity form = openForm(newUser("madrid"));
        click(form, R.id.select_photoIB);
        // The camera and storage permissions come first; once granted the choice opens.
        assertNull(ShadowDialog.getLatestDialog());
        grantMedia();
        // Three zero codes answer the three permissions the photo path requested.
        form.onRequestPermissionsResult(shadowOf(form).getLastRequestedPermission().requestCode,
                shadowOf(form).getLastRequestedPermission().requestedPermissions, new int[]{0, 0, 0});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent gallery = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());

        // The picked URI is handed back as the result's data, and the form loads and scales it at
        // once.
        shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        ImageView photo = form.findViewById(R.id.warning_photoIV);
        Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        assertEquals(Arrays.asList(1008, 1008), Arrays.asList(shown.getWidth(), shown.getHeight()));   // to the form's width

        click(form, R.id.delete_photoIB);
        // Deleting hides both the photo and its delete button.
        assertFalse(photo.isShown());
        assertFalse(form.findViewById(R.id.delete_photoIB).isShown());
    }

    @Test
    public void aVoiceNoteIsRecordedPlayedCancelledAndDiscarded() throws Exception {
        HomeActivity home = newUser("madrid");
        grantMedia();
        NewWarningActivity form = openForm(home);
        // Every recorded note reports 4000 ms, the length the playback checks below rely on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        TextView chronometer = form.findViewById(R.id.chronometer);

        // Lifted past the button: dropped.
        pressRecord(form, 2);
        // 10000 is far past the button, so the two-second recording is dropped with a toast and no
        // play button.
        releaseRecord(form, 10000);
        assertEquals(form.getString(R.string.action_record_canceled), ShadowToast.getTextOfLatestToast());
        assertFalse(form.findViewById(R.id.play_pauseIB).isShown());

        // Held 16 s: the chronometer warns that the end is near; lifted on the button: kept.
        pressRecord(form, 16);
        assertTrue(form.findViewById(R.id.recordingIV).isShown());
        assertTrue(chronometer.getText().toString().matches("00:1[56]\\.\\d\\d"));      // it ticks every 10 ms
        // At 16 s held, the chronometer already shows the finished colour; releasing on the button
        // resets it to white.
        assertEquals(form.getColor(R.color.finished), chronometer.getCurrentTextColor());
        releaseRecord(form, 1);
        assertEquals(form.getColor(R.color.white), chronometer.getCurrentTextColor());
        assertTrue(form.findViewById(R.id.delete_audioIB).isShown());

        click(form, R.id.play_pauseIB);
        assertTrue(form.findViewById(R.id.stopIB).isShown());
        // Playback advances with looper time. After 2 s the chronometer reads 00:02; after 3 s
        // more, 5 s in all passes the 4000 ms length, so the stop button hides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(chronometer.getText().toString().startsWith("00:02"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(form.findViewById(R.id.stopIB).isShown());        // played to the end

        click(form, R.id.delete_audioIB);
        assertEquals(form.getString(R.string.action_audio_discarded), ShadowToast.getTextOfLatestToast());
        assertFalse(form.findViewById(R.id.play_pauseIB).isShown());
        ((EditText) form.findViewById(R.id.descriptionET)).setText("");
        click(form, R.id.create_warningBT);
        // With the note gone and the text empty, the description rule still blocks posting.
        assertEquals(form.getString(R.string.text_required_description), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAdminPostsAgainAtOnceAndARefusalShowsTheServersReason() {
        NewWarningActivity form = openForm(signInWith("admin@renlelia.test", "admin1234", "madrid"));
        ((EditText) form.findViewById(R.id.descriptionET)).setText("Radar en la A-6");
        // 10 s since the last post would be refused for an ordinary user. The admin's post goes on
        // to the server.
        SharedPreferencesUtil.put(app, "lastWarningPost", System.currentTimeMillis() - 10000);
        server.reset();                                  // the session is no longer known
        click(form, R.id.create_warningBT);
        // The refusal toast carries the server's own reason text rather than a string resource.
        waitFor(() -> "Clave de API no válida".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(form.isFinishing());
        assertTrue(server.pushes().isEmpty());
        // A refused post leaves no push and no local warning, and the form stays open.
        assertFalse(Warning.existsWarningByToken(1));
    }

    @Test
    public void leavingTheFormWhileTheWarningIsSentKeepsTheAppRunning() {
        HomeActivity home = newUser("madrid");
        home.findViewById(R.id.fab).performClick();
        homeController.pause().stop();
        // Built directly rather than through openForm, so this test holds the controller needed to
        // destroy the form.
        ActivityController<NewWarningActivity> controller = Robolectric.buildActivity(NewWarningActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        ((EditText) controller.get().findViewById(R.id.descriptionET)).setText("Control en la M-30");
        controller.get().findViewById(R.id.create_warningBT).performClick();
        controller.pause().stop().destroy();             // back, before the server answers
        // The request reaches the server even though the form is gone.
        assertEquals("Control en la M-30", serverWarning(1).optString("description"));
        // The queued callback now runs against the destroyed form; the test passes when this idle
        // throws nothing.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

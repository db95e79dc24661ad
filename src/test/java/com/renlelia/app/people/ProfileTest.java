/*
 * Drives the profile screen end to end from the home screen's drawer. A user is registered and
 * signed in, and the test starts the profile activity from the intent the drawer asked for. Fields
 * are typed, and a photo comes from answering the camera or gallery request with JPEG bytes behind
 * a content Uri. Saving hands the result back to home, and the checks then read the local Account,
 * the server's person record and the author line of warning rows. openProfile must run before
 * save, because save returns the result against the request it recorded in opened.
 */
package com.renlelia.app.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.renlelia.app.R;
import com.renlelia.app.controller.app.AppManager;
import com.renlelia.app.controller.content.home.HomeActivity;
import com.renlelia.app.controller.content.profile.ProfileActivity;
import com.renlelia.app.model.localDB.Account;
import com.renlelia.app.model.localDB.Warning;

import java.io.ByteArrayInputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends PeopleTestBase {

    private HomeActivity home;
    /**
     * Set by openProfile and reused by save, so home receives the result for the same request it
     * made.
     */
    private ShadowActivity.IntentForResult opened;

    @Before
    public void grantCameraAndStorage() {
        // Granted before each test so permission checks in the photo flow pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The home screen's drawer item. */
    private ProfileActivity openProfile() {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_profile, 0);
        // The drawer action only makes home ask for the screen. Robolectric records that intent,
        // and the test starts the activity from it.
        opened = shadowOf(home).getNextStartedActivityForResult();
        return startActivity(ProfileActivity.class, opened.intent);
    }

    /** Saves the form, waits until the screen closes and hands its result back to the home screen. */
    private Intent save(ProfileActivity profile) {
        click(profile.findViewById(R.id.update_profileBT));
        // Saving goes through the server, so the result only exists once the screen is finishing.
        waitFor(profile::isFinishing);
        // Forwarding the result runs home's own result handling, which the author checks after a
        // save rely on.
        shadowOf(home).receiveResult(opened.intent, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        return shadowOf(profile).getResultIntent();
    }

    /** The photo button, then the camera (0) or the gallery (1): the intent the screen starts. */
    private static Intent pickPhoto(ProfileActivity profile, int source) {
        click(profile.findViewById(R.id.select_photoIB));
        // The photo button opens a dialog whose positive button leads to a list of sources. The
        // clicked position chooses 0 for the camera or 1 for the gallery.
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        dialog().getListView().performItemClick(null, source, source);
        // The intent the chosen source started, which answer later uses as the request.
        return shadowOf(profile).getNextStartedActivityForResult().intent;
    }

    /** The camera or gallery answers with an image at that Uri. */
    private static void answer(ProfileActivity profile, Intent request, Uri image, Bitmap picture) {
        // Registering the bytes first makes the screen's read of that Uri through the content
        // resolver return the picture.
        shadowOf(profile.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(jpeg(picture)));
        shadowOf(profile).receiveResult(request, Activity.RESULT_OK, new Intent().setData(image));
    }

    private static String text(ProfileActivity profile, int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    private static void type(ProfileActivity profile, int id, String text) {
        ((EditText) profile.findViewById(id)).setText(text);
    }

    private static String author(RecyclerView warnings) {
        // Lays the list out again so the first row shows current data. The author text ends with a
        // newline and then the name, which is why the checks use endsWith.
        return ((TextView) layout(warnings).getChildAt(0).findViewById(R.id.authorTV)).getText().toString();
    }

    private static Account account() {
        return AppManager.getInstance(RuntimeEnvironment.getApplication()).getAccount();
    }

    private static JSONObject person(String apiKey) {
        // The server's record for the user behind that key.
        return call(cb -> api().getPerson(apiKey, cb));
    }

    @Test
    public void changeNameAndPhoneSetAndDeleteAPhotoThenSeeTheNewNameOnOnesWarnings() throws Exception {
        register("Ana", "ana@x.test", "clave1");
        home = signIn("ana@x.test", "clave1");
        String key = account().getAccessToken();
        // Ana's own warning, so the first Madrid row carries her name.
        postWarning(key);
        RecyclerView warnings = openMadrid(home);
        assertTrue(author(warnings).endsWith("\nAna"));

        ProfileActivity profile = openProfile();
        assertEquals("Ana", text(profile, R.id.user_nameET));
        assertEquals("ana@x.test", text(profile, R.id.emailTV));
        assertEquals("", text(profile, R.id.phone_numberET));
        assertFalse(isShown(profile.findViewById(R.id.delete_photoIB)));
        // The trailing space must not survive: the author line and the server name later read "Ana
        // María" without it.
        type(profile, R.id.user_nameET, "Ana María ");
        type(profile, R.id.phone_numberET, "600 111 222");
        Intent camera = pickPhoto(profile, 0);
        // Camera flow: the screen names an output Uri in EXTRA_OUTPUT, and the 800 by 400 red
        // picture is served from that Uri.
        answer(profile, camera, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), picture(800, 400, Color.RED));
        // The extra must be true for a change that affects warning rows; here the author name
        // changed.
        assertTrue(save(profile).getBooleanExtra("needToRefreshWarningListFromDB", false));
        assertTrue(author(warnings).endsWith("\nAna María"));
        // The phone is stored exactly as typed, spaces included.
        assertEquals("600 111 222", account().getPhone());
        assertEquals("Ana María", person(key).getString("name"));
        assertEquals(account().getPhoto_url(), person(key).getString("photo_url"));

        // The next visit shows the photo; delete it.
        ProfileActivity again = openProfile();
        ImageView photo = again.findViewById(R.id.profilePhotoCIV);
        // The stored photo loads on its own schedule. Waiting until it is a bitmap makes sure the
        // photo is in place before delete is clicked.
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);
        click(again.findViewById(R.id.delete_photoIB));
        assertTrue(save(again).getBooleanExtra("needToRefreshWarningListFromDB", false));
        assertNull(account().getPhoto_url());
        // After a delete, the local URL is null and the server record has no photo_url field at
        // all.
        assertFalse(person(key).has("photo_url"));
    }

    @Test
    public void badFieldsAreFlaggedAndAnUnchangedFormIsNotSent() {
        register("Ana", "ana@x.test", "clave1");
        home = signIn("ana@x.test", "clave1");
        ProfileActivity profile = openProfile();
        // A name of only spaces counts as empty, and letters are not a phone number. Both errors
        // appear after a single click.
        type(profile, R.id.user_nameET, "  ");
        type(profile, R.id.phone_numberET, "abc");
        click(profile.findViewById(R.id.update_profileBT));
        assertEquals(profile.getString(R.string.error_field_required), ((EditText) profile.findViewById(R.id.user_nameET)).getError().toString());
        assertEquals(profile.getString(R.string.error_invalid_phone), ((EditText) profile.findViewById(R.id.phone_numberET)).getError().toString());

        type(profile, R.id.user_nameET, "Ana");
        // Back to the stored values (name Ana, empty phone). The screen sees no change, shows a
        // toast and stays open.
        type(profile, R.id.phone_numberET, "");
        click(profile.findViewById(R.id.update_profileBT));
        assertEquals(profile.getString(R.string.text_no_changes), ShadowToast.getTextOfLatestToast());
        assertFalse(profile.isFinishing());

        // Offline, then with a session the server no longer knows: nothing changes and the form stays.
        type(profile, R.id.user_nameET, "Ana María");
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the save stops with a dialog and the local name stays Ana. The
        // network is restored before the next attempt so that call can reach the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        click(profile.findViewById(R.id.update_profileBT));
        assertEquals(profile.getString(R.string.error_internet_disconnected), dialogMessage());
        assertEquals("Ana", account().getUserName());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // After the reset the server no longer knows the session, so the save ends in an
        // auth-failure toast. The form stays open, the progress bar is hidden again and the local
        // name is unchanged.
        server.reset();
        click(profile.findViewById(R.id.update_profileBT));
        waitFor(() -> profile.getString(R.string.api_auth_failure).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(profile.isFinishing());
        assertFalse(isShown(profile.findViewById(R.id.profilePB)));
        assertEquals("Ana", account().getUserName());
    }

    @Test
    public void aGalleryPhotoReplacesTheOldOneOnOnesWarningsEvenAfterACancelledOrFailedPick() throws Exception {
        // Ana gets a blue 64 by 64 photo and a warning through the API before signing in, so home
        // loads her old photo URL.
        String key = apiKey("Ana", "ana@x.test");
        call(cb -> api().sendProfilePhoto(picture(64, 64, Color.BLUE), key, cb));
        int warning = postWarning(key);
        home = signIn("ana@x.test", "clave1");
        openMadrid(home);
        String old = account().getPhoto_url();
        // The locally stored warning copies its author's photo URL.
        assertEquals(old, Warning.getWarningByWarningtoken(warning).getAuthor_photo_url());

        ProfileActivity profile = openProfile();
        Intent gallery = pickPhoto(profile, 1);
        // A green 300 by 500 gallery pick is taken first. The cancelled pick and the empty pick
        // that follow must not discard it.
        answer(profile, gallery, Uri.parse("content://media/external/images/media/7"), picture(300, 500, Color.GREEN));
        shadowOf(profile).receiveResult(pickPhoto(profile, 1), Activity.RESULT_CANCELED, null);
        shadowOf(profile).receiveResult(pickPhoto(profile, 1), Activity.RESULT_OK, null);   // a pick that brings nothing
        type(profile, R.id.phone_numberET, "600 111 222");
        assertTrue(save(profile).getBooleanExtra("needToRefreshWarningListFromDB", false));
        assertNotEquals(old, account().getPhoto_url());
        assertEquals(account().getPhoto_url(), person(key).getString("photo_url"));
        // The stored warning's author photo follows the new URL once home has handled the result.
        assertEquals(account().getPhoto_url(), Warning.getWarningByWarningtoken(warning).getAuthor_photo_url());
    }
}

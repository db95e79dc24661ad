/*
 * Checks what a single warning card shows and does for a warning posted by another account. This
 * covers its texts, counters and images, the menu actions of a regular user and of the admin,
 * sharing, and the map, comments, photo and audio it opens. Each test posts warnings through
 * CardsTestBase, signs in through the login screen and opens the region, then clicks the card's
 * views and popup menus. Results are checked on the card and in the local Warning table, and,
 * where an action reaches the server, by reading it back through ConnManager.
 */
package com.renlelia.app.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlelia.app.R;
import com.renlelia.app.controller.app.AppManager;
import com.renlelia.app.controller.content.comments.CommentsActivity;
import com.renlelia.app.controller.content.home.HomeActivity;
import com.renlelia.app.controller.content.home.WarningsListAdapter;
import com.renlelia.app.controller.content.map.MapActivity;
import com.renlelia.app.model.localDB.Warning;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class WarningCardsTest extends CardsTestBase {

    private static String text(View card, int id) {
        // The text of the TextView with that id inside the card; a view of another kind fails the
        // cast.
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private static Warning stored(String id) {
        // The local row of a warning; postWarning returns ids as strings, so they are parsed here.
        return Warning.getWarningByWarningtoken(Integer.parseInt(id));
    }

    private static void grantStorage(HomeActivity home) {
        // Sharing and opening the photo both write the photo into external storage, where decode
        // reads it back.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The image a FileProvider uri of the app gives (its paths map "temp" to external .temp/). */
    private static Bitmap decode(Uri uri) {
        // Accepts only the app's FileProvider authority and its "temp" path, then reads .temp/
        // plus the uri's last segment under external storage.
        assertEquals("com.renlelia.app.provider", uri.getAuthority());
        assertEquals("temp", uri.getPathSegments().get(0));
        return BitmapFactory.decodeFile(new File(Environment.getExternalStorageDirectory(), ".temp/" + uri.getLastPathSegment()).getPath());
    }

    @Test
    public void cardShowsTheWarningWithItsImagesCountsAndAuthor() throws Exception {
        String key = apiKey("Pedro", "pedro@example.com");
        // The author's profile photo makes the card load an author image, which the wait below
        // needs.
        call(cb -> conn().sendProfilePhoto(Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888), key, cb));
        // The description contains a newline, which the card shows as a space; the photo and the
        // audio are both posted.
        String id = postWarning(key, "Radar en la\nsalida 5", true, true);
        // One comment gives the counter "1", and "1 nuevo" for a user who has not read it yet.
        call(cb -> conn().sendCommentByWarning(id, key, "Sigue ahí", cb));
        HomeActivity home = newUserOpensRegion(1);

        AppManager appManager = AppManager.getInstance(home);
        Warning warning = stored(id);
        waitFor(() -> appManager.getBitmapFromCache(warning.getPhoto_url()) != null
                && appManager.getBitmapFromCache(warning.getMap_url()) != null
                && appManager.getBitmapFromCache(warning.getAuthor_photo_url()) != null);
        View card = card(home, 0);
        assertEquals(home.getColor(R.color.radar), ((ColorDrawable) card.findViewById(R.id.header_line).getBackground()).getColor());
        assertEquals("Calle de Alcalá 1", text(card, R.id.addressTV));
        assertEquals("Radar en la salida 5", text(card, R.id.descriptionTV));
        assertEquals("Confirmaciones: 0", text(card, R.id.validatedTV));
        assertEquals("Finalizaciones: 0", text(card, R.id.finishedTV));
        assertEquals("Publicado por:\nPedro", text(card, R.id.authorTV));
        assertEquals("1", text(card, R.id.counterTV));
        assertEquals("1 nuevo", text(card, R.id.newCounterTV));
        Bitmap thumbnail = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.photoIV)).getDrawable()).getBitmap();
        // The 200-pixel-wide photo is shown as a thumbnail 75 pixels wide.
        assertEquals(75, thumbnail.getWidth());
        assertTrue(card.findViewById(R.id.google_mapsIV).isShown());
        assertTrue(card.findViewById(R.id.audioIV).isClickable());
        // The spam box is hidden from a regular user; the admin test below finds it shown.
        assertFalse(card.findViewById(R.id.spamLL).isShown());
    }

    @Test
    public void userConfirmsFinishesAndReportsAWarningOfAnotherAccount() throws Exception {
        String id = postWarning(apiKey("Pedro", "pedro@example.com"), "Radar en la M-30", false, false);
        HomeActivity home = newUserOpensRegion(1);
        View menu = card(home, 0).findViewById(R.id.menuIV);
        // performClick returns false because a regular user's author photo has no click listener.
        assertFalse(card(home, 0).findViewById(R.id.authorPhotoCIV).performClick());

        menu.performClick();
        // A regular user gets these four items; the admin test below shows three delete items
        // added after them.
        assertEquals(Arrays.asList("Denunciar", "Confirmar aviso", "Ya no está", "Compartir"), popupTitles());

        choose(menu, R.string.menu_verify);
        waitFor(() -> toasted(home, R.string.api_validation_ok));
        assertEquals("Confirmaciones: 1", text(card(home, 0), R.id.validatedTV));
        assertEquals(1, stored(id).getValidated());

        // A second confirmation by the same user is refused, and the local count stays at 1.
        choose(menu, R.string.menu_verify);
        waitFor(() -> dialogSays(home.getString(R.string.api_too_much_validations_failure)));
        assertEquals(1, stored(id).getValidated());

        choose(menu, R.string.menu_finished);
        waitFor(() -> toasted(home, R.string.api_finished_ok));
        assertEquals("Finalizaciones: 1", text(card(home, 0), R.id.finishedTV));

        choose(menu, R.string.menu_spam);
        // Spam reason 1 sets the warning's spam_photo flag.
        pick(1);
        waitFor(() -> toasted(home, R.string.api_spam_ok));
        assertEquals(1, stored(id).getSpam_photo());
    }

    @Test
    public void shareOffersTheWarningsTextAndLocationToEachApp() throws Exception {
        postWarning(apiKey("Pedro", "pedro@example.com"), "Radar en la M-30", true, true);
        HomeActivity home = newUserOpensRegion(1);
        grantStorage(home);
        // Two fake apps register to receive ACTION_SEND of images, so the warning is shared with a
        // chooser that holds one intent per app.
        for (String app : new String[]{"org.example.mail", "com.twitter.android"}) {
            ComponentName component = new ComponentName(app, app + ".Share");
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addDataType("image/*");
            shadowOf(home.getPackageManager()).addActivityIfNotPresent(component);
            shadowOf(home.getPackageManager()).addIntentFilterForActivity(component, filter);
        }

        choose(card(home, 0).findViewById(R.id.menuIV), R.string.menu_share);
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Intent twitter = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // The chooser does not fix which app's intent is its main one and which is the first of
        // its initial intents, so they are swapped when needed.
        if (mail.getPackage().equals("com.twitter.android")) {
            twitter = mail;
            mail = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        }
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The first app gets the full text: the type, the address, a maps link with the
        // coordinates, the description and the audio's upload url.
        assertTrue(text, text.contains("Radar móvil\nCalle de Alcalá 1\nLocalización: http://maps.google.com/?q=40.42,-3.7\nDescripción:\nRadar en la M-30"));
        assertTrue(text, text.contains("\nAudio: http://api.service.example/uploads/warning_1_audio_"));
        String tweet = twitter.getStringExtra(Intent.EXTRA_TEXT);
        // The second app gets a shorter text with the region in capitals, ending with the maps
        // link.
        assertTrue(tweet, tweet.contains("-MADRID-") && tweet.endsWith("\nLOC:http://maps.google.com/?q=40.42,-3.7"));
        Uri photo = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream is a FileProvider uri whose file holds the full 200-pixel-wide photo.
        assertEquals(200, decode(photo).getWidth());
    }

    @Test
    public void cardOpensItsMapPhotoAudioAndComments() throws Exception {
        String id = postWarning(apiKey("Pedro", "pedro@example.com"), "Radar en la M-30", true, true);
        HomeActivity home = newUserOpensRegion(1);
        grantStorage(home);
        // With location permission granted and GPS on, the map is opened with ownLocation set.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(home.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        View card = card(home, 0);
        card.findViewById(R.id.google_mapsIV).performClick();
        Intent map = shadowOf(home).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        // The map and comments screens receive the warning's id, under the extras "warningID" and
        // "warningToken".
        assertEquals(Integer.parseInt(id), map.getIntExtra("warningID", -1));
        assertTrue(map.getBooleanExtra("ownLocation", false));

        card.findViewById(R.id.commentLL).performClick();
        Intent comments = shadowOf(home).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(Integer.parseInt(id), comments.getIntExtra("warningToken", -1));
        card.findViewById(R.id.photoIV).performClick();
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent photo = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, photo.getAction());
        assertEquals("image/*", photo.getType());
        assertTrue((photo.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(200, decode(photo.getData()).getWidth());
        String audio = home.getString(R.string.url_uploads) + stored(id).getAudio_url();
        // The clip's full upload url is registered with ShadowMediaPlayer as 3000 ms long, so the
        // adapter's player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(3000, 0));
        card.findViewById(R.id.audioIV).performClick();
        WarningsListAdapter adapter = (WarningsListAdapter) cards(home).getAdapter();
        // The audio icon plays that url through the adapter's own player and shows its media
        // controller.
        waitFor(() -> adapter.getmPlayer().isPlaying());
        assertEquals(DataSource.toDataSource(audio), shadowOf(adapter.getmPlayer()).getDataSource());
        assertTrue(adapter.getmController().isShowing());
    }

    @Test
    public void adminDeletesAWarningsPhotoThenTheWarningAndTheListFollows() throws Exception {
        String key = apiKey("Pedro", "pedro@example.com");
        postWarning(key, "Control en Cibeles", false, false);
        String id = postWarning(key, "Radar en la M-30", true, false);
        HomeActivity home = openRegion(ADMIN, "admin1234", 2);
        View menu = cardOf(home, "Radar en la M-30").findViewById(R.id.menuIV);
        // The admin sees the spam box that regular users don't.
        assertTrue(cardOf(home, "Radar en la M-30").findViewById(R.id.spamLL).isShown());
        menu.performClick();
        assertEquals(Arrays.asList("Denunciar", "Confirmar aviso", "Ya no está", "Compartir", "Borrar foto",
                "Borrar descripción", "Borrar aviso"), popupTitles());

        choose(menu, R.string.menu_delete_photo);
        // The deletion dialog is confirmed without checking an item; then the photo goes from the
        // card, from the local row and from the server.
        pick(-1);
        waitFor(() -> toasted(home, R.string.api_delete_warning_photo_ok));
        assertFalse(cardOf(home, "Radar en la M-30").findViewById(R.id.photoIV).isShown());
        assertNull(stored(id).getPhoto_url());
        String adminKey = AppManager.getInstance(home).getAccount().getAccessToken();
        assertFalse(call(cb -> conn().getWarningById(id, adminKey, cb)).has("photo_url"));

        choose(cardOf(home, "Radar en la M-30").findViewById(R.id.menuIV), R.string.menu_delete);
        pick(-1);
        // Deleting the whole warning leaves one card, the other warning, and removes the local
        // row.
        waitFor(() -> toasted(home, R.string.api_delete_ok) && cards(home).getChildCount() == 1);
        assertEquals("Control en Cibeles", text(card(home, 0), R.id.descriptionTV));
        assertFalse(Warning.existsWarningByToken(Integer.parseInt(id)));
        // The server's list of today's warnings in the region keeps only the other one.
        assertEquals(1, call(cb -> conn().getWarningByRegionAndDate(adminKey, new SimpleDateFormat("yyyy-MM-dd").format(new Date()), REGION, cb)).getJSONArray("warnings").length());
    }

    @Test
    public void adminMakesTheAuthorReadOnlyAndDeletesTheAuthorsPhoto() throws Exception {
        String key = apiKey("Pedro", "pedro@example.com");
        call(cb -> conn().sendProfilePhoto(Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888), key, cb));
        String id = postWarning(key, "Radar en la M-30", false, false);
        HomeActivity home = openRegion(ADMIN, "admin1234", 1);
        // For the admin, the author's photo opens a menu of its own.
        View photo = card(home, 0).findViewById(R.id.authorPhotoCIV);

        choose(photo, R.string.admin_change_status);
        // Status item 1 is read-only: the dialog ends with "SOLO LECTURA" and the server reports
        // status 1 for the author.
        pick(1);
        waitFor(() -> dialogSays(home.getString(R.string.api_change_warning_author_status_ok) + "\nSOLO LECTURA"));
        assertEquals(1, call(cb -> conn().getUserRoles(key, cb)).getInt("status"));

        choose(photo, R.string.admin_delete_image);
        pick(-1);
        // Deleting the author's image clears it from the local warning and from the author's
        // profile on the server.
        waitFor(() -> dialogSays(home.getString(R.string.api_delete_warning_author_photo_ok)));
        assertNull(stored(id).getAuthor_photo_url());
        assertFalse(call(cb -> conn().getPerson(key, cb)).has("photo_url"));
    }
}

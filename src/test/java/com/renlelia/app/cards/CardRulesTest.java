/*
 * Checks rules of the cards' menus that span more than one step. An admin's confirmed deletion
 * must hit the warning it was asked for, even after the list was refreshed in between. Refusals
 * from the server and a lost network must show their messages and change no counter. A card
 * rebound before its images arrive must keep its own images. The tests build on CardsTestBase:
 * warnings posted by another account, a sign-in that opens the region, and the choose and pick
 * helpers for popup menus and dialogs.
 */
package com.renlelia.app.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renlelia.app.R;
import com.renlelia.app.controller.app.AppManager;
import com.renlelia.app.controller.content.home.HomeActivity;
import com.renlelia.app.model.localDB.Warning;

import org.json.JSONObject;
import org.junit.Test;

public class CardRulesTest extends CardsTestBase {

    @Test
    public void aFieldDeletionConfirmedAfterTheListChangedHitsTheWarningItWasAskedFor() throws Exception {
        // Both warnings carry an audio clip, so both cards start with a clickable audio icon.
        String key = apiKey("Pedro", "pedro@example.com");
        String asked = postWarning(key, "Radar en la M-30", false, true);
        String other = postWarning(key, "Control en Cibeles", false, true);
        HomeActivity home = openRegion(ADMIN, "admin1234", 2);
        // This only opens the confirmation dialog; the deletion is sent when pick confirms it.
        choose(cardOf(home, "Radar en la M-30").findViewById(R.id.menuIV), R.string.menu_delete_audio);

        // While the admin confirms, a new warning's push refreshes the list.
        postWarning(key, "Helicóptero en la A-6", false, false);
        // The same local broadcast a push sends makes the home screen reload its list while the
        // dialog is still open.
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("NotificationArrival").putExtra("needToRefreshWarningList", true));
        waitFor(() -> cards(home).getChildCount() == 3);
        // -1 confirms the dialog without checking any item.
        pick(-1);
        waitFor(() -> toasted(home, R.string.api_delete_warning_audio_ok));

        // Only the warning chosen from its card lost its audio, locally and on its card, whatever
        // positions the cards have after the reload.
        assertNull(Warning.getWarningByWarningtoken(Integer.parseInt(asked)).getAudio_url());
        assertNotNull(Warning.getWarningByWarningtoken(Integer.parseInt(other)).getAudio_url());
        assertFalse(cardOf(home, "Radar en la M-30").findViewById(R.id.audioIV).isClickable());
        assertTrue(cardOf(home, "Control en Cibeles").findViewById(R.id.audioIV).isClickable());
    }

    @Test
    public void refusalsAndALostNetworkShowTheirMessagesAndChangeNoCount() throws Exception {
        String id = postWarning(apiKey("Pedro", "pedro@example.com"), "Radar en la M-30", false, false);
        HomeActivity home = newUserOpensRegion(1);
        View menu = card(home, 0).findViewById(R.id.menuIV);
        // The first ending is accepted, and a second one on the same warning is refused with a
        // dialog.
        choose(menu, R.string.menu_finished);
        waitFor(() -> toasted(home, R.string.api_finished_ok));
        choose(menu, R.string.menu_finished);
        waitFor(() -> dialogSays(home.getString(R.string.api_too_much_endings_failure)));
        // The first spam report, with its first reason, is accepted with a toast; the second is
        // refused with another toast.
        for (int toast : new int[]{R.string.api_spam_ok, R.string.api_too_much_spam_failure}) {
            choose(menu, R.string.menu_spam);
            pick(0);
            waitFor(() -> toasted(home, toast));
        }

        // With no active network, verifying shows the disconnection dialog at once, with no wait,
        // and sends nothing.
        shadowOf(home.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        choose(menu, R.string.menu_verify);
        assertTrue(dialogSays(home.getString(R.string.error_internet_disconnected)));

        Warning stored = Warning.getWarningByWarningtoken(Integer.parseInt(id));
        JSONObject onServer = call(cb -> conn().getWarningById(id, AppManager.getInstance(home).getAccount().getAccessToken(), cb));
        // Only the accepted actions count: one ending and one spam report locally, while the
        // server still shows validated at 0 and spam at 1.
        assertEquals(1, stored.getFinished());
        assertEquals(1, stored.getSpam());
        assertEquals(0, onServer.getInt("validated"));
        assertEquals(1, onServer.getInt("spam"));
    }

    @Test
    public void aCardRecycledBeforeItsImagesArriveKeepsItsOwnMapAndPhoto() throws Exception {
        String key = apiKey("Pedro", "pedro@example.com");
        String asked = postWarning(key, "Radar en la M-30", true, false);
        String other = postWarning(key, "Control en Cibeles", true, false);
        HomeActivity home = newUserOpensRegion(2);
        AppManager manager = AppManager.getInstance(home);
        Warning recycled = Warning.getWarningByWarningtoken(Integer.parseInt(asked));
        Warning own = Warning.getWarningByWarningtoken(Integer.parseInt(other));
        // All four images must be cached before the test removes two of them again.
        waitFor(() -> manager.getBitmapFromCache(own.getMap_url()) != null && manager.getBitmapFromCache(own.getPhoto_url()) != null
                && manager.getBitmapFromCache(recycled.getMap_url()) != null && manager.getBitmapFromCache(recycled.getPhoto_url()) != null);
        afterPhotoDownloads();                           // a card bound twice may still be fetching its own

        // As a fast scroll does: the other warning's card is bound to this one, whose images are
        // no longer cached, and at once back to its own.
        RecyclerView list = cards(home);
        // The holder currently showing the control warning.
        RecyclerView.ViewHolder card = list.getChildViewHolder(cardOf(home, "Control en Cibeles"));
        // With the radar's images no longer cached, binding to it must start new downloads.
        manager.removeBitmapFromCache(recycled.getMap_url());
        manager.removeBitmapFromCache(recycled.getPhoto_url());
        // The control's holder is bound to the radar's position and then at once back to its own,
        // while the radar's downloads are still under way.
        list.getAdapter().onBindViewHolder(card, list.getChildAdapterPosition(cardOf(home, "Radar en la M-30")));
        list.getAdapter().onBindViewHolder(card, card.getAdapterPosition());
        // After the radar's images are cached again, the holder must still show the control's own
        // map and photo, the very bitmaps in the cache, and not the late ones.
        waitFor(() -> manager.getBitmapFromCache(recycled.getMap_url()) != null && manager.getBitmapFromCache(recycled.getPhoto_url()) != null);
        assertSame(manager.getBitmapFromCache(own.getMap_url()), image(card.itemView.findViewById(R.id.google_mapsIV)));
        assertSame(manager.getBitmapFromCache(own.getPhoto_url()), image(card.itemView.findViewById(R.id.photoIV)));
    }

    private static Object image(ImageView view) {
        // The bitmap behind an ImageView; a drawable that isn't a BitmapDrawable fails the cast,
        // and with it the test.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }
}

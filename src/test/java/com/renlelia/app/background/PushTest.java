/*
 * Checks that data pushes about warnings reach the app through MyFirebaseMessagingService and
 * change the local warnings, the home screen's list and the notifications. A warning is posted to
 * the test server, and the server is asked to push for it. The newest payload in the server's
 * pushes list is then handed straight to the service's onMessageReceived as a RemoteMessage, so
 * each test handles exactly what the server produced. Results are read from the local Warning
 * table, the shown RecyclerView and the shadowed NotificationManager. The tests rely on
 * AppTestBase's server, call and waitFor, and on the MapsTest helpers for users, regions and
 * warnings.
 */
package com.renlelia.app.background;

import static com.renlelia.app.maps.MapsTest.adminKey;
import static com.renlelia.app.maps.MapsTest.newUserWithRegions;
import static com.renlelia.app.maps.MapsTest.openRegion;
import static com.renlelia.app.maps.MapsTest.postWarning;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.renlelia.app.AppTestBase;
import com.renlelia.app.R;
import com.renlelia.app.controller._library.httpConnection.ConnManager;
import com.renlelia.app.controller.app.AppManager;
import com.renlelia.app.controller.content.home.HomeActivity;
import com.renlelia.app.controller.content.login.LoginActivity;
import com.renlelia.app.controller.fcm.MyFirebaseMessagingService;
import com.renlelia.app.model.localDB.Warning;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Pushes of new and deleted warnings, and the FCM token.
 */
public class PushTest extends AppTestBase {

    /**
     * The Robolectric application; notifications() and the preference edits go through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The server's push for a new warning (asked by notificationReady), delivered to the app. */
    private static int pushNewWarning(String region, String address) throws Exception {
        // Posts through the MapsTest helper, which returns the new warning's numeric id; the id is
        // then passed to notificationReady as a string together with the admin key.
        int id = postWarning(region, "control", address, 40.42, -3.70);
        ConnManager api = new ConnManager(RuntimeEnvironment.getApplication());
        String key = adminKey();
        // notificationReady only makes the server record a payload in its pushes list;
        // deliverLastPush is what brings that payload into the app.
        call(cb -> api.notificationReady(region, String.valueOf(id), key, cb));
        deliverLastPush();
        return id;
    }

    private static void deliverLastPush() {
        // Takes the payload the server recorded last; with no payload recorded, get(size - 1) is
        // get(-1) and throws, which fails the test.
        List<Map<String, String>> pushes = server.pushes();
        deliver(pushes.get(pushes.size() - 1));
    }

    private static void deliver(Map<String, String> data) {
        // A fresh service is set up for every delivery, and the payload arrives from the
        // "/topics/news" sender, as a topic message would.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage("/topics/news", data));
    }

    private List<Notification> notifications() {
        // Every notification the app has posted and not cancelled, as the shadow keeps them; the
        // list is empty when there are none.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static void closeTheApp() {
        // Creates and then destroys a home screen, so that no activity is left running when the
        // next push comes; the tests that call this expect the push to be handled as with the app
        // closed.
        Robolectric.buildActivity(HomeActivity.class).setup().pause().stop().destroy();
    }

    @Test
    public void withTheHomeScreenRunningPushesRefreshTheShownRegion() throws Exception {
        // One warning exists before the region is opened, which is why openRegion waits for
        // exactly 1 card.
        postWarning("madrid", "radar", "Paseo del Prado 8, 28014 Madrid", 40.4138, -3.6921);
        HomeActivity home = newUserWithRegions("madrid");
        RecyclerView list = openRegion(home, "madrid", 1);

        int id = pushNewWarning("madrid", "Gran Vía 1, 28013 Madrid");
        // The push must both store the warning and grow the shown list from 1 to 2, and with the
        // home screen in front it posts no notification.
        waitFor(() -> Warning.existsWarningByToken(id) && list.getAdapter().getItemCount() == 2);
        assertTrue(notifications().isEmpty());

        String key = adminKey();
        // Deleting through the API makes the server record a delete push, which is delivered the
        // same way as the new-warning push.
        call(cb -> new ConnManager(app).deleteWarning(String.valueOf(id), key, cb));
        deliverLastPush();
        // The delete push shrinks the list back to 1 and removes the local row.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertFalse(Warning.existsWarningByToken(id));
    }

    @Test
    public void withTheAppClosedAPushPostsANotificationWhoseTapOpensTheWarning() throws Exception {
        newUserWithRegions("madrid");
        closeTheApp();
        int id = pushNewWarning("madrid", "Gran Vía 1, 28013 Madrid");
        // Waiting until the warning is stored gives the service time to finish the push before the
        // notification is read.
        waitFor(() -> Warning.existsWarningByToken(id));

        Notification notification = notifications().get(0);
        assertEquals(app.getString(R.string.default_notification_channel_id), notification.getChannelId());
        // The region key is "madrid", yet the title names it "Madrid"; the big text counts the new
        // warnings, here 1.
        assertTrue(notification.extras.getString(Notification.EXTRA_TITLE).endsWith(" - Nuevo aviso en Madrid"));
        assertTrue(notification.extras.getString(Notification.EXTRA_BIG_TEXT).endsWith("Avisos nuevos: 1"));

        // The PendingIntent behind a tap is unwrapped to its saved Intent and used to start the
        // login screen; the login screen then starts the home screen, which must show the single
        // warning and leave no notification behind.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        LoginActivity login = startActivity(LoginActivity.class, tap);
        HomeActivity home = startActivity(HomeActivity.class, shadowOf(login).getNextStartedActivity());
        RecyclerView list = openRegionShown(home);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(notifications().isEmpty());
    }

    private static RecyclerView openRegionShown(HomeActivity home) {
        // Polls until the warnings list exists, has an adapter and has at least one item, because
        // the home screen opens the region by itself from the tapped notification.
        waitFor(() -> {
            RecyclerView list = home.findViewById(R.id.warningsRV);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        });
        // The list is looked up again because the one found inside the lambda can't leave it.
        return home.findViewById(R.id.warningsRV);
    }

    @Test
    public void noNotificationForOwnWarningsOtherRegionsDeletionsBadPayloadsOrWhenTurnedOff() throws Exception {
        newUserWithRegions("madrid");
        closeTheApp();
        int own = postWarning("madrid", "radar", "Calle Mayor 1, 28013 Madrid", 40.41, -3.70);
        // Storing this id as the last created notification warning marks the coming push as the
        // user's own, so it must not notify.
        AppManager.getInstance(app).setLast_created_notification_warning_id(own);
        // The payload is built by hand with the three keys a new-warning push carries, so it can
        // be changed step by step below.
        Map<String, String> data = new HashMap<>();
        data.put("region", "madrid");
        data.put("action", "new_warning");
        data.put("warning", String.valueOf(own));
        deliver(data);
        // The user's own warning is still stored, even though no notification is posted for it.
        waitFor(() -> Warning.existsWarningByToken(own));

        // A push for a region the user has not chosen.
        pushNewWarning("sevilla", "Avenida de la Constitución 1, 41004 Sevilla");
        // The same payload sent again, first as a deletion and then with no region key at all.
        data.put("action", "delete_warning");
        deliver(data);
        data.remove("region");
        deliver(data);
        // Turning off new_warning_notifications must silence the following push while its warning
        // is still stored, as the next wait checks.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("new_warning_notifications", false).apply();
        int silent = pushNewWarning("madrid", "Gran Vía 1, 28013 Madrid");
        waitFor(() -> Warning.existsWarningByToken(silent));
        // None of the pushes in this test posted a notification.
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void aNewTokenIsMarkedSentAndAnnounced() {
        // A one-element array so the anonymous receiver can set the flag; it is registered for
        // "registrationComplete" before the token arrives.
        boolean[] told = {false};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told[0] = true;
            }
        }, new IntentFilter("registrationComplete"));
        // onNewToken is called directly; the service must both set sentTokenToServer in the
        // default preferences and send the local broadcast.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-1");
        waitFor(() -> told[0]);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", false));
    }
}

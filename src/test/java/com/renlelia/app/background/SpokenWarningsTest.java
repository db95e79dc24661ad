/*
 * Checks that AudibleWarningsService speaks a nearby radar or warning through TextToSpeech while
 * it runs with an ongoing notification, and that it stops itself when it can't or shouldn't run.
 * Each test starts the service through Robolectric with the "start_service_action" intent. The
 * speech engine counts as ready only once the test calls engineReady, which fires the
 * OnInitListener that ShadowTextToSpeech kept from the service's TextToSpeech. Location fixes come
 * from MapsTest.setLocation, and the spoken sentences are read back from that same TextToSpeech.
 * The distance tests store warnings_distance as the string "500" and move the device along a
 * meridian by small steps in latitude.
 */
package com.renlelia.app.background;

import static com.renlelia.app.maps.MapsTest.newUserWithRegions;
import static com.renlelia.app.maps.MapsTest.openRegion;
import static com.renlelia.app.maps.MapsTest.postWarning;
import static com.renlelia.app.maps.MapsTest.restartHomeAndDownloadPois;
import static com.renlelia.app.maps.MapsTest.setLocation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.speech.tts.TextToSpeech;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;
import com.renlelia.app.AppTestBase;
import com.renlelia.app.R;
import com.renlelia.app.controller._library.util.SharedPreferencesUtil;
import com.renlelia.app.controller.app.services.AudibleWarningsService;
import com.renlelia.app.controller.content.home.HomeActivity;
import com.renlelia.app.model.localDB.Warning;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * AudibleWarningsService speaks the nearest radar or warning.
 */
public class SpokenWarningsTest extends AppTestBase {

    /**
     * The Robolectric application, used for intents, preferences and the shadowed
     * NotificationManager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private ServiceController<AudibleWarningsService> startService() {
        Intent start = new Intent(app, AudibleWarningsService.class).setAction("start_service_action");
        // Creates the service and delivers the start intent once, with start id 1, as the system
        // would after startService.
        ServiceController<AudibleWarningsService> service = Robolectric.buildService(AudibleWarningsService.class, start).create().startCommand(0, 1);
        waitFor(() -> true);
        return service;
    }

    /** The speech engine answers the service's TextToSpeech. */
    private static void engineReady(int status) {
        // Completes the service's speech-engine setup with the given status: SUCCESS lets it
        // speak, and ERROR, as the last test shows, makes it stop itself. It reaches the
        // TextToSpeech created last, which is the service's as long as nothing else has created
        // one since.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(status);
    }

    private static List<String> spoken() {
        // Everything the service's TextToSpeech has been asked to say so far, in order.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    private Notification ongoing() {
        // The service's ongoing notification, posted under id 1; null when it has not been posted
        // yet or has been removed.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    @Test
    public void startedFromHomeItSpeaksANearRadarOnceAndStopsFromItsNotification() throws Exception {
        newUserWithRegions("madrid");
        HomeActivity home = restartHomeAndDownloadPois();
        // The location is set before the service starts, and it is far enough from the radar that
        // nothing is said at first.
        setLocation(40.50, -3.7932);
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_start_audible_warnings, 0);
        // The menu item only records a start request and sets audible_warnings; the test takes the
        // recorded intent and runs the service with it itself.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("start_service_action", start.getAction());
        assertTrue((Boolean) SharedPreferencesUtil.get(app, "audible_warnings", false));
        ServiceController<AudibleWarningsService> service = Robolectric.buildService(AudibleWarningsService.class, start).create().startCommand(0, 1);
        // Once the engine reports SUCCESS, the ongoing notification appears with the
        // text_notification_title title.
        engineReady(TextToSpeech.SUCCESS);
        waitFor(() -> ongoing() != null);
        assertEquals(app.getString(R.string.text_notification_title), ongoing().extras.getString(Notification.EXTRA_TITLE));
        assertTrue(spoken().isEmpty());

        // About 500 m before the A-6 radar (101), then nearer: it is spoken once.
        setLocation(40.4688, -3.7932);
        // Two fixes inside the radar's range give a single sentence, so a radar already announced
        // is not spoken again; the engine is also set to Spanish for Spain.
        setLocation(40.4663, -3.7932);
        assertEquals(List.of("A 500 metros. Radar fijo en la A-6 sentido Madrid, limitado a 80 km/h"), spoken());
        assertEquals(new Locale("es", "ES"), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getCurrentLanguage());

        boolean[] uiTold = {false};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                uiTold[0] = true;
            }
        }, new IntentFilter("stop_service_action"));
        // The notification's first action is its stop button; sending it must make the service
        // stop itself and tell the UI through the "stop_service_action" broadcast.
        ongoing().actions[0].actionIntent.send();
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(uiTold[0]);
        // Only after destroy are the ongoing notification removed and audible_warnings reset to
        // false.
        service.destroy();
        assertNull(ongoing());
        assertFalse((Boolean) SharedPreferencesUtil.get(app, "audible_warnings", true));
    }

    @Test
    public void aWarningIsSpokenWithinTheChosenDistanceOnlyWhileRecentOrLatelyValidated() throws Exception {
        postWarning("madrid", "radar", "Paseo del Prado 8, 28014 Madrid", 40.4138, -3.6921);
        openRegion(newUserWithRegions("madrid"), "madrid", 1);
        Warning warning = Warning.getAllWarningsWithMap().get(0);
        Calendar created = Calendar.getInstance();
        // Backdating creation by three hours makes the warning old enough that only a recent
        // validation can make it speakable.
        created.add(Calendar.HOUR_OF_DAY, -3);
        warning.setCreationDate(created);
        warning.save();
        // With 500 stored here, a warning counts as within range up to 550 m; the 567 m fix stays
        // silent because it is out of range, and the 534 m fix because of the warning's age.
        SharedPreferencesUtil.put(app, "warnings_distance", "500");
        setLocation(40.4138 + 0.0051, -3.6921);     // 567 m: out of 500 + 50
        startService();
        engineReady(TextToSpeech.SUCCESS);
        setLocation(40.4138 + 0.0048, -3.6921);     // 534 m, but 3 h old and never validated
        assertTrue(spoken().isEmpty());

        Calendar validated = Calendar.getInstance();
        validated.add(Calendar.HOUR_OF_DAY, -1);
        warning.setValidated(1);
        // last_validation is kept as text in "yyyy-MM-dd HH:mm:ss"; setting it one hour back, with
        // validated at 1, makes the old warning speakable again.
        warning.setLast_validation(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(validated.getTime()));
        warning.save();
        setLocation(40.4138 + 0.0047, -3.6921);     // 523 m
        Locale spanish = new Locale("es", "ES");
        // For the 523 m fix the sentence gives "530 metros". The address loses its postal code,
        // which leaves the two spaces after the comma, and the sentence ends with the creation
        // time as a Spanish weekday and HH:mm.
        assertEquals(List.of("Radar móvil a 530 metros. En Paseo del Prado 8,  Madrid. Junto a la rotonda. Aviso creado el "
                + new SimpleDateFormat("EEEE", spanish).format(created.getTime()) + " a las "
                + new SimpleDateFormat("HH:mm", spanish).format(created.getTime())), spoken());
    }

    @Test
    public void aWarningFoundBeforeTheSpeechEngineIsReadyIsSpokenOnceItIsAndAFartherOneOnceTheFirstIsLeftBehind() throws Exception {
        postWarning("madrid", "radar", "Paseo del Prado 8, 28014 Madrid", 40.4138, -3.6921);
        // The control sits 0.01° of latitude north of the radar, about 1.1 km further along the
        // same meridian.
        postWarning("madrid", "control", "Paseo de Recoletos 2, 28001 Madrid", 40.4238, -3.6921);
        openRegion(newUserWithRegions("madrid"), "madrid", 2);
        SharedPreferencesUtil.put(app, "warnings_distance", "500");
        setLocation(40.4138 - 0.0027, -3.6921);     // 300 m before the radar
        startService();
        // The radar is already in range, but nothing can be said before the engine is ready.
        assertTrue(spoken().isEmpty());
        engineReady(TextToSpeech.SUCCESS);
        setLocation(40.4138 - 0.0026, -3.6921);
        // The first fix after the engine is ready gives the radar at "290 metros", and it gives it
        // once.
        assertEquals(1, spoken().size());
        assertTrue(spoken().get(0).startsWith("Radar móvil a 290 metros. En Paseo del Prado 8"));

        // Past the radar (611 m behind), the control 500 m ahead: spoken by the next fix at the latest.
        setLocation(40.4238 - 0.0045, -3.6921);
        // At 0.0045° and then 0.0044° south of the control, the radar is behind and the control
        // roughly 500 m ahead; by the second fix its sentence has followed, with a distance in the
        // 400s.
        setLocation(40.4238 - 0.0044, -3.6921);
        assertEquals(2, spoken().size());
        assertTrue(spoken().get(1).startsWith("Control policial a 4"));
    }

    @Test
    public void itStopsWithoutStartActionLocationPermissionOrSpeechAndWhenTheAppIsRemovedUnlessAllowedInBackground() {
        // No location has been set yet in this test, and the service stops itself at once without
        // posting its notification.
        ServiceController<AudibleWarningsService> refused = startService();
        assertTrue(shadowOf(refused.get()).isStoppedBySelf());
        assertNull(ongoing());
        refused.destroy();

        setLocation(40.0, -3.0);
        Intent noAction = new Intent(app, AudibleWarningsService.class);
        // Without the start action the service stops as well, and it offers no binding.
        ServiceController<AudibleWarningsService> unasked = Robolectric.buildService(AudibleWarningsService.class, noAction).create().startCommand(0, 1);
        assertTrue(shadowOf(unasked.get()).isStoppedBySelf());
        assertNull(unasked.get().onBind(noAction));
        unasked.destroy();
        ServiceController<AudibleWarningsService> speechless = startService();
        assertFalse(shadowOf(speechless.get()).isStoppedBySelf());
        // The engine's ERROR status stops a service that was running until then.
        engineReady(TextToSpeech.ERROR);
        assertTrue(shadowOf(speechless.get()).isStoppedBySelf());
        speechless.destroy();
        ServiceController<AudibleWarningsService> service = startService();
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        SharedPreferencesUtil.put(app, "background_audible_warnings", true);
        // With background_audible_warnings on, removing the app's task leaves the service running;
        // with it off, the service asks for its own class to be stopped and removes the
        // notification.
        service.get().onTaskRemoved(null);
        assertNull(shadowOf(app).getNextStoppedService());
        SharedPreferencesUtil.put(app, "background_audible_warnings", false);
        service.get().onTaskRemoved(null);
        assertEquals(AudibleWarningsService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(ongoing());
    }
}

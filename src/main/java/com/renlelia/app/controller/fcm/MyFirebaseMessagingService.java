/*
 * Handles Firebase Cloud Messaging events for the app. A token refresh only records a preference
 * flag and sends a local "registrationComplete" broadcast. A data message carrying "region",
 * "action" and "warning" fields is dispatched by matching its action against the
 * notification_actions string array. A new warning is fetched from the server and stored when the
 * local database lacks it, and then either broadcast to a running home activity or shown as a
 * system notification filtered by the user's region preferences. A deletion is only broadcast to a
 * running home activity, and the AppManager singleton supplies the last created and deleted
 * warning ids, the home-activity flag and a running notification counter.
 */
package com.renlelia.app.controller.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renlelia.app.R;
import com.renlelia.app.controller._library.httpConnection.ConnCallback;
import com.renlelia.app.controller._library.httpConnection.ConnManager;
import com.renlelia.app.controller._library.util.ConnectionUtil;
import com.renlelia.app.controller._library.util.SharedPreferencesUtil;
import com.renlelia.app.controller._library.util.StringUtil;
import com.renlelia.app.controller.app.App;
import com.renlelia.app.controller.app.AppManager;
import com.renlelia.app.controller.content.login.LoginActivity;
import com.renlelia.app.model.localDB.Account;
import com.renlelia.app.model.localDB.Warning;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no per-instance state beyond the log tag; every callback works from its own locals, the
 * default SharedPreferences and the AppManager singleton.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    /**
     * Called when a new FCM registration token is generated.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token");

        sendRegistrationToServer(token);
    }

    /**
     * Marks the token as sent and notifies listeners that registration is complete.
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        // Persist the flag on SharedPreferences
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag goes into the default preferences that listeners read; apply() updates the
        // in-memory value at once and writes to disk asynchronously, so the broadcast below
        // already sees true.
        sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();

        // Notify UI that app token is ready to use.
        Intent registrationComplete = new Intent("registrationComplete");
        // Only receivers registered in this process through LocalBroadcastManager for the
        // "registrationComplete" action get this intent.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Called when message is received.
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String senderId = remoteMessage.getFrom();
        Log.d(TAG, "New notification from: " + senderId);

        // Logs every data pair before parsing, so a payload that later fails to parse can still be
        // seen in the log.
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            Log.d(TAG, "key: " + key + " --- value: " + value);
        }

        try {
            // The JSONObject wraps the data map; each getString below throws JSONException when
            // "region", "action" or "warning" is absent, and the catch at the end then drops the
            // whole message.
            JSONObject object = new JSONObject(remoteMessage.getData());

            // human readable region title and raw region value
            String region = getRegionTitle(object.getString("region"));
            String regionValue = object.getString("region");

            String action = object.getString("action");
            String warningToken = object.getString("warning");
            if (senderId.startsWith("/topics/")) {
                // message received from some topic
            } else {
                // normal downstream message
            }

            String[] notificationActions;
            // Index 0 of this array is treated as the new-warning action and index 2 as the
            // deletion action; index 1 is not checked here.
            notificationActions = getApplicationContext().getResources().getStringArray(R.array.notification_actions);
            if (object.has("action")) {
                Log.i(TAG, "Notification action: " + action);
                if (notificationActions[0].equalsIgnoreCase(action)) {
                    // The fetch is asynchronous and runs before the duplicate check below, so the
                    // notification can be posted before the warning is saved; the fetch itself
                    // returns early when the token is already stored.
                    retrieveWarningFromServerById(warningToken, region);
                    // getInt reads the same "warning" field as an integer, so a non-numeric value
                    // throws and ends handling; this class only reads the last created id and
                    // never sets it.
                    if (AppManager.getInstance(getApplicationContext()).getLast_created_notification_warning_id() != object.getInt("warning")) {
                        // When the user has never touched the "new_warning_notifications" setting,
                        // notifications are shown.
                        boolean showNewNotificationFlag = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("new_warning_notifications", true);
                        if (showNewNotificationFlag) {
                            sendNotificationNewWarning(action, region, warningToken, regionValue);
                        }
                    }
                }
                // This is a separate check rather than an else, so both branches are evaluated
                // against the same action string.
                if (notificationActions[2].equalsIgnoreCase(action)) {
                    if (AppManager.getInstance(getApplicationContext()).getLast_deleted_warning_id() != object.getInt("warning")) {
                        sendNotificationDeleteWarning(action, region, warningToken);
                    }
                }
            }
        } catch (Exception e) {
            // Every failure, whether JSON, number parsing or resource lookup, is printed and
            // swallowed, so the message produces no broadcast or notification.
            e.printStackTrace();
        }
    }

    /**
     * A deletion never posts a system notification; when the home activity is not running, nothing
     * happens at all.
     */
    private void sendNotificationDeleteWarning(String action, String region, String warningToken) {
        if (AppManager.getInstance(getApplicationContext()).is_home_activity_running()) {
            Intent intent = new Intent("NotificationArrival");
            intent.putExtra("needToRefreshWarningList", true);
            intent.putExtra("region", region);
            intent.putExtra("warningToken", warningToken);
            intent.putExtra("notificationAction", action);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     * @param region - the region from which the message was sent
     */
    private void sendNotificationNewWarning(String action, String region, String warningToken, String regionValue) {

        // While the home activity runs, the screen is told to refresh instead, and the
        // notification counter is left unchanged.
        if (AppManager.getInstance(getApplicationContext()).is_home_activity_running()) {
            Intent intent = new Intent("NotificationArrival");
            intent.putExtra("needToRefreshWarningList", true);
            intent.putExtra("region", region);
            intent.putExtra("warningToken", warningToken);
            intent.putExtra("notificationAction", action);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else {
            Log.i(TAG, "La app no esta en primer plano");
            int new_warnings_notification_counter = 0;

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            boolean query_is_activated = false;
            // With automatic location on, the single "region" preference (default "alava") must
            // equal regionValue ignoring case; otherwise regionValue must be an exact member of
            // the "regions" set, and a missing set means no notification.
            if (settings.getBoolean("automatic_location", false)) {
                query_is_activated = settings.getString("region", "alava").equalsIgnoreCase(regionValue);
            } else {
                Set<String> user_regions = settings.getStringSet("regions", null);
                if (user_regions != null) {
                    query_is_activated = user_regions.contains(regionValue);
                }
            }

            if (query_is_activated) {

                Log.i(TAG, "Se va a mostrar la notificación");

                // The counter is incremented in AppManager and then read back, so the message
                // shows the new total: a stored 2 becomes 3 and the text ends with 3.
                new_warnings_notification_counter = AppManager.getInstance(getApplicationContext()).getNew_warnings_notification_counter();
                AppManager.getInstance(getApplicationContext()).setNew_warnings_notification_counter(new_warnings_notification_counter + 1);
                new_warnings_notification_counter = AppManager.getInstance(getApplicationContext()).getNew_warnings_notification_counter();

                // Tapping the notification opens LoginActivity with the "NotificationArrival"
                // action and the raw region and token, and CLEAR_TOP removes activities above an
                // existing instance.
                Intent intent = new Intent(this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setAction("NotificationArrival");
                intent.putExtra("regionValue", regionValue);
                intent.putExtra("warningToken", warningToken);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so the extras
                // always point to the latest warning. It is immutable, as Android 12 and later
                // require FLAG_IMMUTABLE or FLAG_MUTABLE.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                String channelId = getString(R.string.default_notification_channel_id);

                // The ringtone preference is parsed as a URI string as-is, with "DEFAULT_SOUND"
                // used when the preference is unset.
                Uri defaultSoundUri = Uri.parse(settings.getString("notifications_new_message_ringtone", "DEFAULT_SOUND"));

                Calendar calendar = Calendar.getInstance();
                // Neither formatter is given a Locale, so the weekday name follows the device
                // language; at 09:05 on day 7 the head note reads "09:05 <weekday> 7" and the foot
                // note "09:05 (07-MM-yyyy)".
                SimpleDateFormat headNoteFormat = new SimpleDateFormat("HH:mm EEEE d");
                SimpleDateFormat footNoteFormat = new SimpleDateFormat("HH:mm (dd-MM-yyyy)");
                String headNote = headNoteFormat.format(calendar.getTime());
                String footNote = footNoteFormat.format(calendar.getTime());

                String title = headNote + " - " + getString(R.string.notification_message) + " " + region;
                // The expanded text has three lines: the foot-note time, notification_message plus
                // the region title, and notification_message2 plus the current counter.
                String message = footNote + "\n" + getString(R.string.notification_message) + " " + region + "\n" + getString(R.string.notification_message2) + " " + AppManager.getInstance(getApplicationContext()).getNew_warnings_notification_counter();

                // On Android 8.0 and later, the lights, sound, vibration and priority set here are
                // ignored in favour of the channel's settings; they only apply to earlier
                // versions.
                NotificationCompat.Builder notificationBuilder =
                        new NotificationCompat.Builder(this, channelId)
                                .setSmallIcon(R.drawable.ic_notification)
                                .setAutoCancel(true)
                                .setContentTitle(title)
                                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.primary))
                                .setLights(ContextCompat.getColor(getApplicationContext(),
                                        R.color.primary), 300, 500)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(message).setBigContentTitle(getString(R.string.app_name_short)))
                                .setSound(defaultSoundUri)
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setContentIntent(pendingIntent);


                if (settings.getBoolean("notifications_vibrate", true)) {
                    // The pattern waits 250 ms, vibrates for 500 ms and then pauses for 1000 ms.
                    notificationBuilder.setVibrate(new long[]{250, 500, 1000});
                }

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // Since android Oreo notification channel is needed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Creating a channel whose id already exists does not change its importance,
                    // so repeated calls only keep the channel present.
                    NotificationChannel channel = new NotificationChannel(channelId,
                            "Nuevos avisos CyR",
                            NotificationManager.IMPORTANCE_DEFAULT);
                    notificationManager.createNotificationChannel(channel);
                }

                // The fixed id 0 replaces any earlier notification from this method, so the user
                // sees one notification with a growing counter rather than a stack of them.
                notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
            }
        }
    }

    /**
     * Method to get the region value from the notification json
     * object and traduce it to the human readable value
     *
     * @param value - notification json object field with region value
     * @return region - human readable value
     */
    private String getRegionTitle(String value) {

        // Searches the region arrays first and the subregion arrays second; each pair is parallel,
        // so the title at the matching index is returned, the first case-insensitive match wins
        // and null means no match in either.
        String result = null;

        String[] titles = getResources().getStringArray(R.array.pref_regions_titles);
        String[] values = getResources().getStringArray(R.array.pref_regions_values);

        for (int i = 0; i < values.length; i++) {
            if (values[i].equalsIgnoreCase(value)) {
                result = titles[i];
                break;
            }
        }

        if (result == null) {
            // The notification has a subregion value
            titles = getResources().getStringArray(R.array.subregions_titles);
            values = getResources().getStringArray(R.array.subregions_values);

            for (int i = 0; i < values.length; i++) {
                if (values[i].equalsIgnoreCase(value)) {
                    result = titles[i];
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns the access token of the account whose id is stored under "AccountID", with -1 as the
     * sentinel for none; a missing key, the sentinel or a failed load all yield null.
     */
    private String getAccessToken() {

        String value;

        Account account = null;
        if (SharedPreferencesUtil.contains(this, "AccountID")) {
            // The stored id is cast to long, so the preference must hold a long value for this
            // read to succeed.
            long accountId = (long) SharedPreferencesUtil.get(this, "AccountID", (long) -1);
            if (accountId != -1) {
                account = Account.load(Account.class, accountId);
            }
        }

        if (account != null) {
            value = account.getAccessToken();
        } else {
            value = null;
        }

        return value;
    }

    /**
     * Method to retrieve from server and save it to local database a warning
     * received with a notification. If the warning is already saved, then this
     * method is not executed.
     * It receives the token of the warning to retrieve from the server and related data.
     *
     * @param warningToken - warning token need to retrieve one warning
     * @param region       - region of the warning to be saved locally
     */
    private void retrieveWarningFromServerById(final String warningToken, final String region) {

        // Integer.valueOf throws NumberFormatException for a non-numeric token; it propagates to
        // onMessageReceived, whose catch then skips the notification as well.
        if (!Warning.existsWarningByToken(Integer.valueOf(warningToken))) {

            // Without connectivity, or without a logged-in account below, the warning is silently
            // not fetched and no retry is scheduled.
            if (ConnectionUtil.hasInternet(App.getInstance().getApplicationContext())) {

                final ConnManager mConnManager = new ConnManager(this);

                String accessToken = getAccessToken();

                if (accessToken != null) {
                    // The callback runs after the request completes; region and warningToken are
                    // final so the anonymous class can capture them.
                    mConnManager.getWarningById(warningToken, accessToken, new ConnCallback() {
                        @Override
                        public void callback(int resultCode, HashMap<String, String> params, JSONObject result) {
                            Log.d(TAG, "callback() " + result + "code: " + resultCode);
                            final Warning warning;
                            switch (resultCode) {
                                // Only API_OK saves anything; every other result is just logged.
                                case ConnManager.API_OK:
                                    Log.d(TAG, "retrieveWarningFromServerById() - API_OK");
                                    // A fresh Warning is built and flagged as new, so the
                                    // comparisons below measure server values against the object's
                                    // initial values, not against a stored record.
                                    warning = new Warning();
                                    warning.setNew(true);
                                    try {
                                        warning.setWarningToken(result.getInt("id"));
                                        warning.setType(result.getInt("type"));
                                        Calendar calendar = Calendar.getInstance();
                                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                        // The server date must match "yyyy-MM-dd HH:mm:ss"; any
                                        // other form throws ParseException and the warning is not
                                        // saved.
                                        calendar.setTime(dateFormat.parse(result.getString("date")));
                                        warning.setCreationDate(calendar);
                                        warning.setAddress(result.getString("address"));
                                        warning.setLatitude(result.getDouble("lat"));
                                        warning.setLongitude(result.getDouble("lng"));
                                        warning.setDescription(result.getString("description"));

                                        // Only a server value higher than the current one replaces
                                        // it, so the validated count never decreases.
                                        if (warning.getValidated() < result.getInt("validated"))
                                            warning.setValidated(result.getInt("validated"));

                                        if (result.has("validated_date"))
                                            warning.setLast_validation(result.getString("validated_date"));

                                        if (result.has("finished_date"))
                                            warning.setLast_ending(result.getString("finished_date"));

                                        if (warning.getFinished() < result.getInt("finished"))
                                            warning.setFinished(result.getInt("finished"));

                                        // Optional URLs are set to null explicitly when absent, so
                                        // the saved record never keeps a value from an earlier
                                        // assignment.
                                        if (result.has("map_url"))
                                            warning.setMap_url(result.getString("map_url"));
                                        else
                                            warning.setMap_url(null);

                                        warning.setRegion(region);

                                        if (result.has("photo_url"))
                                            warning.setPhoto_url(result.getString("photo_url"));
                                        else
                                            warning.setPhoto_url(null);

                                        if (result.has("audio_url"))
                                            warning.setAudio_url(result.getString("audio_url"));
                                        else
                                            warning.setAudio_url(null);

                                        // Author fields are set only when the response has a
                                        // "person" object, and that object then must contain
                                        // "name".
                                        if (result.has("person")) {
                                            JSONObject person = result.getJSONObject("person");
                                            warning.setAuthor_name(person.getString("name"));
                                            if (person.has("photo_url"))
                                                warning.setAuthor_photo_url(person.getString("photo_url"));
                                            else
                                                warning.setAuthor_photo_url(null);
                                        }

                                        if (warning.getValidated() < result.getInt("validated"))
                                            warning.setValidated(result.getInt("validated"));

                                        if (result.has("validated_date"))
                                            warning.setLast_validation(result.getString("validated_date"));

                                        if (result.has("finished_date"))
                                            warning.setLast_ending(result.getString("finished_date"));

                                        if (warning.getFinished() < result.getInt("finished"))
                                            warning.setFinished(result.getInt("finished"));

                                        // Each element's string form loses its first two and last
                                        // two characters, so an element whose string is ["abc"] is
                                        // stored as abc.
                                        JSONArray subregionsJson = result.getJSONArray("subregiones");
                                        String[] subregions = new String[subregionsJson.length()];
                                        if (subregionsJson.length() > 0) {
                                            for (int j = 0; j < subregionsJson.length(); j++) {
                                                String subregionsString = subregionsJson.get(j).toString();
                                                subregionsString = subregionsString.substring(2);
                                                subregions[j] = subregionsString.substring(0, subregionsString.length() - 2);
                                            }
                                        }
                                        warning.setSubregions(StringUtil.convertArrayToString(subregions));

                                        int commentsCount = 0;
                                        if (result.has("comments_count"))
                                            commentsCount = result.getInt("comments_count");
                                        warning.setComments_counter(commentsCount);

                                        // The record is saved only after every field is read; a
                                        // JSONException or ParseException at any earlier step
                                        // leaves nothing saved.
                                        warning.save();

                                        Log.i(TAG, "Warning from notification saved!");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                default:
                                    // Any code other than API_OK, including errors, is only
                                    // logged, and the warning stays unsaved until a later message
                                    // triggers another fetch.
                                    Log.d(TAG, "callback() - default: " + result + " code: " + resultCode);
                                    break;
                            }
                        }
                    });
                }
            }
        }
    }
}

/*
 * Speaks spoken alerts about nearby points of interest and warnings while the device moves,
 * running as a started service with an ongoing notification. A start intent leads to startService,
 * which takes a partial wake lock, registers a provider-change receiver and a stop receiver, and
 * connects a Google API client. Once connected, a location settings check leads to
 * startLocationUpdates, which handles the last known position, requests fused updates and posts
 * the notification. Each fix goes through checkCurrentLocationFixedRadars, which picks the nearest
 * element in range that has not yet been announced and speaks it through TextToSpeech. The last
 * spoken element and its distance, plus each element's reproduced flag, carry state between
 * checks. Any failure path ends in stopSelf, and onDestroy undoes the receivers, client, wake
 * lock, notification and stored running flag.
 */
package com.renlelia.app.controller.app.services;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.activeandroid.Cache;
import com.renlelia.app.R;
import com.renlelia.app.controller._library.util.SharedPreferencesUtil;
import com.renlelia.app.model.localDB.Poi;
import com.renlelia.app.model.localDB.Warning;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * The service is its own connection callback, connection failure listener and location listener,
 * so one instance receives both client events and position fixes.
 */
public class AudibleWarningsService extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    private static final String TAG = AudibleWarningsService.class.getSimpleName();

    /**
     * START_SERVICE_ACTION is the only action accepted by onStartCommand and onBind.
     * STOP_SERVICE_ACTION is both the system broadcast fired from the notification and the local
     * broadcast re-sent to the UI.
     */
    private static final String STOP_SERVICE_ACTION = "stop_service_action",
                                START_SERVICE_ACTION = "start_service_action";

    // INT CODES
    private static final int NOTIFICATION_ON_GOING_ID = 1;

    // Update frequency in milliseconds
    public static final int SERVICE_LOCATION_UPDATE_INTERVAL = 2000;
    // A fast frequency ceiling in milliseconds
    public static final int SERVICE_LOCATION_FASTEST_INTERVAL = 1000;
    public static final int SERVICE_LOCATION_MIN_DISTANCE = 25;

    // Maximum number of hours to read an unvalidated warning
    private static final int MAX_HOURS_WARNING_SPEECH = 2;



    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Set to true once fused updates are requested and to false in stopLocationUpdates.
     * startService checks it so an already connected client does not request updates twice.
     */
    private boolean mInProgress;
    /**
     * Created lazily in startService and released in onDestroy. A partial wake lock keeps the CPU
     * running with the screen off, so fixes and speech continue.
     */
    private PowerManager.WakeLock mWakeLock;

    // Service Binder
    IBinder mBinder = new LocalBinder();

    /**
     * Rebuilt on every check. It mixes Poi and Warning objects, which is why it is typed as Object
     * and read with instanceof.
     */
    private List<Object> pois;
    /**
     * Computed once in onCreate. When it is false, startService stops the service before
     * registering anything.
     */
    private Boolean servicesAvailable = false;
    /**
     * These flags make registration happen once and let onDestroy unregister only what was
     * registered, since unregistering an unknown receiver throws IllegalArgumentException.
     */
    private boolean gpsReceiverRegistered = false;
    private boolean stopReceiverRegistered = false;

    /**
     * Guard that drops a fix arriving while the previous check is still running. It is cleared at
     * the end of checkCurrentLocationFixedRadars.
     */
    private boolean checkingLocation = false;
    /**
     * Set to true only when TextToSpeech initialises successfully. Nothing is spoken or recorded
     * as heard until then.
     */
    private boolean ttsInitiated = false;

    /**
     * The element spoken last, compared by equals so that it is not announced twice in a row.
     */
    private Object lastHeardElement = null;
    /**
     * The distance at which lastHeardElement was spoken. -1 means no cap is in force.
     */
    private float lastHeardElementDistance = -1;

    /**
     * Stays null until startService first registers it.
     */
    private GpsStatusChangeReceiver gpsStatusChangeReceiver;
    private BroadcastReceiver stopServiceReceiver;


    private TextToSpeech textToSpeech;

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcast receiver to stop service if user clicks on notification stop service button
        stopServiceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Registered in startService for STOP_SERVICE_ACTION, so it fires when the
                // notification's stop intent is broadcast.
                if (intent.getAction() != null && intent.getAction().equals(STOP_SERVICE_ACTION)) {
                    // Send broadcast to update UI
                    Intent stopIntent = new Intent(STOP_SERVICE_ACTION);
                    // The local broadcast lets in-process UI learn that the service stopped.
                    // stopSelf then leads to onDestroy.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(stopIntent);
                    AudibleWarningsService.this.stopSelf();
                }
            }
        };

        // Text to Speech init
        textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    textToSpeech.setLanguage(new Locale("es", "ES"));
                    ttsInitiated = true;
                }
                else stopSelf();
            }
        });

        // Updates are requested at high accuracy every 2000 ms, accepting them as often as every
        // 1000 ms.
        mInProgress = false;
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(SERVICE_LOCATION_UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(SERVICE_LOCATION_FASTEST_INTERVAL);

        servicesAvailable = googlePlayServicesAvailability();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding works only with the start action. Any other intent, or a null one, gets null, so
        // that bind is refused.
        return intent != null && START_SERVICE_ACTION.equals(intent.getAction())? mBinder : null;
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.i(TAG, "onLocationChanged: una nueva localización se ha recibido");
        Log.i(TAG, location.toString());
        // A fix that arrives while a check is running is dropped, not queued.
        if (!checkingLocation) {
            checkingLocation = true;
            checkCurrentLocationFixedRadars(location);
        } else Log.i(TAG, "No se comprueba la localización, la anterior aún está en proceso");
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Without either location permission the service stops. Otherwise the settings check
        // decides.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            stopLocationUpdates();
        } else {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
            // The settings check is asynchronous, so updates start inside the callback, not here.
            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(@NonNull LocationSettingsResult result) {
                    final Status status = result.getStatus();
                    // SUCCESS, RESOLUTION_REQUIRED and SETTINGS_CHANGE_UNAVAILABLE all start
                    // updates without showing a resolution. Any other code stops the service.
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            startLocationUpdates();
                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            startLocationUpdates();
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            startLocationUpdates();
                            break;
                        default:
                            stopLocationUpdates();
                            break;
                    }
                }
            });
        }
    }

    /**
     * Both a failed connection and a suspended one end in stopLocationUpdates, which stops the
     * service.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        stopLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {
        stopLocationUpdates();
    }

    @Override
    public void onDestroy() {
        // Shuts down the speech engine, including any text still queued.
        if (textToSpeech != null) textToSpeech.shutdown();

        // Each flag is cleared before unregistering, so the matching registration in startService
        // would run again on a new start.
        if (gpsReceiverRegistered) {
            gpsReceiverRegistered = false;
            unregisterReceiver(gpsStatusChangeReceiver);
        }

        if (stopReceiverRegistered) {
            stopReceiverRegistered = false;
            unregisterReceiver(stopServiceReceiver);
        }

        // Callbacks are removed before disconnecting, so the destroyed service gets no further
        // connection events. Nulling the client makes setUpGoogleApiClientIfNeeded build a new
        // one.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.unregisterConnectionCallbacks(this);
            mGoogleApiClient.unregisterConnectionFailedListener(this);
            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
        }
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }

        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ON_GOING_ID);

        // Writes the stored running flag as false, so it reads as stopped after any kind of stop.
        SharedPreferencesUtil.put(this, "audible_warnings", false);
        super.onDestroy();
    }

    // Allows Service to keep running until explicitly stopped by stopSelf() method or by Activity
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The start action runs startService, and any other intent, null included, stops the
        // service. START_REDELIVER_INTENT makes the system restart a killed service with its last
        // intent, which carries the start action again.
        super.onStartCommand(intent, flags, startId);

        if (intent != null && START_SERVICE_ACTION.equals(intent.getAction())) startService();
        else stopSelf();

        return START_REDELIVER_INTENT;
    }

    /**
     * This class is used to create an IBinder when this Service is created.
     * It will be used by Connected Activities to bind and communicate with Service.
     */

    public class LocalBinder extends Binder {
        /**
         * Returns the outer service, so bound clients call its public methods directly.
         */
        public AudibleWarningsService getServiceInstance() {
            return AudibleWarningsService.this;
        }
    }

    /**
     * Show audible warnings service state on a notification
     * @param context Context that should "Like Activity.this"
     */
    public static void showAudibleWarningsOnNotification(Context context) {

        // The intent carries only the action and matches the IntentFilter registered for
        // stopServiceReceiver in startService.
        Intent stopIntent = new Intent(STOP_SERVICE_ACTION);
        // The same broadcast is the tap action before Lollipop and the stop button from Lollipop
        // on. FLAG_UPDATE_CURRENT reuses request code 0; it is immutable, as Android 12 and later
        // require a mutability flag.
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(Cache.getContext(), 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Before Lollipop, tapping the notification sends the stop broadcast and auto-cancels it.
        // From Lollipop on, the notification stays and offers a stop action button instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            NotificationCompat.Builder mBuilder;
            NotificationManager mNotifyMgr;
            mBuilder = new NotificationCompat.Builder(Cache.getContext())
                    .setSmallIcon(R.drawable.ic_notification)
                    .setAutoCancel(true)
                    .setContentTitle(context.getString(R.string.text_notification_pre_lollipop_single_line))
                    .setColor(ContextCompat.getColor(context, R.color.primary))
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(context.getString(R.string.text_notification_pre_lollipop_big_style_message))
                            .setBigContentTitle(context.getString(R.string.text_notification_pre_lollipop_big_style_title)))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setOngoing(true)
                    .setContentIntent(stopPendingIntent);

            // Posting under NOTIFICATION_ON_GOING_ID replaces any earlier one, so repeated calls
            // from startLocationUpdates keep a single notification.
            mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.notify(NOTIFICATION_ON_GOING_ID, mBuilder.build());
        } else {
            NotificationCompat.Builder mBuilder;
            NotificationManager mNotifyMgr;
            mBuilder = new NotificationCompat.Builder(Cache.getContext())
                    .setSmallIcon(R.drawable.ic_notification)
                    .setAutoCancel(false)
                    .setColor(ContextCompat.getColor(context, R.color.primary))
                    .setContentTitle(context.getString(R.string.text_notification_title))
                    .addAction(new NotificationCompat.Action(R.drawable.ic_stop_36dp, context.getString(R.string.action_stop_service), stopPendingIntent))
                    .setOngoing(true);

            mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.notify(NOTIFICATION_ON_GOING_ID, mBuilder.build());
        }
    }

    /**
     * Method that handle audible warnings service starting
     */
    public void startService() {
        // The wake lock is created once per service instance and reused on later start commands.
        if (mWakeLock == null) {
            //Create wake lock if null
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
        }

        //Acquire wake lock
        if(!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }

        // Requires Play services and at least one of the two location permissions. Otherwise the
        // service stops without registering receivers.
        if (servicesAvailable && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

            if (!gpsReceiverRegistered) {
                IntentFilter gpsChangeStatusFilter = new IntentFilter();
                gpsChangeStatusFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
                gpsStatusChangeReceiver = new GpsStatusChangeReceiver();
                registerReceiver(gpsStatusChangeReceiver, gpsChangeStatusFilter);
                gpsReceiverRegistered = true;
            }

            if (!stopReceiverRegistered) {
                IntentFilter stopFilter = new IntentFilter(STOP_SERVICE_ACTION);
                registerReceiver(stopServiceReceiver, stopFilter);
                stopReceiverRegistered = true;
            }

            // With a connected client, updates start unless already in progress. Otherwise
            // connect() is called and onConnected continues the chain.
            setUpGoogleApiClientIfNeeded();
            if (mGoogleApiClient.isConnected()) {
                if (!mInProgress)
                    startLocationUpdates();
            } else {
                mGoogleApiClient.connect();
            }
        } else {
            stopSelf(); // Stop Service
        }
    }

    /**
     * Location.distanceTo gives metres as a float, and the cast drops the fraction, for example
     * 812.7 becomes 812. All range comparisons therefore use whole metres.
     */
    private int calculateDistance(double latA, double lngA, double latB, double lngB) {
        Location locationA = new Location("locationA");
        locationA.setLatitude(latA);
        locationA.setLongitude(lngA);
        Location locationB = new Location("locationB");
        locationB.setLatitude(latB);
        locationB.setLongitude(lngB);
        return (int) locationA.distanceTo(locationB);
    }

    private int haversineDistance (double lat1, double lng1, double lat2, double lng2) {
        double earthRadius = 3958.75;
        double dLat = Math.toRadians(lat2-lat1);
        double dLng = Math.toRadians(lng2-lng1);
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                        Math.sin(dLng/2) * Math.sin(dLng/2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double dist = earthRadius * c;

        int meterConversion = 1609;
        return (int) (dist * meterConversion);
    }

    /**
     * Check if it's necessary to reproduce a speech with warning/fixed radar information
     * @param userLocation User actual location
     */
    private void checkCurrentLocationFixedRadars(Location userLocation) {
        // Active pois come first, then warnings. The index i used below points into this combined
        // list.
        pois = new ArrayList<>(Poi.getAllActivePois());
        pois.addAll(Warning.getAllWarningsWithMap());

        // The preference is stored as a string, with "1000" as the default. A non-numeric stored
        // value makes Integer.valueOf throw NumberFormatException.
        int warning_distance = Integer.valueOf((String) SharedPreferencesUtil.get(this,"warnings_distance","1000"));

        Log.i(TAG, "Warning_distance: " + warning_distance);
        // The tolerance widens the range. For example, with a distance of 1000 and a tolerance of
        // 50, an element at 1040 m is in range.
        int tolerance = getDistanceTolerance(warning_distance);  // +/- distance tolerance readings
        Log.i(TAG, "tolerance: ±: " + tolerance);


        // -1 means no candidate yet. poiElementPosition stays -1 if nothing qualifies, and then
        // nothing is spoken.
        int poiElementPosition = -1;
        float nearestPoiElementDistance = -1.0f;

        // Check all points of interest from user location and get the nearest one (that isn't readed before)
        for(int i=0; i<pois.size(); i++ ) {
            Object poi = pois.get(i);

            if (poi instanceof Poi) {
                Poi poiObject = (Poi) poi;
                float distance = calculateDistance(userLocation.getLatitude(), userLocation.getLongitude(), poiObject.getLatitude(), poiObject.getLongitude());

                // The range is recomputed per element but has the same value for every iteration.
                int warning_distance_with_et = warning_distance+tolerance;

                if(distance <= warning_distance_with_et) {

                    Log.i(TAG, poiObject.toString());
                    Log.i(TAG, "Distance: " + distance +" / "+warning_distance_with_et);
                    // A candidate must be strictly closer than the current best, so on a tie the
                    // earlier index wins, which puts a Poi before a Warning.
                    if(distance != -1.0f && distance <= (warning_distance_with_et) && (nearestPoiElementDistance == -1.0f || distance < nearestPoiElementDistance)) {
                        // The element spoken last is never chosen again here, even if it is now
                        // closer.
                        if(lastHeardElement == null || (lastHeardElement != null && !lastHeardElement.equals(poi))) {
                            // The distance at which the last element was announced caps later
                            // candidates until that element leaves the range. For example, after
                            // an announcement at 800 m, a new element at 900 m is not chosen, and
                            // one at 600 m is.
                            if ((lastHeardElementDistance == -1.0f || distance < lastHeardElementDistance) && !poiObject.isAudibleWarningReproduced()) {
                                Log.i(TAG, "Nuevo elemento mas cercano a: " + distance);
                                nearestPoiElementDistance = distance;
                                poiElementPosition = i;
                            }
                        }
                    }
                } else if(poiObject.isAudibleWarningReproduced()) {
                    poiObject.setAudibleWarningReproduced(false);
                    // The element spoken last has been left behind: its distance caps no more.
                    if (poi.equals(lastHeardElement)) lastHeardElementDistance = -1;
                }


            } else if (poi instanceof Warning) {
                // Same selection and reset rules as the Poi branch, applied to warnings.
                Warning warningObject = (Warning) poi;
                float distance = calculateDistance(userLocation.getLatitude(), userLocation.getLongitude(), warningObject.getLatitude(), warningObject.getLongitude());
                int warning_distance_with_et = warning_distance+tolerance;

                if(distance <= warning_distance_with_et) {
                    Log.i(TAG, warningObject.toString());
                    Log.i(TAG, "Distance: " + distance +" / "+warning_distance_with_et);
                    if(distance != -1.0f && distance <= (warning_distance_with_et) && (nearestPoiElementDistance == -1.0f || distance < nearestPoiElementDistance)) {
                        if(lastHeardElement == null || (lastHeardElement != null && !lastHeardElement.equals(poi))) {
                            if ((lastHeardElementDistance == -1.0f || distance < lastHeardElementDistance) && !warningObject.isAudibleWarningReproduced()) {
                                Log.i(TAG, "Nuevo elemento mas cercano a: " + distance);
                                nearestPoiElementDistance = distance;
                                poiElementPosition = i;
                            }
                        }
                    }
                } else if(warningObject.isAudibleWarningReproduced()) {
                    warningObject.setAudibleWarningReproduced(false);
                    if (poi.equals(lastHeardElement)) lastHeardElementDistance = -1;
                }
            }
        }
        if (poiElementPosition != -1) {
            // It is necessary to reproduce a speech
            Log.i(TAG, "lastHeardElement es nulo: " + (lastHeardElement == null));

            // Repeats the lastHeardElement check on the chosen element before validating and
            // speaking it.
            if(lastHeardElement == null || (lastHeardElement != null && !lastHeardElement.equals(pois.get(poiElementPosition)))) {
                // Si el punto de interés es un aviso se comprueban las horas en las que fue visto por última vez
                boolean isValid = true;
                // Only warnings are age-checked. A chosen Poi is always valid.
                if (pois.get(poiElementPosition) instanceof Warning) {
                    Warning warning = (Warning) pois.get(poiElementPosition);

                    // TimeUnit.convert truncates, so a warning 2 h 59 min old gives 2 hours, is
                    // not over the limit, and is spoken without checking its validation.
                    long hours_diff = getDateDiffToNow(warning.getCreationDate().getTime(), TimeUnit.HOURS);
                    Log.i(TAG, "HORAS DE DIRERENCIA: " + String.valueOf(hours_diff));

                    // A warning older than two whole hours is spoken only if it has a last
                    // validation no more than two hours old.
                    if (hours_diff > MAX_HOURS_WARNING_SPEECH) {
                        // El aviso no se lee si no se ha validado o han pasado más de dos horas desde la última validación
                        if (warning.getValidated() > 0 && warning.getLast_validation() != null && !warning.getLast_validation().isEmpty()) {
                            Calendar last_seen = Calendar.getInstance();
                            // The last validation date must match this pattern. If it does not
                            // parse, the warning is treated as invalid.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                            try {
                                Date last_validation_date = sdf.parse(warning.getLast_validation());
                                last_seen.setTime(last_validation_date);
                                isValid = getDateDiffToNow(last_seen.getTime(), TimeUnit.HOURS) <= MAX_HOURS_WARNING_SPEECH;
                            } catch (ParseException e) {
                                e.printStackTrace();
                                isValid = false;
                            }

                        } else {
                            isValid = false;
                        }
                    }
                }
                // The last heard element and its distance are updated only when speech actually
                // happens, so nothing is taken as heard before the speech engine is ready. A
                // warning rejected for age does not block other elements in later checks.
                if (isValid && ttsInitiated) {
                    lastHeardElement = pois.get(poiElementPosition);
                    lastHeardElementDistance = nearestPoiElementDistance;
                    speechPoi(pois.get(poiElementPosition), nearestPoiElementDistance);
                }
            }
        }

        // Clearing the guard here lets the next fix start a new check.
        checkingLocation = false;
    }

    /**
     * Subtracts the given time from now in milliseconds and converts, truncating toward zero. A
     * future time gives a negative result.
     */
    private long getDateDiffToNow(Date time, TimeUnit timeUnit) {
        long diffInMilliseconds = new Date(System.currentTimeMillis()).getTime() - time.getTime();

        return timeUnit.convert(diffInMilliseconds, TimeUnit.MILLISECONDS);
    }

    /**
     * Below 1000 m the distance rounds up to the next 10 m, so 812 becomes ceil(81.2) = 82, giving
     * "820 metros". From 1000 m it shows one decimal in the default locale, so 1234 becomes "1.2"
     * or "1,2" kilómetros.
     */
    private String getDistanceTitle(float distance) {
        String distance_title;

        if (distance < 1000) {
            distance_title = String.valueOf((int) Math.ceil(distance / 10.0) * 10) + " metros";
        } else {
            distance_title = String.format(Locale.getDefault(), "%.1f", (distance / 1000)) + " kilómetros";
        }

        return distance_title;
    }

    /**
     * Finds the preference value's position in the values array and takes the tolerance at the
     * same index, so the two resource arrays must be aligned. The loop does not break, so a later
     * duplicate wins, and no match gives 0.
     */
    private int getDistanceTolerance(int warning_distance) {

        int[] warnings_distance_list_tolerances = getResources().getIntArray(R.array.pref_warnings_distance_list_tolerances);
        String[] warnings_distance_list_values = getResources().getStringArray(R.array.pref_warnings_distance_list_values);

        int tolerance = 0;
        for(int i=0; i<warnings_distance_list_values.length; i++ ) {
            if(String.valueOf(warning_distance).equals(warnings_distance_list_values[i])) {
                tolerance = warnings_distance_list_tolerances[i];
            }
        }

        return tolerance;
    }

    /**
     * Verify that Google Play services is available before making a request.
     *
     * @return true if Google Play services is available, otherwise false
     */
    private boolean googlePlayServicesAvailability() {
        // Check that Google Play services is available
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);

        // If Google Play services is available
        return (ConnectionResult.SUCCESS == resultCode);
    }

    private void setUpGoogleApiClientIfNeeded() {
        // The client is built once and kept across start commands until onDestroy drops it.
        if (mGoogleApiClient == null) {
            /*
             * Instantiate a new location client
             */
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    /**
     * QUEUE_ADD appends to any speech in progress instead of interrupting it. From Lollipop on,
     * the four-argument overload is used with no params and no utterance id.
     */
    private void speechText(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, null);
        } else {
            textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null);
        }
    }

    /**
     * Method that reproduces a speech about a fixed radar
     * @param fixedRadarPoi Fixed radar to be readed
     */
    private void speechFixedRadar(Poi fixedRadarPoi, float distance) {
        // Marking the element before speaking keeps it from being picked again until it leaves the
        // range and the flag is reset.
        fixedRadarPoi.setAudibleWarningReproduced(true);
        // Produces text such as "A 820 metros. " followed by the description.
        String text = "A " + getDistanceTitle(distance);
        text += ". ";
        text += fixedRadarPoi.getDescription();

        speechText(text);
    }

    /**
     * Method that reproduces a speech about a warning
     * @param warningPoi Warning poi to be readed
     */
    private void speechWarning(Warning warningPoi, float distance) {
        warningPoi.setAudibleWarningReproduced(true);

        // Warning type
        // Warning distance
        String text = getResources().getStringArray(R.array.warnings_types_titles)[warningPoi.getType()] + " a ";
        text += getDistanceTitle(distance);

        // Warning address
        text += ". En ";
        String address = warningPoi.getAddress();

        // Eliminar código postal del texto (5 digitos)
        Pattern p = Pattern.compile("\\d{5}");
        Matcher m = p.matcher(address);
        if (m.find()) {
            int index = m.start();
            if (index == 0) // El código postal se encuentra al principio
                address = address.substring(5);
            else if (index + 5 == address.length()) // El código postal se encuentra al final
                address = address.substring(0,index);
            else // El código postal se encuentra en medio
                address = address.substring(0,index) + address.substring(index+5);
        }
        text += address;

        // Warning description
        if(warningPoi.getDescription() != null && !warningPoi.getDescription().isEmpty()) {
            text += ". ";
            String warningDescription = StringEscapeUtils.unescapeJava(warningPoi.getDescription());
            text += warningDescription;
        }

        // Warning date (Day of week & time)
        SimpleDateFormat mdformat = new SimpleDateFormat("EEEE", new Locale("es", "ES"));
        SimpleDateFormat hoursFormat = new SimpleDateFormat("HH:mm", new Locale("es", "ES"));
        text += ". Aviso creado el ";
        text += mdformat.format(warningPoi.getCreationDate().getTime());
        text += " a las ";
        text += hoursFormat.format(warningPoi.getCreationDate().getTime());
        Log.i("TOMAS", text);
        speechText(text);
    }

    /**
     * Any object that is neither a Poi nor a Warning is ignored.
     */
    private void speechPoi(Object poi, float distance) {
        if (poi instanceof Poi) {
            speechFixedRadar((Poi) poi, distance);
        } else if (poi instanceof Warning) {
            speechWarning((Warning) poi, distance);
        }
    }

    /**
     *  Start Google api Client Location services
     */
    private void startLocationUpdates() {
        // Repeats the permission check because this method is also reached from the settings
        // callback. Without permission it stops the service.
        if(ActivityCompat.checkSelfPermission(Cache.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(Cache.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            stopLocationUpdates();
        } else {
            // Check first if there is location available
            Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mLastLocation != null) {
                if (!checkingLocation) {
                    checkingLocation = true;
                    checkCurrentLocationFixedRadars(mLastLocation);
                }
            }

            mInProgress = true;
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            // The notification is posted or refreshed each time updates start.
            showAudibleWarningsOnNotification(AudibleWarningsService.this);
        }
    }

    /**
     * Method that shutdown all Location updates
     */
    private void stopLocationUpdates() {
        // Every failure path ends here, so removing updates always goes with stopping the service.
        mInProgress = false;
        if (mGoogleApiClient != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }

        stopSelf(); // Stop Service
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the background preference is false, which is also the default, removing the task
        // cancels the notification, clears the running flag and stops the service. When it is
        // true, the service keeps running.
        if (!(Boolean) SharedPreferencesUtil.get(this, "background_audible_warnings", false)) {
            NotificationManager notificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
            notificationManager.cancel(NOTIFICATION_ON_GOING_ID);
            SharedPreferencesUtil.put(AudibleWarningsService.this, "audible_warnings", false);
            Intent intent = new Intent(AudibleWarningsService.this, AudibleWarningsService.class);
            stopService(intent);
        }
        super.onTaskRemoved(rootIntent);
    }

    /**
     * This class is used to verify whether the GPS provider has changed
     */
    public static class GpsStatusChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // When both the GPS and network providers are off, no fixes can arrive, so the
            // notification is cancelled and the service stopped, which runs onDestroy.
            if (intent.getAction() != null && intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // Alerts are based on GPS positioning or Network positioning
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                        !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

                    // Cancel Audible warnings service notification
                    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ON_GOING_ID);
                    // Stop service
                    Intent stop_service = new Intent(context, AudibleWarningsService.class);
                    context.stopService(stop_service);
                }
            }
        }
    }
}

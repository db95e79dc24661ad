/*
 * Builds a GoogleApiClient with the location API, uses this object as both its connection listener
 * and its failure listener, and starts connecting at once. Connecting is asynchronous, so callers
 * use isConnected to learn whether the client is ready. A suspended connection is reopened, while
 * a failed one is only logged.
 */
package com.renlelia.app.controller.app;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

/**
 * Keeps one GoogleApiClient with the location API connected for the screens that ask the
 * device's last location.
 */
public class GoogleApiHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "GoogleApiHelper";

    private final GoogleApiClient mGoogleApiClient;

    public GoogleApiHelper(Context context) {
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // Returns before the connection is made, and onConnected or onConnectionFailed reports the
        // outcome later.
        mGoogleApiClient.connect();
    }

    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    public boolean isConnected() {
        // False both while still connecting and after a failure.
        return mGoogleApiClient.isConnected();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "Google API client connected");
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnect at once; the screens check isConnected before using the client.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // This callback does not try again, so isConnected stays false unless connect is called
        // elsewhere.
        Log.e(TAG, "Google API client connection failed: " + connectionResult);
    }
}

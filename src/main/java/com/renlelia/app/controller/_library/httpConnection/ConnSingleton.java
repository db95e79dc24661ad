package com.renlelia.app.controller._library.httpConnection;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * Holds the one Volley request queue of the app, built on the application context so it outlives
 * the screens that use it.
 */
public class ConnSingleton {

    private static ConnSingleton mInstance;
    private final RequestQueue mRequestQueue;

    private ConnSingleton(Context context) {
        File cacheDir = new File(context.getApplicationContext().getCacheDir(), "volley");
        mRequestQueue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
        mRequestQueue.start();
    }

    public static synchronized ConnSingleton getInstance(Context context) {
        if (mInstance == null)
            mInstance = new ConnSingleton(context);
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }
}

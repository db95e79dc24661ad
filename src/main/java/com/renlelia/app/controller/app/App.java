package com.renlelia.app.controller.app;

import android.app.Application;

import com.activeandroid.ActiveAndroid;
import com.renlelia.app.controller.app.dagger.AppModule;
import com.renlelia.app.controller.app.dagger.MainModule;

import dagger.ObjectGraph;

/**
 * The application: opens the local database, builds the Dagger graph that injects the screens,
 * and keeps the Google API helper and whether a screen of the app is in the foreground.
 */
public class App extends Application {

    private static App instance;
    private static GoogleApiHelper googleApiHelper;
    private static boolean activityVisible;

    private ObjectGraph objectGraph;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ActiveAndroid.initialize(this);
        objectGraph = ObjectGraph.create(new MainModule(), new AppModule(this));
        googleApiHelper = new GoogleApiHelper(this);
    }

    public void inject(Object object) {
        objectGraph.inject(object);
    }

    public static App getInstance() {
        return instance;
    }

    public static GoogleApiHelper getGoogleApiHelper() {
        return googleApiHelper;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}

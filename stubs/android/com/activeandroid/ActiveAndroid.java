// Stand-in for ActiveAndroid's ActiveAndroid: the initialisation the Application calls.
package com.activeandroid;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class ActiveAndroid {

    private static final String DEFAULT_DATABASE_NAME = "Application.db";

    private ActiveAndroid() {
    }

    /**
     * Remembers the context and the database file name (manifest meta-data AA_DB_NAME, else
     * Application.db). The database is opened, and each table created, when a model is first used.
     * Calling it again starts over with an empty identity cache.
     */
    public static void initialize(Context context) {
        String databaseName = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                databaseName = info.metaData.getString("AA_DB_NAME");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // No package info: keep the default name.
        }
        Cache.initialize(context, databaseName != null ? databaseName : DEFAULT_DATABASE_NAME);
    }
}

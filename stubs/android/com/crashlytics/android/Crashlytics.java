// Stand-in for Fabric Crashlytics: the user and key calls are accepted and dropped (no crash reports here).
package com.crashlytics.android;

public final class Crashlytics {

    private Crashlytics() {
    }

    public static void setUserIdentifier(String identifier) {
    }

    public static void setString(String key, String value) {
    }
}

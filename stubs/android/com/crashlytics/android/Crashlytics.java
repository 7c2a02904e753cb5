// Stand-in for the Crashlytics crash reporter, which no registry serves: it writes what the app
// reports to android.util.Log under the tag "Crashlytics" instead of sending it to a server.
package com.crashlytics.android;

public class Crashlytics {

    public static final String TAG = "Crashlytics";

    public static void setUserIdentifier(String identifier) {
        android.util.Log.i(TAG, "user id: " + identifier);
    }

    public static void log(String message) {
        android.util.Log.i(TAG, message);
    }

    public static void logException(Throwable throwable) {
        android.util.Log.w(TAG, "non-fatal", throwable);
    }
}

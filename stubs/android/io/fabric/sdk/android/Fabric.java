// Stand-in for the Fabric SDK (the crash reporter's host library), which no registry serves.
// It only starts the given Crashlytics kit; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    public static void with(Context context, Crashlytics kit) {
        android.util.Log.i(Crashlytics.TAG, "started for " + context.getPackageName());
    }
}

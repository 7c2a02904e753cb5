/*
 * Application subclass that starts Crashlytics and tags it with a per-install random id. The id is
 * kept in the "locs" preferences and created on first launch. The class also keeps a static
 * reference to itself for getContext and lazily creates one shared background HandlerThread for
 * getBgHandler.
 */
package widget.weather.no.yr;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.UUID;

public class App extends Application {

    /**
     * Preference key in "locs" under which the install id is stored.
     */
    private static final String KEY_ID = "id_key";
    /**
     * Assigned at the end of onCreate; getContext throws until then.
     */
    private static App app;

    @Override
    public void onCreate() {
        super.onCreate();

        // Crashlytics is started first, so setUserIdentifier below has an active instance.
        Fabric.with(this, new Crashlytics());

        final SharedPreferences prefs =
                getApplicationContext().getSharedPreferences(
                        "locs",
                        Context.MODE_PRIVATE);

        //  Note: we need an app instance id so that
        //  Crashlytics can identify different users
        final String instanceId = prefs.getString(KEY_ID, null);

        // A missing id and an empty one both lead to creating a new id.
        if (!TextUtils.isEmpty(instanceId)) {
            onFoundInstanceId(instanceId);
        }
        else {
            onNeedToInitInstanceId(prefs);
        }

        app = this;
    }

    private void onNeedToInitInstanceId(final SharedPreferences prefs) {
        // apply() writes asynchronously; the id is applied to Crashlytics at once, without waiting
        // for the write.
        final String id = UUID.randomUUID().toString();
        prefs.edit().putString(KEY_ID, id).apply();
        onFoundInstanceId(id);
    }

    private void onFoundInstanceId(final String id) {
        Crashlytics.setUserIdentifier(id);
    }

    /**
     * Synchronized so that concurrent first calls create only one thread and handler; later calls
     * return the same handler.
     */
    public static synchronized Handler getBgHandler() {

        if (null == bgThread) {

            //  acquire bg handler
            bgThread = new HandlerThread("bg-thread", 1);
            bgThread.start();
            bgHandler = new Handler(bgThread.getLooper());
        }
        return bgHandler;
    }
    private static Handler bgHandler;
    private static HandlerThread bgThread;

    /**
     * Throws IllegalStateException if called before App.onCreate has run.
     */
    public static Context getContext() {

        if (null == app)
            throw new IllegalStateException();
        return app.getApplicationContext();
    }

}

/*
 * Checks what the app does at start-up and on its launcher screen, under Robolectric. It covers
 * the instance id made once and logged under the crash reporter's tag, the shared context and
 * background handler, and the launcher label that disables the launcher component. State is read
 * back through Robolectric's application, package manager and log shadows, and through two static
 * accessors of App.
 */
package widget.weather.no.yr;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartMakesTheInstanceIdOnceAndHandsItToTheCrashReporter() {
        // Robolectric has already run the application's onCreate before the test body, so the id
        // must exist without any call here.
        App app = (App) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("locs", Context.MODE_PRIVATE);
        String id = prefs.getString("id_key", null);
        assertNotNull(id);
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").stream()
                .anyMatch(log -> log.msg.equals("user id: " + id)));

        // A second onCreate must reuse the stored id rather than make a new one, as the next
        // assertion checks.
        app.onCreate();
        assertEquals(id, prefs.getString("id_key", null));

        assertSame(app, App.getContext());
        // Two calls returning the same object shows the handler is made once; its looper must run
        // on a thread named bg-thread.
        assertSame(App.getBgHandler(), App.getBgHandler());
        assertEquals("bg-thread", App.getBgHandler().getLooper().getThread().getName());
    }

    @Test
    public void launcherScreenHidesItsIconOnTap() {
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain activity = controller.get();
        TextView label = activity.findViewById(R.id.show_hide_icon);
        assertEquals(activity.getString(R.string.hide_icon), label.getText().toString());

        // The tap must disable ActivityMain's component, which hides the launcher icon, and close
        // the screen.
        label.performClick();

        PackageManager pm = activity.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(activity, ActivityMain.class)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launcherLabelKeepsItsTextWhileTheIconIsHidden() {
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class);
        Context context = RuntimeEnvironment.getApplication();
        // The component is disabled before the activity is created, so the screen starts in its
        // icon-hidden state: the label then shows other text and a tap leaves the activity open.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, ActivityMain.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        ActivityMain activity = controller.setup().get();
        TextView label = activity.findViewById(R.id.show_hide_icon);
        assertFalse(activity.getString(R.string.hide_icon).equals(label.getText().toString()));
        label.performClick();
        assertFalse(activity.isFinishing());
    }
}

/*
 * Launcher screen whose label lets the user disable this activity's own component through
 * PackageManager, which removes it as a launch entry. onCreate wires the label's click to that
 * switch, and initShowHideButton sets the label text from the component's current state.
 */
package widget.weather.no.yr;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

public class ActivityMain extends AppCompatActivity {

    private TextView showHideLabel;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The label doubles as the button that hides this activity.
        showHideLabel = (TextView) findViewById(R.id.show_hide_icon);

        showHideLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                try {
                    final PackageManager packageManager = getPackageManager();
                    final ComponentName componentName = new ComponentName(ActivityMain.this, ActivityMain.class);
                    final int state = packageManager.getComponentEnabledSetting(componentName);
                    // DEFAULT means the state was never overridden, so the manifest's enabled
                    // state applies and it is treated like ENABLED.
                    if (PackageManager.COMPONENT_ENABLED_STATE_ENABLED == state ||
                            PackageManager.COMPONENT_ENABLED_STATE_DEFAULT == state) {
                        // Flags 0 omit DONT_KILL_APP, so the system may stop the app after the
                        // change; finish runs next regardless.
                        packageManager.setComponentEnabledSetting(componentName,
                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                0);
                        finish();
                    }
                }
                catch (Exception e) {
                    // Any failure is only logged to Crashlytics; the activity stays open and the
                    // user sees no message.
                    Crashlytics.logException(e);
                }
            }
        });

        initShowHideButton();
    }

    /**
     * Text changes only while the component counts as enabled; in any other state the label keeps
     * its layout text.
     */
    private void initShowHideButton() {
        final PackageManager packageManager = getPackageManager();
        final ComponentName componentName = new ComponentName(this, ActivityMain.class);

        final int state = packageManager.getComponentEnabledSetting(componentName);
        if (PackageManager.COMPONENT_ENABLED_STATE_ENABLED == state ||
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT == state) {
            showHideLabel.setText(R.string.hide_icon);
        }
    }
}

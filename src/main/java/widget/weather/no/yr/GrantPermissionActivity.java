/*
 * Screen that asks for the coarse location permission and, once granted, tells the widget to
 * reload. onCreate reads the widget id from the intent, wires the button to the permission request
 * and finishes at once if permission is already held. onRequestPermissionsResult matches the
 * request code and, on a grant with a valid widget id, sends WeatherWidget a forced refresh
 * broadcast before closing. It closes without that broadcast when permission is denied.
 */
package widget.weather.no.yr;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import widget.weather.no.yr.gui.WeatherWidget;

public class GrantPermissionActivity extends AppCompatActivity {

    /**
     * Request code sent with the request and checked in onRequestPermissionsResult, so results for
     * other codes are ignored.
     */
    private static final int GRANT_PERM_REQ_CODE = 1337;
    /**
     * Intent extra that callers use to pass the widget to refresh after a grant.
     */
    public static final String KEY_WIDGET_ID = "widget_id";
    /**
     * Marks that no widget id was supplied, which suppresses the refresh broadcast.
     */
    private static final int VALUE_INVALID_WIDGET_ID = -1;

    private Button mGrantPermissionButton;
    private int mWidgetId = VALUE_INVALID_WIDGET_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grant_permission);
        mGrantPermissionButton = (Button)findViewById(R.id.grant_permission);
        mGrantPermissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only ACCESS_COARSE_LOCATION is requested, so grantResults[0] below refers to it.
                ActivityCompat.requestPermissions(GrantPermissionActivity.this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        GRANT_PERM_REQ_CODE);
            }
        });

        Bundle extras = getIntent().getExtras();
        // Without the extra, mWidgetId stays VALUE_INVALID_WIDGET_ID and no refresh broadcast is
        // sent.
        if (null != extras && extras.containsKey(KEY_WIDGET_ID))
            mWidgetId = extras.getInt(KEY_WIDGET_ID, VALUE_INVALID_WIDGET_ID);

        // When permission is already held, the screen finishes here without sending a refresh
        // broadcast.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            Log.i("finishing ... have permission ACCESS_COARSE_LOCATION");
            finish();
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {

        // super runs first, keeping the base activity's own handling of request results.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (GRANT_PERM_REQ_CODE == requestCode) {

            // An empty grantResults array, as when the request is interrupted, is treated as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                if (VALUE_INVALID_WIDGET_ID != mWidgetId) {
                    // An explicit broadcast to WeatherWidget with KEY_FORCE_RELOAD, so the widget
                    // reloads now that location is allowed.
                    final Intent intentRefreshWidget = new Intent(getApplicationContext(), WeatherWidget.class);
                    intentRefreshWidget.setAction(WeatherWidget.TRIGGER_REFRESH);
                    intentRefreshWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                            mWidgetId);
                    intentRefreshWidget.putExtra(WeatherWidget.KEY_FORCE_RELOAD, true);
                    sendBroadcast(intentRefreshWidget);
                }

                finish();
            }
            else {
                // On denial the screen just closes; the widget is not told.
                finish();
            }
        }
    }
}

/*
 * Robolectric tests that drive LocationPickingActivity through its own views and dialogs: the
 * place-list download prompt, the search box and list, the confirmation dialog, and the dialog for
 * a stale place URL. Each test ends by checking the result the activity finishes with. The helpers
 * open, answer, search and pick each do one user step and then wait through Host.waitFor for the
 * work that step starts. Each open() replaces the activity field, so every later lookup goes to
 * the newest instance.
 */
package widget.weather.no.yr.gui;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import widget.weather.no.yr.Host;
import widget.weather.no.yr.R;
import widget.weather.no.yr.data.WeatherConnection;
import widget.weather.no.yr.data.WeatherDataLocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Picking a place from the downloaded list, with the site search when its URL is stale. */
@RunWith(RobolectricTestRunner.class)
public class LocationPickingTest {

    private LocationPickingActivity activity;

    @Test
    public void downloadSearchAndPickAPlace() {
        open();
        answer("downloadLocDialog", R.id.dialog_tv_ok);
        // Both conditions must hold. The file shows the download was saved, and the missing
        // progress dialog shows the activity has finished with it, so the searches below see the
        // whole list.
        Host.waitFor(() -> new File(activity.getFilesDir(), WeatherConnection.FILENAME).exists()
                && activity.getFragmentManager().findFragmentByTag("proressDialogTag") == null);
        List<WeatherDataLocation> saved = new ArrayList<>();
        // Reads the file back with a separate WeatherConnection, so the count checks what was
        // written to storage.
        new WeatherConnection().readWeatherDataLocationsFromFile(activity, saved);
        assertEquals(12, saved.size());

        // "ab" is under the three trimmed characters search() needs, so the helper returns at once
        // and only the toast is checked.
        search("ab");
        assertEquals(activity.getString(R.string.search_query_too_short), ShadowToast.getTextOfLatestToast());
        // The expected lists show the matching rules. Accents are ignored, one word can match
        // several places, and with two words both must match in either order, so "york new" drops
        // New Delhi.
        assertEquals(List.of("Zürich, Switzerland"), search("zurich"));
        assertEquals(List.of("New York, United States", "New Delhi, India"), search("new"));
        assertEquals(List.of("New York, United States"), search("york new"));
        assertEquals(List.of(), search("nowhere"));
        assertEquals(List.of("Bergen, Norway"), search("bergen"));

        // Bergen is the only result, so position 0 is Bergen.
        pick(0);
        Host.waitFor(activity::isFinishing);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("https://www.yr.no/place/Norway/Vestland/Bergen/forecast", result.getStringExtra("url_key"));
        assertEquals("Bergen", result.getStringExtra("city_key"));
        assertEquals("Norway", result.getStringExtra("country_key"));

        // a later start loads the saved list without asking
        open();
        // The file saved by the first run is still there, so no download prompt is added.
        assertNull(activity.getFragmentManager().findFragmentByTag("downloadLocDialog"));
        assertEquals(List.of("Malmö, Sweden"), search("malmo"));
    }

    @Test
    public void declinedOrOfflineDownloadClosesThePicker() {
        open();
        answer("downloadLocDialog", R.id.dialog_tv_cancel);
        // Declining finishes the activity at once, with no wait, and leaves RESULT_CANCELED.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // With no active network the prompt still appears first. Only after OK does the activity
        // toast, finish canceled and leave no file.
        shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open();
        answer("downloadLocDialog", R.id.dialog_tv_ok);
        Host.waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(new File(activity.getFilesDir(), WeatherConnection.FILENAME).exists());
    }

    @Test
    public void staleUrlFallsBackToTheSiteSearch() {
        open();
        answer("downloadLocDialog", R.id.dialog_tv_ok);
        Host.waitFor(() -> new File(activity.getFilesDir(), WeatherConnection.FILENAME).exists());

        // a place the site no longer has: the site search finds nothing
        search("gammelby");
        // The invalid-URL dialog comes only after the pick is confirmed, hence the wait.
        pick(0);
        Host.waitFor(() -> dialog("invalidUrlDialog") != null);
        answer("invalidUrlDialog", R.id.dialog_btn_attempt_url_extraction);
        // Nothing opens when the site search finds no place, so the wait is on the toast text.
        Host.waitFor(() -> activity.getString(R.string.secondary_search_no_results).equals(ShadowToast.getTextOfLatestToast()));

        // "pick again" leaves the list open
        search("trondheim");
        pick(0);
        Host.waitFor(() -> dialog("invalidUrlDialog") != null);
        answer("invalidUrlDialog", R.id.dialog_btn_repick);
        assertFalse(activity.isFinishing());
        // Picking again dismisses only the dialog, so the list still shows the "trondheim" results
        // and position 0 below is the same place.
        assertEquals(View.VISIBLE, activity.locationList.getVisibility());

        pick(0);
        Host.waitFor(() -> dialog("invalidUrlDialog") != null);
        answer("invalidUrlDialog", R.id.dialog_btn_attempt_url_extraction);
        Host.waitFor(() -> dialog("PickExtractedPlacesDialog") != null);
        ListView found = dialog("PickExtractedPlacesDialog").getView().findViewById(R.id.list_view);
        // The single site-search match is listed in the dialog's own ListView. Clicking it
        // finishes the activity with that match's URL, whose region is percent-encoded.
        assertEquals(1, found.getAdapter().getCount());
        found.performItemClick(null, 0, 0);
        Host.waitFor(activity::isFinishing);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("https://www.yr.no/place/Norway/Tr%C3%B8ndelag/Trondheim/forecast", result.getStringExtra("url_key"));
        assertEquals("Trondheim", result.getStringExtra("city_key"));
    }

    @Test
    public void workQueuedWhilePausedRunsInPostingOrderOnResume() {
        ActivityController<LocationPickingActivity> controller = Robolectric.buildActivity(LocationPickingActivity.class).setup();
        // The cast to FragmentRetained gives access to executeWhenResumed.
        FragmentRetained retained = (FragmentRetained) controller.get().getFragmentManager()
                .findFragmentByTag(LocationPickingActivity.RetainedFragment.TAG);
        controller.pause();
        List<String> ran = new ArrayList<>();
        retained.executeWhenResumed(() -> ran.add("first"));
        retained.executeWhenResumed(() -> ran.add("second"));
        assertEquals(List.of(), ran);
        controller.resume();
        assertEquals(List.of("first", "second"), ran);
    }

    // ---- driving the picker ----

    private void open() {
        // setup() takes the new activity through create, start and resume before open() returns.
        activity = Robolectric.buildActivity(LocationPickingActivity.class).setup().get();
        Host.waitFor(() -> true);
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    private void answer(String tag, int buttonId) {
        // Waits for the dialog to be added, clicks inside its view, then waits for its removal, so
        // the next step never sees a closing dialog.
        Host.waitFor(() -> dialog(tag) != null);
        dialog(tag).getView().findViewById(buttonId).performClick();
        Host.waitFor(() -> dialog(tag) == null);
    }

    /** Types the query, presses the search button and returns the listed places. */
    private List<String> search(String query) {
        ((EditText) activity.findViewById(R.id.search_edit_text)).setText(query);
        activity.findViewById(R.id.do_search_button).performClick();
        List<String> listed = new ArrayList<>();
        // Such short queries get only a toast, so there is no progress bar to wait for.
        if (query.trim().length() < 3)
            return listed;
        // The progress bar being hidden marks the end of the search, and the adapter then holds
        // its results.
        Host.waitFor(() -> activity.searchingProgressbar.getVisibility() != View.VISIBLE);
        for (int i = 0; i < activity.adapter.getCount(); i++) {
            WeatherDataLocation loc = (WeatherDataLocation) activity.adapter.getItem(i);
            listed.add(loc.getCityName() + ", " + loc.getCountryName());
        }
        return listed;
    }

    /** Taps a listed place and confirms it. */
    private void pick(int position) {
        // No row view is passed, and the position doubles as the id. Every pick is then confirmed
        // in the confirmation dialog.
        activity.locationList.performItemClick(null, position, position);
        answer("confirmation_dialog", R.id.dialog_tv_ok);
    }
}

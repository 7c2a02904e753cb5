/*
 * Lets the user search a list of weather locations and return one chosen place, with its URL, city
 * and country, to the calling activity. A retained fragment holds the location list, the search
 * state and the selection, and runs each slow step in an AsyncTask whose result is applied through
 * executeWhenResumed. The steps are loading or downloading the list, searching it, checking a
 * place URL, and searching the site for alternatives. Dialogs answer through onDialogAction, keyed
 * by an identifier stored in their bundle. A tap leads to confirmation and then a URL check; a
 * failed check leads to a site search, a place pick and another URL check.
 */
package widget.weather.no.yr.gui;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import widget.weather.no.yr.R;
import widget.weather.no.yr.data.SiteExtractedPlace;
import widget.weather.no.yr.data.WeatherConnection;
import widget.weather.no.yr.data.WeatherDataLocation;
import widget.weather.no.yr.data.WeatherForecastForLoc;
import widget.weather.no.yr.gui.dialog.ConfirmationDialog;
import widget.weather.no.yr.gui.dialog.DownloadLocationsDialog;
import widget.weather.no.yr.gui.dialog.InvalidUrlDialog;
import widget.weather.no.yr.gui.dialog.PickExtractedPlacesDialog;
import widget.weather.no.yr.gui.dialog.ProgressBarDialog;

public class LocationPickingActivity extends AppCompatActivity implements DownloadLocationsDialog.DialogActionHandler {

    /**
     * Bundle key for the code telling onDialogAction which dialog answered: each dialog's own
     * dialogActionHandlerIdentifier.
     */
    private static final String dialogActionHandlerIdentifier = "dahIdent";

    /**
     * Reuses the fragment found by TAG or adds a new one. executePendingTransactions runs the add
     * at once, so the fragment is attached and created, and searchResults is set, before the
     * adapter and refreshUI read it.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getFragmentManager();
        retainedFragment = (RetainedFragment) fm.findFragmentByTag(RetainedFragment.TAG);
        if(retainedFragment == null) {
            retainedFragment = RetainedFragment.newInstance();
            fm.beginTransaction().add(retainedFragment, RetainedFragment.TAG).commit();
            fm.executePendingTransactions();
        }

        setContentView(R.layout.activity_loc_picking_activity);

        setupToolbar();

        locationList = (ListView) findViewById(R.id.location_lv);
        locationSearchTV = (TextView) findViewById(R.id.location_search_tv); // Location search hint text view
        noSearchResultsTV = (TextView) findViewById(R.id.no_search_results_tv); // No results text view
        searchingProgressbar = (ProgressBar) findViewById(R.id.searching_progressbar); // Progress bar
        locationList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        adapter = new LocationListAdapter();
        locationList.setAdapter(adapter);

        locationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position becomes checkedLocId. Every later step (URL check, site search,
                // returned city and country) reads the selected location through this index.
                retainedFragment.checkedLocId = position;

                Bundle b = new Bundle();
                b.putInt(dialogActionHandlerIdentifier, ConfirmationDialog.dialogActionHandlerIdentifier);
                String confirmationString = retainedFragment.searchResults.get(position).getCityName() + ", " + retainedFragment.searchResults.get(position).getCountryName();
                ConfirmationDialog.newInstance(b, confirmationString).show(getFragmentManager(), "confirmation_dialog");
            }
        });

        initActionBarCustomView();
        refreshUI();
    }

    private RetainedFragment retainedFragment;
    public TextView locationSearchTV; // Location search hint text view
    public TextView noSearchResultsTV; // No results text view
    public ProgressBar searchingProgressbar; // Progress bar

    public ListView locationList;
    public LocationListAdapter adapter;

    /**
     * Shows exactly one of four views, tested in this order: search running, list not loaded, no
     * results, results. A search started while the file is still loading therefore shows the
     * progress bar until the delayed doSearch delivers.
     */
    public void refreshUI() {
        if(retainedFragment.searchInProgress) {
            locationList.setVisibility(View.GONE);
            noSearchResultsTV.setVisibility(View.GONE);
            locationSearchTV.setVisibility(View.GONE);
            searchingProgressbar.setVisibility(View.VISIBLE);
        }
        else if(retainedFragment.locations == null) {
            locationList.setVisibility(View.GONE);
            noSearchResultsTV.setVisibility(View.GONE);
            locationSearchTV.setVisibility(View.VISIBLE);
            searchingProgressbar.setVisibility(View.GONE);
        }
        else if(retainedFragment.searchResults.size() == 0) {
            locationList.setVisibility(View.GONE);
            noSearchResultsTV.setVisibility(View.VISIBLE);
            locationSearchTV.setVisibility(View.GONE);
            searchingProgressbar.setVisibility(View.GONE);
        }
        else {
            locationList.setVisibility(View.VISIBLE);
            noSearchResultsTV.setVisibility(View.GONE);
            locationSearchTV.setVisibility(View.GONE);
            searchingProgressbar.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the fragment's searchResults directly, so it must be notified whenever doSearch swaps
     * that list. The item id is the position, the same index stored in checkedLocId.
     */
    public class LocationListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return retainedFragment.searchResults.size();
        }

        @Override
        public Object getItem(int position) {
            return retainedFragment.searchResults.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null) {
                convertView = LayoutInflater.from(LocationPickingActivity.this).inflate(R.layout.li_loc, parent, false);
            }

            WeatherDataLocation loc = retainedFragment.searchResults.get(position);
            ((TextView) convertView.findViewById(R.id.tv_main)).setText(loc.getCityName() + ", " + loc.getCountryName());

            return convertView;
        }
    }

    /**
     * Back always ends the picker with RESULT_CANCELED. The fragment also calls this when a
     * download cannot be made.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    public void returnWithSelectedLocation(String URL) {
        Intent result = new Intent();
        // Drops the last four characters. A URL built as prefix + "forecast.xml" is returned as
        // prefix + "forecast". City and country come from the checkedLocId entry, even when the
        // URL came from the site search.
        result.putExtra(ConfigActivityV2.REQUEST_RESPONSE_URL, URL.substring(0, URL.length()-4));
        result.putExtra(ConfigActivityV2.REQUEST_RESPONSE_CITY, retainedFragment.searchResults.get(retainedFragment.checkedLocId).getCityName());
        result.putExtra(ConfigActivityV2.REQUEST_RESPONSE_COUNTRY, retainedFragment.searchResults.get(retainedFragment.checkedLocId).getCountryName());
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * Dispatches on the identifier each dialog put in its bundle. A false answer is ignored,
     * except for the download prompt, where it leaves the picker. True answers start a download,
     * check the tapped location's URL, search the site, or check a picked place's URL.
     */
    public void onDialogAction(Bundle dataBundle, boolean result) {
        int dahIdent = dataBundle.getInt(dialogActionHandlerIdentifier);

        if(dahIdent == DownloadLocationsDialog.dialogActionHandlerIdentifier) {
            if(result == false)
                onBackPressed();
            else
                retainedFragment.startLocationDownload();
        }
        else if(dahIdent == ConfirmationDialog.dialogActionHandlerIdentifier) {
            if(result == false)
                return;
            retainedFragment.urlValidityCheck(retainedFragment.searchResults.get(retainedFragment.checkedLocId).getPlaceURL());
        }
        else if(dahIdent == InvalidUrlDialog.dialogActionHandlerIdentifier) {
            if(result == false)
                return;
            retainedFragment.extractPlaceURLFromSite();
        }
        else if(dahIdent == PickExtractedPlacesDialog.dialogActionHandlerIdentifier) {
            if(result == false)
                return;
            // The picked value is a prefix, so "forecast.xml" is appended here;
            // returnWithSelectedLocation later strips ".xml" from the same string.
            String URL = dataBundle.getString(PickExtractedPlacesDialog.IN_BUNDLE_URL_KEY) + "forecast.xml";
            retainedFragment.urlValidityCheck(URL);
        }
    }

    /**
     * Holds all picking state and runs the background tasks. The activity field points at the
     * current host only between onAttach and onDetach.
     */
    public static class RetainedFragment extends FragmentRetained {
        public static final String TAG = "retained_fragment";
        public static RetainedFragment newInstance() {
            return new RetainedFragment();
        }

        private LocationPickingActivity activity;

        /**
         * True from the moment the location file is found missing until a download succeeds. While
         * it is true, initActionBarCustomView does not open the keyboard.
         */
        private boolean downloadRequired = false;
        private String searchString = null;
        /**
         * Set by search and cleared only when doSearch delivers. While set, new searches are
         * refused and refreshUI shows the progress bar.
         */
        private boolean searchInProgress = false;

        /**
         * Index into searchResults of the tapped row. A new search resets it to null.
         */
        private Integer checkedLocId = null;
        /**
         * The full location list, null until it is loaded from file or downloaded. refreshUI
         * treats null as "not ready".
         */
        private List<WeatherDataLocation> locations = null;
        /**
         * Starts empty, not null, because the adapter and refreshUI call size() on it before any
         * search runs.
         */
        private List<WeatherDataLocation> searchResults = null;

        private WeatherConnection weatherConnection;

        /**
         * Because the instance is retained, this runs once per fragment, not on each rotation, so
         * the file check and download prompt are not repeated.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            searchResults = new ArrayList<>();
            weatherConnection = new WeatherConnection();
            // getActivity() is usable here because onAttach runs before onCreate.
            checkDownloadRequired();
        }

        @Override
        public void onAttach(Activity act) {
            super.onAttach(act);
            // Any other host leaves activity null and only prints the stack trace.
            try {
                activity = (LocationPickingActivity) act;
            }
            catch(ClassCastException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Queued runnables that use activity run after the next onResume, and by then onAttach
            // has set it to the new host.
            activity = null;
        }

        /**
         * If the file exists, it is loaded in the background. If not, DownloadLocationsDialog asks
         * first, and its answer reaches onDialogAction.
         */
        private void checkDownloadRequired() {
            if(weatherConnection.checkLocationFileExists(getActivity())) {
                downloadRequired = false;
                startLocationLoading();
            }
            else {
                downloadRequired = true;
                preLocationDownloadWarning();
            }
        }

        private void startLocationLoading() {
            // Reads and normalizes every entry off the main thread. On completion, it runs any
            // search that search() deferred because locations was still null.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    List<WeatherDataLocation> allLocs = new ArrayList<>();
                    weatherConnection.readWeatherDataLocationsFromFile(getActivity(), allLocs);
                    for(WeatherDataLocation loc : allLocs)
                        loc.normalize();
                    // Assigned only after the loop, so a non-null locations is always fully
                    // normalized.
                    locations = allLocs;
                    return null;
                }

                protected void onPostExecute(Void a) {
                    executeWhenResumed(new Runnable() {
                        public void run() {
                            if(searchInProgress)
                                doSearch();
                        }
                    });
                }
            }.execute((Void) null);
        }

        private void preLocationDownloadWarning() {
            Bundle b = new Bundle();
            b.putInt(dialogActionHandlerIdentifier, DownloadLocationsDialog.dialogActionHandlerIdentifier);
            DownloadLocationsDialog.newInstance(b).show(getFragmentManager(), "downloadLocDialog");
        }

        /**
         * Counts characters after trimming: "ab " gives 2 and is rejected, " abc" gives 3 and is
         * accepted.
         */
        public boolean isValidSearchString(String in) {
            return (in.trim().length() > 2); // could be replaced by a regex
        }

        /**
         * Ignored when the query is too short or a search is running. Otherwise it records the
         * query, clears the selection and shows the progress bar; the search runs now, or later
         * from startLocationLoading if the list is not loaded yet.
         */
        public void search(String newSearchString) {
            if(!isValidSearchString(newSearchString))
                return;

            if(searchInProgress)
                return;

            searchInProgress = true;
            searchString = newSearchString;

            // Reset
            checkedLocId = null;
            // In single choice mode, checking row 0 clears any other checked row, and unchecking
            // it leaves no row checked.
            activity.locationList.setItemChecked(0, true);
            activity.locationList.setItemChecked(0, false);

            activity.refreshUI();

            if(locations == null)
                return;
            else
                doSearch();

        }

        /**
         * Splits the query on single spaces, keeps only parts longer than two characters, and
         * collects every location whose contains accepts those parts. For "st paul", the parts are
         * ["paul"]. Results replace searchResults only once the fragment is resumed.
         */
        private void doSearch() {
            new AsyncTask<Void, Void, List<WeatherDataLocation>>() {
                @Override
                protected List<WeatherDataLocation> doInBackground(Void... params) {
                    List<WeatherDataLocation> results = new ArrayList<>();
                    // searchString cannot change during this read, because both search() and the
                    // search button refuse new queries while searchInProgress is set.
                    String[] parts = searchString.trim().split(" ");
                    List<String> partList = new ArrayList<>();
                    for(String part : parts)
                        if(part.length() > 2) // Simple loop to get rid of brain dead searches
                            partList.add(part);
                    parts = partList.toArray(new String[partList.size()]);
                    for(WeatherDataLocation loc : locations)
                        if(loc.contains(parts))
                            results.add(loc);
                    return results;
                }

                protected void onPostExecute(final List<WeatherDataLocation> results) {
                    executeWhenResumed(new Runnable() {
                        public void run() {
                            searchResults = results;
                            searchInProgress = false;
                            activity.adapter.notifyDataSetChanged();
                            activity.refreshUI();
                        }
                    });
                }
            }.execute((Void) null);
        }

        /**
         * Shows a progress dialog, then fetches the list in the background, removes duplicate
         * place URLs, publishes it and saves it. The background step returns false only when
         * offline; a failed fetch still returns true and is detected by locations staying null.
         */
        public void startLocationDownload() {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected void onPreExecute() {
                    ProgressBarDialog.newInstance().show(getFragmentManager(), "proressDialogTag");
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    // Clearing first is what lets a null fetch show up as a download failure in
                    // onPostExecute.
                    locations = null;

                    if(!weatherConnection.hasConnectionToInternet(getActivity().getApplicationContext()))
                        return false;

                    List<WeatherDataLocation> allLocs = weatherConnection.fetchWeatherDataLocations();
                    if(allLocs != null) {
                        // Remove duplicates in list
                        List<String> urls = new ArrayList<>();
                        // Walks backwards so remove(i) never shifts entries not yet visited,
                        // keeping the last copy of each URL. URLs [A,B,A] become [B,A].
                        for(int i = allLocs.size()-1; i >= 0; i--) {
                            if(urls.contains(allLocs.get(i).getPlaceURL()))
                                allLocs.remove(i);
                            else
                                urls.add(allLocs.get(i).getPlaceURL());
                        }

                        locations = allLocs;

                        // Once saved, the next checkDownloadRequired finds the file and loads it
                        // instead of prompting.
                        weatherConnection.saveWeatherDataLocationsToFile(getActivity(), allLocs);
                    }
                    return true;
                }

                @Override
                protected void onPostExecute(final Boolean hasConnectionToTheInternet) {
                    // The progress dialog is found by the same tag used in onPreExecute, so both
                    // strings must stay equal.
                    executeWhenResumed(new Runnable() {
                        public void run() {
                            ((DialogFragment) getFragmentManager().findFragmentByTag("proressDialogTag")).dismiss();

                            if(!hasConnectionToTheInternet) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                                // Going through onBackPressed ends the picker with
                                // RESULT_CANCELED.
                                getActivity().onBackPressed();
                                return;
                            }
                            else if(locations == null) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.location_data_download_fail), Toast.LENGTH_LONG).show();
                                getActivity().onBackPressed();
                            }
                            else {
                                downloadRequired = false;
                                InputMethodManager imm= (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                // On success the keyboard is toggled here, because
                                // initActionBarCustomView skipped that while the download was
                                // pending.
                                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                            }
                        }
                    });
                }
            }.execute((Void) null);
        }

        /**
         * Fetches a forecast from URL. The pair holds whether the device is online and whether
         * parsing gave data. Offline shows a toast; data returns URL to the caller; no data offers
         * the site search through InvalidUrlDialog.
         */
        public void urlValidityCheck(final String URL) {
            new AsyncTask<Void, Void, Pair<Boolean, Boolean> >() {
                @Override
                protected void onPreExecute() {
                    ProgressBarDialog.newInstance().show(getFragmentManager(), "progressDialogTag");
                }

                @Override
                protected Pair<Boolean, Boolean> doInBackground(Void... params) {
                    WeatherConnection con = new WeatherConnection();
                    if (!weatherConnection.hasConnectionToInternet(getActivity().getApplicationContext()))
                        return new Pair<>(false, false);
                    WeatherForecastForLoc data = con.getWeatherDataFromURL(URL);
                    return new Pair<>(true, data != null);
                }

                @Override
                protected void onPostExecute(final Pair<Boolean, Boolean> booleanPair) {
                    executeWhenResumed(new Runnable() {
                        public void run() {
                            ((DialogFragment) getFragmentManager().findFragmentByTag("progressDialogTag")).dismiss();

                            if (!booleanPair.first) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                                return;
                            } else if (booleanPair.second) {
                                // On success the picker returns; otherwise the invalid-URL dialog
                                // offers a site search.
                                activity.returnWithSelectedLocation(URL);
                            } else {
                                Bundle b = new Bundle();
                                b.putInt(dialogActionHandlerIdentifier, InvalidUrlDialog.dialogActionHandlerIdentifier);
                                InvalidUrlDialog.newInstance(b).show(getFragmentManager(), "invalidUrlDialog");
                            }
                        }
                    });
                }
            }.execute((Void) null);
        }

        /**
         * Searches the site by the selected location's city name. The pair holds whether the
         * device is online and the places found, or null when the search failed. Offline, failure
         * and no places each show a toast; otherwise a dialog lists the places.
         */
        public void extractPlaceURLFromSite() {
            new AsyncTask<Void, Void, Pair<Boolean, List<SiteExtractedPlace> > >() {
                @Override
                protected void onPreExecute() {
                    ProgressBarDialog.newInstance().show(getFragmentManager(), "progressDialogTag");
                }

                @Override
                protected Pair<Boolean, List<SiteExtractedPlace> > doInBackground(Void... params) {
                    WeatherConnection con = new WeatherConnection();
                    if (!con.hasConnectionToInternet(getActivity().getApplicationContext()))
                        return new Pair<>(false, null);
                    // checkedLocId is set here because this path starts from a row tap, then
                    // confirmation, then the invalid-URL dialog.
                    List<SiteExtractedPlace> data = con.searchYRSite(searchResults.get(checkedLocId).getCityName());
                    return new Pair<>(true, data);
                }

                @Override
                protected void onPostExecute(final Pair<Boolean, List<SiteExtractedPlace> > result) {
                    executeWhenResumed(new Runnable() {
                        public void run() {
                            ((DialogFragment) getFragmentManager().findFragmentByTag("progressDialogTag")).dismiss();

                            if (!result.first) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                                return;
                            } else if (result.second == null) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.secondary_search_fail), Toast.LENGTH_LONG).show();
                                return;
                            } else if (result.second.isEmpty()) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.secondary_search_no_results), Toast.LENGTH_LONG).show();
                                return;
                            }

                            // toArray fills the correctly sized array it is given and returns it.
                            SiteExtractedPlace dummy[] = new SiteExtractedPlace[result.second.size()];
                            SiteExtractedPlace[] arr = result.second.toArray(dummy);

                            Bundle b = new Bundle();
                            b.putInt(dialogActionHandlerIdentifier, PickExtractedPlacesDialog.dialogActionHandlerIdentifier);
                            // onDialogAction reads the chosen URL from this bundle under
                            // IN_BUNDLE_URL_KEY.
                            PickExtractedPlacesDialog.newInstance(b, arr).show(getFragmentManager(), "PickExtractedPlacesDialog");
                        }
                    });
                }
            }.execute((Void) null);
        }
    }

    private FrameLayout actionBarCustom;

    /**
     * Uses an empty title and a search icon as the navigation icon, and adds the search_custom
     * view to the toolbar. That view is inflated without a parent, so its layout params are set
     * explicitly.
     */
    private void setupToolbar(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        Drawable searchIcon = this.getResources().getDrawable(R.drawable.ic_action_search);
        toolbar.setNavigationIcon(searchIcon);

        LayoutInflater inflater = LayoutInflater.from(this);
        actionBarCustom = (FrameLayout) inflater.inflate(R.layout.search_custom, null);
        actionBarCustom.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        toolbar.addView(actionBarCustom);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The navigation icon arrives as android.R.id.home. Clicking the query text switches the
        // bar back to edit mode.
        if(id == android.R.id.home) {
            TextView searchTV = (TextView) actionBarCustom.findViewById(R.id.search_text);
            searchTV.performClick();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Chooses edit mode when no search has been made, and result mode showing the stored query
     * otherwise, so the bar matches the retained state after recreation. It also wires the
     * listeners that switch between the two modes.
     */
    public void initActionBarCustomView() {
        if(actionBarCustom == null)
            return;

        final LinearLayout pickResultsLayout = (LinearLayout) actionBarCustom.findViewById(R.id.pick_result_layout);
        final LinearLayout searchLayout = (LinearLayout) actionBarCustom.findViewById(R.id.search_string_layout);

        if(retainedFragment.searchString == null) {
            pickResultsLayout.setVisibility(View.GONE);
            searchLayout.setVisibility(View.VISIBLE);
        }
        else {
            pickResultsLayout.setVisibility(View.VISIBLE);
            searchLayout.setVisibility(View.GONE);
        }

        final EditText searchET = (EditText) searchLayout.findViewById(R.id.search_edit_text);
        final ImageView doSearchButton = (ImageView) searchLayout.findViewById(R.id.do_search_button);

        final TextView searchTV = (TextView) pickResultsLayout.findViewById(R.id.search_text);

        doSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!retainedFragment.isValidSearchString(searchET.getText().toString())) {
                    Toast.makeText(LocationPickingActivity.this, getResources().getString(R.string.search_query_too_short), Toast.LENGTH_SHORT).show();
                    return;
                } else if (retainedFragment.searchInProgress) {
                    Toast.makeText(LocationPickingActivity.this, getResources().getString(R.string.prev_search_not_done), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Repeating the current query skips a new search and only switches back to result
                // mode.
                if (!searchET.getText().toString().equals(retainedFragment.searchString))
                    retainedFragment.search(searchET.getText().toString());

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchTV.getWindowToken(), 0);

                searchTV.setText(searchET.getText());
                pickResultsLayout.setVisibility(View.VISIBLE);
                searchLayout.setVisibility(View.GONE);
            }
        });

        searchTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickResultsLayout.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
                searchET.requestFocus();
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(searchET, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        if(retainedFragment.searchString != null) {
            searchET.setText(retainedFragment.searchString);
            searchTV.setText(retainedFragment.searchString);
        }

        searchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the keyboard takes the same path as the search button. Returning false
                // lets default editor handling continue.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                    doSearchButton.callOnClick();
                return false;
            }
        });

        // Focuses the field and opens the keyboard only on a fresh picker whose location file
        // already exists.
        if(retainedFragment.searchString == null && retainedFragment.downloadRequired == false) {
            searchET.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
        }
    }
}

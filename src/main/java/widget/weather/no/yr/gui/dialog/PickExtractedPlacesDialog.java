/*
 * Lists SiteExtractedPlace entries and reports the chosen one's link to the host activity through
 * DownloadLocationsDialog.DialogActionHandler. newInstance stores the caller bundle and the places
 * array as arguments. onCreateView reads them back and backs the ListView with
 * PlaceListViewAdapter, which draws each entry from the same array. Tapping a row writes that
 * entry's link into the caller bundle under IN_BUNDLE_URL_KEY and reports true. No path reports
 * false: leaving with back dismisses the dialog without any callback.
 */
package widget.weather.no.yr.gui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import widget.weather.no.yr.R;
import widget.weather.no.yr.data.SiteExtractedPlace;

public class PickExtractedPlacesDialog extends DialogFragment {
    private static final String IN_BUNDLE_KEY = "in_bundle_key";

    private static final String PLACE_KEY = "place_key";

    /**
     * The host reads the chosen place's link from the returned bundle under this key.
     */
    public static final String IN_BUNDLE_URL_KEY = "in_bundle_url_key";

    private DownloadLocationsDialog.DialogActionHandler handler;

    /**
     * Differs from the dialogActionHandlerIdentifier values of the other dialogs that report
     * through DialogActionHandler.
     */
    public static final int dialogActionHandlerIdentifier = 444;

    public static DialogFragment newInstance(Bundle inBundle, SiteExtractedPlace[] places) {
        DialogFragment dialog = new PickExtractedPlacesDialog();
        Bundle args = new Bundle();

        args.putBundle(IN_BUNDLE_KEY, inBundle);

        // The array goes in as a Serializable and is cast back in onCreateView, so
        // SiteExtractedPlace must be serializable for the arguments to survive being saved.
        args.putSerializable(PLACE_KEY, places);

        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Must come before any content is put into the window, because Android rejects window
        // features requested after that point.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        //ne prima touch koji je izvan..
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.dialog_extracted_place_picker, container);

        Bundle bundle = getArguments();
        final Bundle inBundle = bundle.getBundle(IN_BUNDLE_KEY);

        // The adapter and the click listener share this same array, so a row position indexes
        // directly into it.
        final SiteExtractedPlace[] places = (SiteExtractedPlace[]) bundle.getSerializable(PLACE_KEY);

        ListView listView = (ListView) ll.findViewById(R.id.list_view);

        listView.setAdapter(new PlaceListViewAdapter(places, getActivity()));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // For example, tapping the third row (position 2) stores places[2].link. An
                // earlier value under this key is overwritten.
                inBundle.putString(IN_BUNDLE_URL_KEY, places[position].link);

                handler.onDialogAction(inBundle, true);

                dismiss();
            }
        });

        return ll;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            handler = (DownloadLocationsDialog.DialogActionHandler) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        handler = null;
    }

    /**
     * Adapter over a fixed array, where each row's position is both its index and its id.
     */
    public static class PlaceListViewAdapter extends BaseAdapter {
        SiteExtractedPlace[] places;

        Context context;

        public PlaceListViewAdapter(SiteExtractedPlace[] places, Context context) {
            this.places = places;
            this.context = context;
        }

        @Override
        public int getCount() {
            return places.length;
        }

        @Override
        public Object getItem(int i) {
            return places[i];
        }

        @Override
        public long getItemId(int i) {
            // Position doubles as the id, since entries have no id of their own.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Inflates only when no recycled row is offered; attachToRoot is false so that the
            // ListView itself adds the row.
            if(view == null) {
                view = LayoutInflater.from(context).
                        inflate(R.layout.dialog_extracted_place_picker_li, viewGroup, false);
            }

            TextView tvPlace = (TextView) view.findViewById(R.id.tv_place);
            TextView tvRegion = (TextView) view.findViewById(R.id.tv_region);

            // A semicolon is appended to the place name, so place "Bergen" shows as "Bergen;"
            // above its region.
            tvPlace.setText(places[i].place + ";");
            tvRegion.setText(places[i].region);

            return view;
        }
    }
}

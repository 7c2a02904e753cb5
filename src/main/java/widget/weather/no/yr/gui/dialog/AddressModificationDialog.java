/*
 * Shows an untitled dialog with two text fields prefilled with a place and a country, and reports
 * the user's choice to the host activity through DownloadLocationsDialog.DialogActionHandler.
 * newInstance packs a caller bundle and both strings into the fragment arguments, and onCreateView
 * reads them back. One shared click listener handles both buttons: OK writes the edited values
 * into the caller bundle, while Cancel leaves that bundle untouched. Either way it then calls the
 * handler and dismisses.
 */
package widget.weather.no.yr.gui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import widget.weather.no.yr.R;

public class AddressModificationDialog extends DialogFragment {
    public static final String TAG = "AddressModificationDialog";

    /**
     * These keys are used both for the arguments and, on OK, for the edited values written into
     * the caller's bundle, so the host reads the results under the same names.
     */
    public static final String COUNTRY_KEY = "country_key";
    public static final String PLACE_KEY   = "place_key";

    private static final String IN_BUNDLE_KEY = "in_bundle_key";

    private DownloadLocationsDialog.DialogActionHandler handler;

    /**
     * Differs from the dialogActionHandlerIdentifier values of ConfirmationDialog (222),
     * DownloadLocationsDialog (111), InvalidUrlDialog (333) and PickExtractedPlacesDialog (444).
     */
    public static final int dialogActionHandlerIdentifier = 98765;

    public static AddressModificationDialog newInstance(Bundle inBundle, String country, String place) {
        AddressModificationDialog dialog = new AddressModificationDialog();
        Bundle args = new Bundle();

        args.putBundle(IN_BUNDLE_KEY, inBundle);
        args.putString(COUNTRY_KEY, country);
        args.putString(PLACE_KEY, place);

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

        //ne moze se izvuci back buttonom
        this.setCancelable(false);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast assumes the layout's root element is a LinearLayout.
        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.dialog_address_modification, container);

        Bundle bundle = getArguments();
        final Bundle inBundle = bundle.getBundle(IN_BUNDLE_KEY);
        String place = bundle.getString(PLACE_KEY);
        String country = bundle.getString(COUNTRY_KEY);

        final EditText placeET = (EditText) ll.findViewById(R.id.adderss_modif_place_et);
        final EditText countryET = (EditText) ll.findViewById(R.id.adderss_modif_country_et);
        Button okBtn = (Button) ll.findViewById(R.id.dialog_tv_ok);
        Button cancelBtn = (Button) ll.findViewById(R.id.dialog_tv_cancel);

        placeET.setText(place);
        countryET.setText(country);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean positive = false;

                switch(view.getId()) {
                    case R.id.dialog_tv_cancel:
                        positive = false;
                        break;
                    case R.id.dialog_tv_ok:
                        positive = true;

                        // Stores whatever the fields hold at click time, so a cleared field
                        // arrives as an empty string, not as null.
                        inBundle.putString(PLACE_KEY, placeET.getText().toString());
                        inBundle.putString(COUNTRY_KEY, countryET.getText().toString());
                        break;
                    default:
                        return;
                }

                // The handler is called before dismiss(), so the host gets the result while the
                // fragment is still attached and the handler set by onAttach is still in place.
                handler.onDialogAction(inBundle, positive);

                dismiss();
            }
        };

        okBtn.setOnClickListener(onClickListener);
        cancelBtn.setOnClickListener(onClickListener);

        return ll;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement DialogActionHandler; otherwise the exception is
            // only printed and handler stays null.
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
}

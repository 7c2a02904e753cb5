/*
 * Asks the user to confirm a location name and reports yes or no to the host activity through
 * DownloadLocationsDialog.DialogActionHandler. newInstance stores a caller bundle and the location
 * text as arguments. onCreateView shows the text, with "-" substituted when none was given, and
 * one shared listener maps OK to true and Cancel to false before calling the handler and
 * dismissing. The caller bundle is handed back unchanged. Unlike the other dialogs, this one does
 * not disable back-press cancelling, and cancelling that way calls no handler.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import widget.weather.no.yr.R;

public class ConfirmationDialog extends DialogFragment {
    private static final String IN_BUNDLE_KEY = "in_bundle_key";
    private static final String LOCATION_KEY = "location_key";

    private DownloadLocationsDialog.DialogActionHandler handler;

    /**
     * Differs from the dialogActionHandlerIdentifier values of the other dialogs that report
     * through DialogActionHandler.
     */
    public static final int dialogActionHandlerIdentifier = 222;

    public static DialogFragment newInstance(Bundle inBundle, String location) {
        DialogFragment dialog = new ConfirmationDialog();
        Bundle args = new Bundle();

        args.putBundle(IN_BUNDLE_KEY, inBundle);
        args.putString(LOCATION_KEY, location);

        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Must come before any content is put into the window, because Android rejects window
        // features requested after that point.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.dialog_location_confirmation, container);

        Bundle bundle = getArguments();
        final Bundle inBundle = bundle.getBundle(IN_BUNDLE_KEY);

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
                        break;
                    default:
                        // Clicks from any other view are ignored, with no callback and no dismiss.
                        return;
                }

                // The host gets the result before dismiss(), while onAttach's handler is still
                // set.
                handler.onDialogAction(inBundle, positive);

                dismiss();
            }
        };

        Button okBtn = (Button) ll.findViewById(R.id.dialog_tv_ok);
        Button cancelBtn = (Button) ll.findViewById(R.id.dialog_tv_cancel);

        okBtn.setOnClickListener(onClickListener);
        cancelBtn.setOnClickListener(onClickListener);

        TextView tv = (TextView) ll.findViewById(R.id.dialog_location);
        String location = bundle.getString(LOCATION_KEY);

        // A null location, such as one passed explicitly to newInstance, shows "-" instead of an
        // empty line.
        if(location == null) {
            location = "-";
        }
        tv.setText(location);

        return ll;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement DialogActionHandler; otherwise handler stays null.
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

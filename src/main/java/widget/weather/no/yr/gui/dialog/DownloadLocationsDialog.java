/*
 * Shows an untitled OK/Cancel dialog that cannot be dismissed by touching outside it or by
 * pressing back, so the user must answer it. It also declares DialogActionHandler, the callback
 * through which this dialog and the address, confirmation, invalid-URL and extracted-place dialogs
 * report to the host activity. newInstance stores a caller bundle as the only argument. The click
 * listener returns that bundle unchanged, with positive set to true for OK and false for Cancel,
 * then dismisses.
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

import widget.weather.no.yr.R;

public class DownloadLocationsDialog extends DialogFragment {
    public static final String IN_BUNDLE_KEY = "in_bundle_key";

    private DialogActionHandler handler;

    /**
     * Differs from the dialogActionHandlerIdentifier values of the other dialogs that report
     * through DialogActionHandler.
     */
    public static final int dialogActionHandlerIdentifier = 111;

    public static DialogFragment newInstance(Bundle inBundle) {
        DialogFragment dialog = new DownloadLocationsDialog();
        Bundle args = new Bundle();
        args.putBundle(IN_BUNDLE_KEY, inBundle);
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
        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.dialog_download_locations, container);

        final Bundle inBundle = getArguments().getBundle(IN_BUNDLE_KEY);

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
                        return;
                }

                // Called before dismiss(), so the handler obtained in onAttach is still set when
                // the host receives the answer.
                handler.onDialogAction(inBundle, positive);

                dismiss();
            }
        };

        Button okBtn = (Button) ll.findViewById(R.id.dialog_tv_ok);
        Button cancelBtn = (Button) ll.findViewById(R.id.dialog_tv_cancel);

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
            handler = (DialogActionHandler) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        handler = null;
    }

    public interface DialogActionHandler {
        /**
         * The bundle is the one the caller gave the dialog's newInstance, possibly with result
         * values added, and positive tells which of the two buttons was pressed.
         */
        void onDialogAction(Bundle bundle, boolean positive);
    }
}

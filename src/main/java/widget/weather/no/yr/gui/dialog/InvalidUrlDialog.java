/*
 * Tells the user a URL was not valid and offers two choices, reported to the host through
 * DownloadLocationsDialog.DialogActionHandler. The attempt-extraction button reports true and the
 * re-pick button reports false, both with the caller's bundle unchanged. The dialog cannot be
 * closed by touching outside it or by pressing back, so one of the two buttons must be pressed.
 * newInstance stores the bundle, onCreateView wires the buttons, and onAttach and onDetach manage
 * the handler.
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

public class InvalidUrlDialog extends DialogFragment {
    private static final String IN_BUNDLE_KEY = "in_bundle_key";

    public static final String EXTRACTED_URL_PLACE_SERIALIZABLE_KEY = "extracted_url_place_key";

    private DownloadLocationsDialog.DialogActionHandler handler;

    /**
     * Differs from the dialogActionHandlerIdentifier values of the other dialogs that report
     * through DialogActionHandler.
     */
    public static final int dialogActionHandlerIdentifier = 333;

    public static DialogFragment newInstance(Bundle inBundle) {
        DialogFragment dialog = new InvalidUrlDialog();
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
        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.dialog_invalid_url, container);

        Bundle bundle = getArguments();
        final Bundle inBundle = bundle.getBundle(IN_BUNDLE_KEY);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean positive = false;

                switch(view.getId()) {
                    // Ids are the two buttons of this layout, not the shared dialog_tv_ok and
                    // dialog_tv_cancel ids that the other dialogs use.
                    case R.id.dialog_btn_attempt_url_extraction:
                        positive = true;
                        break;
                    case R.id.dialog_btn_repick:
                        positive = false;
                        break;
                    default:
                        // Clicks from any other view are ignored, with no callback and no dismiss.
                        return;
                }

                // The host gets the answer before dismiss(), while onAttach's handler is still
                // set.
                handler.onDialogAction(inBundle, positive);

                dismiss();
            }
        };

        Button okBtn = (Button) ll.findViewById(R.id.dialog_btn_attempt_url_extraction);
        Button cancelBtn = (Button) ll.findViewById(R.id.dialog_btn_repick);

        okBtn.setOnClickListener(onClickListener);
        cancelBtn.setOnClickListener(onClickListener);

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

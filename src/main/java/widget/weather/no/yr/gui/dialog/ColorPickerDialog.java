/*
 * Shows a dialog holding a ColorPickingView that starts at a given colour, and passes the picked
 * colour back to the host activity through ColorPickedHandler. newInstance stores the title, the
 * default colour and a caller bundle as arguments. onCreateView adds the picker to the inflated
 * layout and wires the buttons: OK sends the picker's current colour with the unchanged caller
 * bundle, and Cancel only dismisses, so the host gets no callback. onAttach takes the handler from
 * the activity and onDetach drops it.
 */
package widget.weather.no.yr.gui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import widget.weather.no.yr.R;
import widget.weather.no.yr.gui.custom.ColorPickingView;

public class ColorPickerDialog extends DialogFragment {
    public static final String TITLE_KEY = "title_key";
    public static final String TAG = "color_picking_dialog";
    public static final String DEFAULT_COLOR_KEY = "default_color_key";
    /**
     * Public here, unlike the private key of the same name in the other dialogs.
     */
    public static final String IN_BUNDLE_KEY = "in_bundle_key";

    private ColorPickedHandler handler = null;

    public static ColorPickerDialog newInstance(int defaultColor, String title, Bundle inBundle) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        Bundle args = new Bundle();

        args.putString(TITLE_KEY, title);
        args.putInt(DEFAULT_COLOR_KEY, defaultColor);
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

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.dialog_color_picker, container);

        TextView tvTitle = (TextView) ll.findViewById(R.id.dialog_title);
        Button okBtn = (Button) ll.findViewById(R.id.dialog_ok);
        Button cancelBtn = (Button) ll.findViewById(R.id.dialog_cancel);
        LinearLayout contentLayout = (LinearLayout) ll.findViewById(R.id.dialog_content_ll);

        Bundle args = getArguments();
        String title = args.getString(TITLE_KEY);
        // The TRANSPARENT fallback applies only when the arguments lack the key; newInstance
        // always puts it.
        int defaultColor = args.getInt(DEFAULT_COLOR_KEY, Color.TRANSPARENT);
        final Bundle inBundle = args.getBundle(IN_BUNDLE_KEY);

        //dodaj picker view u postojeci layout..
        final ColorPickingView cpView = new ColorPickingView(getActivity(), defaultColor);
        // Padding values are in pixels, not dp.
        cpView.setPadding(20, 20, 20, 20);
        // Full width with wrap-content height, so the picker spans the content area and takes only
        // the height it measures.
        cpView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentLayout.addView(cpView);

        if(title == null) {
            // GONE rather than INVISIBLE, so an untitled dialog leaves no empty gap where the
            // title would be.
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setText(title);
        }

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the colour at click time, so it reflects the user's last change in the
                // picker rather than defaultColor.
                handler.onPick(cpView.getColor(), inBundle);

                dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return ll;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement ColorPickedHandler; otherwise the exception is only
            // printed and handler stays null.
            this.handler = (ColorPickedHandler) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.handler = null;
    }

    public interface ColorPickedHandler {
        /**
         * The caller's bundle comes back as passed to newInstance, letting the host match the
         * colour to whatever it stored there.
         */
        void onPick(int color, Bundle inBundle);
    }
}

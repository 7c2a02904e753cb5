/*
 * Shows a progress indicator with no title that cannot be cancelled by back press or by touching
 * outside it, so it closes only when code dismisses it.
 */
package widget.weather.no.yr.gui.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Window;

import widget.weather.no.yr.R;

public class ProgressBarDialog extends DialogFragment {
    public static ProgressBarDialog newInstance() {
        return new ProgressBarDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.setCancelable(false);

        //ne prima touch koji je izvan..
        dialog.setCanceledOnTouchOutside(false);

        // Content is set on the dialog here, after requestWindowFeature, because Android rejects
        // window features requested once content exists.
        dialog.setContentView(R.layout.progress_bar_layout);

        return dialog;
    }
}

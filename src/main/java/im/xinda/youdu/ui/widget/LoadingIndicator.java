/*
 * Shows a styled Dialog as a loading indicator with an optional tip line. Calling show while the
 * dialog is already visible only updates the tip, and dismiss does nothing if the dialog is not
 * showing.
 */
package im.xinda.youdu.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.ui.R;

public class LoadingIndicator {

    private final Dialog dialog;

    private final TextView tipTV;

    public LoadingIndicator(Context context) {
        dialog = new Dialog(context, R.style.progressDialog);
        dialog.setContentView(R.layout.loading_indicator_dialog);
        tipTV  = dialog.findViewById(R.id.loading_indicator_tip_text_view);
    }

    public void show(String tips) {
        // A null or empty tip hides the label entirely rather than leaving a blank row.
        tipTV.setVisibility(StringUtils.isEmptyOrNull(tips) ? View.GONE : View.VISIBLE);
        tipTV.setText(tips);
        if (dialog.isShowing()) {
            return;
        }
        dialog.show();
    }

    /**
     * Blocks both the back key and outside touches, whereas the boolean overload below changes
     * only back-key cancellation.
     */
    public void setCancelable() {
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }
}

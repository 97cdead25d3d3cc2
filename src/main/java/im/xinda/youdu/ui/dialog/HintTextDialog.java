/*
 * A text dialog whose first button is coloured as a hint and which can count down and close
 * itself. showHintDialog and generateHintDialog build non-cancelable variants with content and
 * buttons set; show() starts a once-per-second countdown on the first button when hintTime is
 * positive.
 */
package im.xinda.youdu.ui.dialog;

import android.content.Context;
import android.os.Handler;

import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.ui.R;

public class HintTextDialog extends TextDialog {

    private int hintTime;
    private final Handler handler = new Handler();

    public HintTextDialog(Context context) {
        super(context);
        // Makes the base class colour the first button with hintColor.
        isHint = true;
    }

    public static void showHintDialog(Context context, String title, String content, DialogButtonClick btnClick) {
        MaterialDialog dialog = new HintTextDialog(context)
                .setContent(content)
                .setFirstButton(LanguageUtil.getString(R.string.determine))
                .setDialogButtonClick(btnClick);
        // With cancel disabled, only a button press or the countdown can close the dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static void showHintDialog(Context context, String title, String content, String firstBtn, String secondBtn, DialogButtonClick btnClick) {
        MaterialDialog dialog = new HintTextDialog(context)
                .setContent(content)
                .setFirstButton(firstBtn)
                .setSecondButton(secondBtn)
                .setDialogButtonClick(btnClick);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static MaterialDialog generateHintDialog(Context context, String title, String content, DialogButtonClick btnClick){
        MaterialDialog dialog = new HintTextDialog(context)
                .setContent(content)
                .setFirstButton(context.getString(im.xinda.youdu.sdk.R.string.determine))
                .setDialogButtonClick(btnClick);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Returned unshown, so the caller decides when to display it.
        return dialog;
    }

    public HintTextDialog setHintTime(int hintTime) {
        if (hintTime < 0) {
            new IllegalStateException("hintTime is < 0");
        }
        // Zero, the default, means no countdown.
        this.hintTime = hintTime;
        return this;
    }

    @Override
    public void show() {
        super.show();
        // The countdown needs firstButton, which exists only after super.show() has run onCreate.
        if (hintTime > 0) {
            _show();
        }
    }

    /**
     * Each tick relabels the first button and reschedules itself one second later; with hintTime 3
     * the label reads "OK(3)", "OK(2)", "OK(1)", then the dialog closes.
     */
    private void _show() {
        // Stops the chain if the dialog was closed early, so no dismiss or callback fires
        // afterwards.
        if (!this.isShowing()) {
            return;
        }

        if (hintTime > 0) {
            // Built from the stored button name, not the current label, so suffixes never pile up.
            updateFirstButton(getFirstButtonName() + "("+hintTime+")");
            hintTime--;
            handler.postDelayed(() -> _show(), 1000);
        } else if (hintTime == 0) {
            if (this.isShowing()) {
                this.dismiss();
            }
            if (dialogButtonClick != null) {
                // The empty name is the same signal the base class sends on cancel.
                dialogButtonClick.onClick("");
            }
        }
    }
}

/*
 * A two-button dialog that asks for one line or more of text and hands the typed string to a
 * listener. The edit field is created only when the base dialog's onCreate calls inflateContent
 * during the first show, so hint must be set before showing, and line count and default text are
 * applied in show(String) right after super.show().
 */
package im.xinda.youdu.ui.dialog;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;

public class ConfirmDialog extends MaterialDialog {

    /**
     * These labels double as button names, so the click handler tells OK from Cancel by comparing
     * against them.
     */
    public static final String OK = LanguageUtil.getString(R.string.determine);
    public static final String CANCEL = LanguageUtil.getString(R.string.cancel);

    private OnItemClickListener onItemClickListener;
    private EditText editText;
    private int lines = 1;
    private boolean isMultiLine = false;
    private String hint;

    private final Context context;

    private final Handler handler = new Handler();

    public ConfirmDialog(final Context context) {
        super(context);

        this.context = context;
        // The keyboard is hidden before the listener runs; any name other than OK, including the
        // empty string the base class sends on cancel, goes to onCancel.
        setFirstButton(OK).setSecondButton(CANCEL).setDialogButtonClick(name -> {
            Utils.hideKeyboard(context, editText);
            if (onItemClickListener == null) {
                return;
            }

            if (name.equals(OK)) {
                onItemClickListener.onOK(editText.getText().toString());
            } else {
                onItemClickListener.onCancel();
            }
        });
    }

    @Override
    public ConfirmDialog setTitle(String title) {
        return (ConfirmDialog) super.setTitle(title);
    }

    /**
     * Takes effect only through show(String); the plain show() leaves the field at its layout
     * default.
     */
    public ConfirmDialog setMultiline(int lines) {
        this.lines = lines;
        return this;
    }

    public ConfirmDialog setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    @Override
    public void show() {
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        super.show();
        // The 300 ms delay gives the dialog window time to appear before the keyboard is requested
        // for the field.
        handler.postDelayed(() -> Utils.showKeyboard(context, editText), 300);
    }

    public void show(String defaultString) {
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        super.show();
        // editText is non-null only here, after super.show() has run onCreate and inflateContent.
        editText.setLines(lines);
        if (lines > 1) {
            editText.setGravity(Gravity.LEFT | Gravity.TOP);
        }
        editText.setText(defaultString);
        handler.postDelayed(() -> {
            Utils.showKeyboard(context, editText);
            // Puts the cursor after the default text, e.g. after the fifth character for "hello".
            editText.setSelection(editText.length());
        }, 300);
    }

    public void hideKeyboard() {
        Utils.hideKeyboard(context, editText);
    }

    public ConfirmDialog setHint(String hint) {
        this.hint = hint;
        return this;
    }

    @Override
    protected View inflateContent() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_confirm, null);
        editText = view.findViewById(R.id.confirm_edittext);
        // The hint is copied once at inflation, so a later setHint does not change an already
        // shown dialog.
        editText.setHint(hint);
        return view;
    }

    public interface OnItemClickListener {
        void onOK(String input);

        void onCancel();
    }
}

/*
 * A base dialog laying out an optional title, subclass content and up to two buttons in one frame.
 * Setters store names and colours, and onCreate, run on the first show, turns them into views and
 * calls inflateContent once, so settings made after the first show are not applied. Each button
 * press reports its name to one DialogButtonClick and then dismisses, while a cancel reports the
 * empty string.
 */
package im.xinda.youdu.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import im.xinda.youdu.ui.R;

public abstract class MaterialDialog extends Dialog {

    /**
     * Receives a button's name on click, or "" on cancel.
     */
    protected DialogButtonClick dialogButtonClick;
    protected Context context;
    protected String title;
    protected TextView textView;
    protected String firstButtonName;
    protected String secondButtonName;
    protected boolean isHint;
    /**
     * Colour for the first button, used only when isHint is true.
     */
    protected int hintColor;

    protected FrameLayout content;
    protected LinearLayout bottomLl;
    protected Button firstButton;
    protected Button secondButton;

    public MaterialDialog(Context context) {
        super(context, R.style.Translucent);
        this.context = context;
        hintColor = ContextCompat.getColor(context, R.color.logo_blue);
        // Subclasses or callers may turn this off, as the non-cancelable variants do.
        setCanceledOnTouchOutside(true);
    }

    public MaterialDialog setHintColor(int hintColor) {
        this.hintColor = hintColor;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, since Android rejects window features once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_material);

        textView = findViewById(R.id.dialog_title);
        // A null or empty title removes the title row entirely.
        if (title == null || title.length() <= 0) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(title);
        }

        content = findViewById(R.id.dialog_material_content);
        // The title view is already found here, so subclasses may style it inside inflateContent.
        content.addView(inflateContent());

        bottomLl = findViewById(R.id.dialog_material_bottom_ll);
        firstButton = findViewById(R.id.dialog_one);
        // A null or empty name hides the button; otherwise a press reports the stored name and
        // dismisses.
        if (firstButtonName == null || firstButtonName.length() <= 0) {
            firstButton.setVisibility(View.GONE);
        } else {
            firstButton.setText(this.firstButtonName);
            if (isHint){
                firstButton.setTextColor(hintColor);
            }
            firstButton.setOnClickListener(view -> {
                if (dialogButtonClick != null) {
                    dialogButtonClick.onClick(firstButtonName);
                }
                // Dismiss follows the callback, so the callback runs while the dialog is still
                // showing.
                dismiss();
            });
        }
        secondButton = findViewById(R.id.dialog_two);
        if (secondButtonName == null || secondButtonName.length() <= 0) {
            secondButton.setVisibility(View.GONE);
        } else {
            secondButton.setText(this.secondButtonName);
            secondButton.setOnClickListener(view -> {
                if (dialogButtonClick != null) {
                    dialogButtonClick.onClick(secondButtonName);
                }
                dismiss();
            });
        }

        // The whole button bar goes away only when both buttons are hidden.
        if (firstButton.getVisibility() == View.GONE && secondButton.getVisibility() == View.GONE) {
            bottomLl.setVisibility(View.GONE);
        }

        // Back presses and outside touches arrive here, letting callers tell them from presses by
        // the empty name.
        setOnCancelListener(dialog -> {
            if (dialogButtonClick != null) {
                dialogButtonClick.onClick("");
            }
        });
    }

    protected abstract View inflateContent();

    /**
     * Reads the stored title, not the view, so it also works before onCreate.
     */
    protected boolean haveTitle(){
        if (title == null || title.length() <= 0){
            return false;
        }
        return true;
    }

    protected boolean haveButton(){
        if ((firstButtonName != null && firstButtonName.length() > 0) || (secondButtonName != null && secondButtonName.length() > 0)){
            return true;
        }
        return false;
    }

    public MaterialDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public MaterialDialog setFirstButton(String firstButtonName) {
        this.firstButtonName = firstButtonName;
        return this;
    }

    public MaterialDialog setSecondButton(String secondButtonName) {
        this.secondButtonName = secondButtonName;
        return this;
    }

    /**
     * Needs onCreate to have run; only the label changes, so a press still reports
     * firstButtonName.
     */
    protected MaterialDialog updateFirstButton(String name) {
        firstButton.setText(name);
        return this;
    }

    public String getFirstButtonName(){
        return firstButtonName;
    }

    public MaterialDialog setFirstButtonHint(boolean isHint) {
        this.isHint = isHint;
        return this;
    }
    public MaterialDialog setDialogButtonClick(DialogButtonClick dialogButtonClick) {
        this.dialogButtonClick = dialogButtonClick;
        return this;
    }
}

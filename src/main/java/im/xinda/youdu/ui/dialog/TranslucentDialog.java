/*
 * A base dialog using a translucent style whose layout holds one container for subclass content.
 * onCreate sets the layout, adds the view from inflateContent once, and turns off cancelling on
 * outside touches.
 */
package im.xinda.youdu.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import im.xinda.youdu.ui.R;

/**
 * description : That layer with a translucent dialog
 */
public abstract class TranslucentDialog extends Dialog {

    private RelativeLayout contain;
    private final Context context;

    public TranslucentDialog(Context context) {
        // The Translucent1 style sets this window's look, unlike MaterialDialog's Translucent.
        super(context, R.style.Translucent1);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_translucent);
        contain = (RelativeLayout) findViewById(R.id.dialog_content);
        // Subclasses build their view here exactly once, during the first show.
        contain.addView(inflateContent());
        setCanceledOnTouchOutside(false);
    }


    protected abstract View inflateContent();


}

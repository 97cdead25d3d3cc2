/*
 * A dialog holding mobile, QQ and email fields plus an optional summary line, whose values callers
 * read back through the getters. The fields are found in inflateContent, which the base dialog
 * runs during the first show, so the getters work only after that.
 */
package im.xinda.youdu.ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import im.xinda.youdu.ui.R;

public class ContactConfirmDialog extends MaterialDialog{

    private EditText mobileET;
    private EditText qqET;
    private EditText mailET;
    private TextView summaryTV;

    private String summary;

    public ContactConfirmDialog(Context context) {
        super(context);
    }

    /**
     * Reads the field's current text; an untouched field gives an empty string.
     */
    public String getMobile() {
        return mobileET.getText().toString();
    }

    public String getQQ() {
        return qqET.getText().toString();
    }

    public String getEmail() {
        return mailET.getText().toString();
    }

    @Override
    protected View inflateContent() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_contact_comfirm_layout,null);
        mobileET = (EditText) view.findViewById(R.id.dialog_contact_mobile_edittext);
        qqET = (EditText) view.findViewById(R.id.dialog_contact_QQ_edittext);
        mailET = (EditText) view.findViewById(R.id.dialog_contact_email_edittext);
        summaryTV = (TextView) view.findViewById(R.id.dialog_contact_summary_textview);
        // Only a null summary hides the line; an empty string still leaves it visible with no
        // text.
        summaryTV.setVisibility(summary == null? View.GONE : View.VISIBLE);
        summaryTV.setText(summary);
        return view;
    }
}

/*
 * A dialog whose body is a text view showing HTML content with clickable links, a custom text size
 * or a spannable string. Setters store values and also apply them at once if the view already
 * exists, and inflateContent applies whatever was stored before the first show.
 */
package im.xinda.youdu.ui.dialog;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;

public class TextDialog extends MaterialDialog {

    private String content;
    private float textSize;
    /**
     * Shadows the inherited title view; super.textView still means the title.
     */
    private TextView textView;
    /**
     * When set, replaces the HTML content at inflation.
     */
    private SpannableString spannableString;

    public TextDialog(Context context) {
        super(context);
    }

    public TextDialog setContent(String content) {
        this.content = content;
        if (textView != null) {
            // HTML tags in content are rendered and links become clickable.
            textView.setText(Html.fromHtml(content));
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        return this;
    }

    public TextDialog setContentTextSize(float textSize){
        this.textSize = textSize;
        if (textView != null) {
            textView.setTextSize(textSize);
        }
        return this;
    }

    @Override
    protected View inflateContent() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_text_layout, null);
        textView = (TextView) view.findViewById(R.id.textdialog_content);
        if (!StringUtils.isEmptyOrNull(content)) {
            textView.setText(Html.fromHtml(content));
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        // Zero, the default, keeps the layout's text size.
        if (textSize > 0){
            textView.setTextSize(textSize);
        }
        if (spannableString != null){
            textView.setText(spannableString);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // pad the content when the dialog's title is shown
        if (super.textView.getVisibility() == View.VISIBLE) {
            // 20 dp is converted to pixels for the left and right edges only.
            int padding = Utils.dip2px(context, 20f);
            textView.setPadding(padding, 0, padding, 0);
        }

        return view;
    }
}

/*
 * Alert dialog that shows a hint line and a content line under the title. setHint and setContent
 * only store text, and inflateContent copies it into the views, so both must be set before the
 * content is inflated. The setters and setTitle return this dialog so calls can be chained.
 */
package im.xinda.youdu.ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import im.xinda.youdu.ui.R;

/**
 * 弹出框
 */
public class YDAlertDialog extends MaterialDialog {

    public YDAlertDialog(Context cxt) {
        super(cxt);
    }

    /**提示TextView */
    private TextView	tvHint;
    /**内容TextView */
    private TextView	tvContent;

    private String      hint;
    private String      content;

    @Override
    protected View inflateContent() {
        View view = LayoutInflater.from(context).inflate(R.layout.alert_dialog, null);

        tvHint = view.findViewById(R.id.tvHint);
        tvContent = view.findViewById(R.id.tvContent);

        tvHint.setText(hint);
        tvContent.setText(content);

        return view;
    }

    @Override
    public YDAlertDialog setTitle(String title) {
        // Narrows the parent's return type so the call chains into setHint and setContent.
        return (YDAlertDialog)super.setTitle(title);
    }

    /**设置提示 */
    public YDAlertDialog setHint(String hint) {
        this.hint = hint;
        return this;
    }

    /**设置内容 */
    public YDAlertDialog setContent(String content) {
        this.content = content;
        return this;
    }
}

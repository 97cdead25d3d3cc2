/*
 * Shows the "content" string from the starting intent as plain text under an empty title with a
 * back button. handleIntent stores the string, and loadDataAndBindListeners writes it to the
 * TextView.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.widget.TextView;

import im.xinda.youdu.ui.R;

public class QrcodeDisplayActivity extends BaseActivity {

    private TextView textView;
    private String content;

    @Override
    public boolean handleIntent(Intent intent) {
        content = intent.getExtras().getString("content");
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.qrcode_content;
    }

    @Override
    public void initSetting(Setting setting) {
        // With an empty title, the bar shows only the back icon.
        setting.title = "";
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
        textView = findViewById(R.id.content);
    }

    @Override
    public void loadDataAndBindListeners() {
        textView.setText(content);
    }

    @Override
    public void initSecondaryIfOvermuch() {

    }
}

/*
 * Asks the channel model for a share link to the session named by the intent's "sessionId" extra,
 * shows it in an editable field, and lets the user copy it or pass it to the share screen. The
 * request is posted to the global task executor, and its callback writes the link into the field.
 * Both actions read whatever the field currently holds, so before the link arrives, or after the
 * user edits it, they act on that text instead.
 */
package im.xinda.youdu.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.TaskCallback;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;

public class ChannelShareActivity extends BaseActivity {

    EditText tvLink;
    String sessionId;

    @Override
    public boolean handleIntent(Intent intent) {
        sessionId = intent.getStringExtra("sessionId");
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.channel_share;
    }

    @Override
    public void initSetting(Setting setting) {
        setting.title = LanguageUtil.getString(R.string.share_channel);
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void initSecondaryIfOvermuch() {
    }

    @Override
    public void findViewsId() {
        tvLink = (EditText) findViewById(R.id.editLink);

    }

    @Override
    public void loadDataAndBindListeners() {

        TaskManager.getGlobalExecutor().post(new Task() {

            @Override
            protected void run() throws Exception {
                YDApiClient.INSTANCE.getModelManager().getChannelModel().shareChannel(sessionId, new TaskCallback<String>() {
                    @Override
                    public void onFinished(String s) {
                        // Long links are truncated with an ellipsis at the end rather than
                        // wrapping.
                        tvLink.setEllipsize(TextUtils.TruncateAt.END);
                        tvLink.setText(s);
                    }
                });

            }
        });
    }


    public void onClickCopyLink(View view) {
        // This is the android.text clipboard API, which stores the field's text as plain text. The
        // success hint is shown without checking that the field is empty.
        ClipboardManager c = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        c.setText(tvLink.getText());

        showHint(getString(R.string.copy_successfully), true);
    }

    public void onClickShareLink(View view) {
        ActivityDispatcher.gotoShare(ChannelShareActivity.this,tvLink.getText().toString(),7);
    }

}

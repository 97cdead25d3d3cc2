/*
 * Shows how much app storage could be cleared and lets the user delete temporary files. count()
 * asks the attachment model for the size asynchronously, then sets the tip and enables the button
 * only when the size is above zero. A click shows a loading dialog and clears the files; the
 * callback hides the dialog, shows the size from the result in a hint and runs count() again so
 * the text matches what remains.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.ui.R;

/**
 * 检查本地文件占用，可清理临时文件
 */
public class CheckFileActivity extends BaseActivity {

    private TextView textView;
    private Button button;

    @Override
    public boolean handleIntent(Intent intent) {
        // Needs no extras, so it always returns false.
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_check_file;
    }

    @Override
    public void initSetting(Setting setting) {
        setting.title = getString(R.string.clear_storage);
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
        textView = findViewById(R.id.check_file_tv);
        button = findViewById(R.id.check_file_button);
    }

    @Override
    public void loadDataAndBindListeners() {
        button.setText(R.string.clear_storage);
        button.setOnClickListener(v -> {
            showLoadingDialog(getString(R.string.fs2_deleting_temple_files));
            YDApiClient.INSTANCE.getModelManager().getAttachmentModel().clearTemporaryFile(result -> runOnUiThread(() -> {
                dismissLoadingDialog();
                // result.second is shown as a size; the hint's flag is true only when result.first
                // is 0.
                showHint(FileUtils.getFileSizeText(result.second), result.first == 0);
                count();
            }));
        });
        // Runs once on entry, before any clearing, to fill the tip.
        count();
    }

    private void count() {
        YDApiClient.INSTANCE.getModelManager().getAttachmentModel().countYouduUsable(size -> runOnUiThread(() -> {
            String text = FileUtils.getFileSizeText(size);
            // A size of 0 or less picks the "no clearing needed" text and disables the button, so
            // nothing is cleared when the count is empty.
            String tip = size > 0 ? getString(R.string.fs2_current_ocupation_requires_a_clearing, text)
                    : getString(R.string.fs2_current_ocupation_no_clearing_advise, text);
            textView.setText(tip);
            button.setEnabled(size > 0);
        }));
    }

    @Override
    public void initSecondaryIfOvermuch() {
    }
}

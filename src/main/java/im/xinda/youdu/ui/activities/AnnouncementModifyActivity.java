package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.ui.R;

/**
 * 编辑群公告：保存后发布（有内容时同时在会话里发出公告消息）
 */
public class AnnouncementModifyActivity extends BaseActivity {

    private static final int MENU_SAVE = 1;

    private String sessionId;
    private String title;
    private String content;
    private EditText titleEt, contentEt;

    @Override
    public boolean handleIntent(Intent intent) {
        sessionId = intent.getStringExtra("sessionId");
        title = intent.getStringExtra("title");
        content = intent.getStringExtra("content");
        return sessionId == null;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_announcement_modify;
    }

    @Override
    public void initSetting(Setting setting) {
        setting.title = getString(R.string.group_announcement);
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
        titleEt = findViewById(R.id.announcement_modify_title_et);
        contentEt = findViewById(R.id.announcement_modify_content_et);
    }

    @Override
    public void loadDataAndBindListeners() {
        titleEt.setText(title);
        contentEt.setText(content);
        contentEt.setSelection(contentEt.getText().length());
    }

    @Override
    public void initSecondaryIfOvermuch() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_SAVE, 0, R.string.save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SAVE) {
            showLoadingDialog(getString(R.string.save));
            YDApiClient.INSTANCE.getModelManager().getCollectionModel().setAnnouncement(sessionId,
                    titleEt.getText().toString().trim(), contentEt.getText().toString().trim(), success -> {
                        dismissLoadingDialog();
                        if (success) {
                            finish();
                        } else {
                            showAlterDialogForOperation(getString(R.string.save), null);
                        }
                    });
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

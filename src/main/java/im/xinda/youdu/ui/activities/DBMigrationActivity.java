package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.widget.TextView;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;

/**
 * 升级后数据库更新中：等各数据库就绪后进入主界面
 */
public class DBMigrationActivity extends BaseActivity {

    private static final long CHECK_INTERVAL = 300L;

    private final Task checkTask = new Task() {
        @Override
        protected void run() {
            if (isFinishing()) {
                return;
            }
            if (YDApiClient.INSTANCE.getModelManager().dbsIsCreated()) {
                ActivityDispatcher.gotoMain(DBMigrationActivity.this, new Intent());
            } else {
                TaskManager.getMainExecutor().postDelayed(checkTask, CHECK_INTERVAL);
            }
        }
    };

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.db_migrating;
    }

    @Override
    public void initSetting(Setting setting) {
    }

    @Override
    public void findViewsId() {
    }

    @Override
    public void loadDataAndBindListeners() {
        ((TextView) findViewById(R.id.textHint)).setText(getString(R.string.updating));
        TaskManager.getMainExecutor().postDelayed(checkTask, CHECK_INTERVAL);
    }

    @Override
    public void onBackPressed() {
        // 更新完成前不能离开
    }

    @Override
    public void initSecondaryIfOvermuch() {
    }
}

/*
 * Shown while account data is wiped: it logs out, passes the WipeInfo list from the intent to the
 * SDK wipe, and once the wipe callback runs, resets the last account and opens login. The move to
 * login is held until at least minDuration has passed since the wipe began, so the screen never
 * just flashes.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.widget.TextView;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.WipeInfo;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.model.YDLoginModel;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;

import java.util.ArrayList;
import java.util.List;

public class WipeDataActivity extends BaseActivity {
    List<WipeInfo> wipeInfos = new ArrayList<>();
    private TextView textHint;
    /**
     * Runs on the main executor once the wait is over.
     */
    Task toLogin = new Task() {

        @Override
        public void run() {
            YDLoginModel.getInstance().resetLastAccount(false);
            ActivityDispatcher.gotoLogin(WipeDataActivity.this);
        }
    };
    private long starTime = 0;
    private final long minDuration = 2000;

    public WipeDataActivity() {
    }

    @Override
    public boolean handleIntent(Intent data) {
        // Without the extra the list stays empty and the wipe still runs.
        ArrayList<WipeInfo> wipeInfos1 = data.getParcelableArrayListExtra("wipeInfos");
        if (wipeInfos1 != null) {
            wipeInfos.addAll(wipeInfos1);
        }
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
        textHint = (TextView) findViewById(R.id.textHint);
    }


    @Override
    public void loadDataAndBindListeners() {
        textHint.setText(getString(R.string.updating));
        doWipe();
    }

    private void doWipe() {
        YDLoginModel.getInstance().logout();
        starTime = System.currentTimeMillis();
        YDApiClient.INSTANCE.wipeData(wipeInfos, aBoolean -> gotoLogin());
    }



    /**
     * A wipe taking 500 ms waits 2000 - 500 = 1500 ms more; one taking 3000 ms is posted at once.
     */
    private void gotoLogin() {
        long runTime = System.currentTimeMillis() - starTime;
        if (runTime >= minDuration) {
            TaskManager.getMainExecutor().post(toLogin);
        } else {
            TaskManager.getMainExecutor().postDelayed(toLogin, minDuration - runTime);
        }
    }

    @Override
    public void initSecondaryIfOvermuch() {

    }


}

/*
 * Hosts MeetingFragment in the shared container layout under a back-navigable title. After results
 * for request codes 1002 or 1003 it waits 500 ms, then rechecks the overlay-window permission. It
 * either shows a dialog naming the app and that permission, or minimizes the meeting with the same
 * request code.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;

import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.fragment.MeetingFragment;
import im.xinda.youdu.ui.presenter.PermissionPresenter;

public class MeetingActivity extends BaseActivity {

    @Override
    public int getContentViewId() {
        return R.layout.meeting_layout;
    }

    @Override
    public void initSetting(Setting setting) {
        setting.title = LanguageUtil.getString(R.string.meeting);
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {

    }

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public void loadDataAndBindListeners() {
        final MeetingFragment meetingFragment = new MeetingFragment();
        // Allows the commit even after the state has been saved.
        getSupportFragmentManager().beginTransaction().add(R.id.llContainer, meetingFragment).commitAllowingStateLoss();
    }

    @Override
    public void initSecondaryIfOvermuch() {

    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1002
                || requestCode == 1003) {
            // The 500 ms delay on the main executor gives time before the permission is read
            // again.
            TaskManager.getMainExecutor().postDelayed(new Task() {
                @Override
                protected void run() throws Exception {
                    if (!PermissionPresenter.checkAlterWindow()) {
                        showAlterDialog(getString(R.string.fs2_meeting_minimized_fail_tip,
                                LanguageUtil.getAppName(), getString(R.string.alert_window_permission)));
                    } else {
                        // Minimizing only happens when the permission check passes.
                        doMinimizeMeeting(MeetingActivity.this, requestCode);
                    }
                }
            }, 500);
        }
    }
}

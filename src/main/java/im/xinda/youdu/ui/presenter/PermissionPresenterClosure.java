/*
 * Task that fades out showView, skipping it when PermissionPresenter.lastShowTime is less than
 * 1500 ms old.
 */
package im.xinda.youdu.ui.presenter;

import android.view.View;

import im.xinda.youdu.sdk.lib.task.Task;

class PermissionPresenterClosure extends Task {
    View showView;

    @Override
    public void run() {
        if (System.currentTimeMillis() - PermissionPresenter.lastShowTime < 1500) {
            return;
        }
        PermissionPresenter.fadeOut(showView);
    }
}

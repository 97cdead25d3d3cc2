/*
 * On each change to the watched content, runs an SMS permission check through a presenter that
 * carries the stored SmsImpl.
 */
package im.xinda.youdu.ui.observer;

import android.content.Context;
import android.database.ContentObserver;

import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.observer.SmsImpl;
import im.xinda.youdu.ui.activities.BaseActivity;
import im.xinda.youdu.ui.presenter.PermissionPresenter;
import im.xinda.youdu.ui.presenter.SmsPermissionPresenter;

public class SmsContentObserver extends ContentObserver {
    private Context context;
    private SmsImpl smsImpl;

    public void unregister(){
        context.getContentResolver().unregisterContentObserver(this);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        Logger.info("onChange:" + selfChange);

        long from = 0L;

        // The context is cast to BaseActivity, so the observer must be built with an activity
        // context or this throws ClassCastException.
        PermissionPresenter.checkPermission(new SmsPermissionPresenter((BaseActivity)context,
                -1, -1, 1, from, null, smsImpl),
                PermissionPresenter.permissionsSMS,
                4);
    }

    protected SmsContentObserver(Context context, SmsImpl smsImpl) {
        // A null Handler makes onChange run on whatever thread delivers the notification.
        super(null);
        this.context = context;
        this.smsImpl = smsImpl;
    }

}

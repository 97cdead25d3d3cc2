package im.xinda.youdu.sdk.impl;

import android.app.Activity;
import android.app.Application;

import im.xinda.youdu.sdk.presenter.ErrorCodePresentListener;
import im.xinda.youdu.sdk.utils.TaskCallback;

/**
 * The application as seen by the SDK; passed to YDApiClient.onCreate.
 */
public interface YouduAppImpl {

    ErrorCodePresentListener errorCodePresenter();

    String getAppName();

    Application getContext();

    /** the resumed activity, null when none is in front */
    Activity currentActivity();

    /** calls back now if an activity is in front, else when the next one resumes */
    void currentActivityWithCallback(TaskCallback<Activity> callback);

    /**
     * Removes a callback passed to currentActivityWithCallback that has not fired yet, so it
     * cannot run later.
     */
    void clearActivityCallBack(TaskCallback<Activity> callback);
}

/*
 * Shows server and network error codes as a single error dialog, through one shared instance.
 * getInstance creates that instance once and rebinds its weakly held Context on every call, so the
 * most recent caller's context is used. Both OnError overloads post to the main executor, build a
 * localized hint containing the code, and call showTextDialog. showTextDialog does nothing while
 * an earlier dialog is still visible or once the context has been collected.
 */
package im.xinda.youdu.ui.presenter;

import android.content.Context;

import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.model.YDHttpResponse;
import im.xinda.youdu.sdk.presenter.ErrorCodePresentListener;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.dialog.MaterialDialog;
import im.xinda.youdu.ui.dialog.TextDialog;

import java.lang.ref.WeakReference;

public class ErroCodePresenter implements ErrorCodePresentListener {
    /**
     * Weak, so the shared instance does not keep an Activity alive. It is null until setContext is
     * first called.
     */
    private WeakReference<Context> context;
    /**
     * This is the last dialog shown, and it is kept so that a second error can be suppressed while
     * this one is visible.
     */
    private MaterialDialog dialog;
    private static ErroCodePresenter presenter;

    /**
     * The method is synchronized so that concurrent first calls create a single instance. Every
     * call replaces the context, including calls after the first.
     */
    public static synchronized ErroCodePresenter getInstance(Context context) {
        if (presenter == null)
            presenter = new ErroCodePresenter();
        presenter.setContext(context);
        return presenter;
    }

    public Context getContext() {
        return context == null ? null : context.get();
    }

    public void setContext(Context context) {
        this.context = new WeakReference<>(context);
    }

    @Override
    public void OnError(final int errorCode , final String msg) {

        // The dialog is built inside a Task posted to the main executor, whatever thread reported
        // the error.
        TaskManager.getMainExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                showTextDialog(LanguageUtil.getString(R.string.fs_dns_error_code_hint,String.valueOf(errorCode)));

            }
        });

    }

    @Override
    public void OnError(final YDHttpResponse response) {

        // A null response is ignored, and no dialog appears.
        if (response == null) {
            return;
        }

        TaskManager.getMainExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                // A JSON status code wins whenever a JSON result exists. For example, JSON status
                // 5 shows 5 even when getErrorCode is non-zero, and without JSON the transport
                // error code is shown.
                int errorCode = response.getJsonResult() != null? response.getJsonStatusCode():response.getErrorCode();

                showTextDialog(LanguageUtil.getString(R.string.fs_dns_error_code_hint, String.valueOf(errorCode)));

            }
        });
    }

    public void showTextDialog(final String content) {

        // Errors arriving while a dialog is visible are dropped, not queued.
        if (dialog != null && dialog.isShowing())
            return;

        Context context = getContext();

        if (context == null)
            return;

        dialog = new TextDialog(context)
                .setContent(content)
                .setTitle(LanguageUtil.getString(R.string.error_hint))
                .setFirstButton(LanguageUtil.getString(R.string.determine));

        dialog.show();

    }


}

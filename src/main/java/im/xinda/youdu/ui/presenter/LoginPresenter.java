/*
 * Validates login input and turns login results into failure dialogs. Like the error presenter, it
 * is one shared instance whose weakly held Context is replaced by each getInstance call. setResult
 * cleans the server message with spiltErrorMessage and maps the result code to a dialog type. Code
 * 3 gives a dialog whose second button opens the question web page. Code 302 offers the guide page
 * or server settings. Other codes show a plain failure dialog whose confirm may send the user back
 * to the login screen.
 */
package im.xinda.youdu.ui.presenter;

import android.content.Context;

import im.xinda.youdu.sdk.YouduSDK;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.SpannableStringParser;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.activities.CodeReceiverActivity;
import im.xinda.youdu.ui.activities.LoginActivity;
import im.xinda.youdu.ui.activities.VerifyPasswordActivity;
import im.xinda.youdu.ui.dialog.MaterialDialog;
import im.xinda.youdu.ui.dialog.TextDialog;

import java.lang.ref.WeakReference;

public class LoginPresenter {
    private WeakReference<Context> context;
    private static LoginPresenter presenter;

    public static synchronized LoginPresenter getInstance(Context context) {
        if (presenter == null)
            presenter = new LoginPresenter();
        presenter.setContext(context);
        return presenter;
    }

    public Context getContext() {
        return context == null ? null : context.get();
    }

    public void setContext(Context context) {
        this.context = new WeakReference<>(context);
    }

    /**
     * When the message contains "jginfod:", its first 8 characters (the length of that prefix) are
     * cut, then everything through the next colon. For example, "jginfod:12:Bad password" becomes
     * "Bad password", and with no further colon the rest is kept. Code -1 always yields the
     * network hint, and an empty message yields the unknown-error text with the code, such as
     * "500".
     */
    private static String spiltErrorMessage(int loginNo, String message) {
        // strip the "jginfod:<prefix>:" part and keep only the message text
        if (message.contains("jginfod:")) {
            message = message.substring(8);
            int pos = message.indexOf(":");
            if (pos != -1) {
                message = message.substring(pos + 1);
            }
        }
        if (loginNo == -1) {
            message = LanguageUtil.getString(R.string.unable_to_connect_please_check_network_available);
        } else if(StringUtils.isEmptyOrNull(message)){
            message = String.format(LanguageUtil.getString(R.string.fs_unknown_error),""+loginNo);
        }

        return message;
    }

    public void setResult(int loginNo, String message) {
        // The type is 2 for code 3, 1 for code 302, and 0 for anything else.
        int type = loginNo == 3 ? 2 : loginNo == 302 ? 1 : 0;
        // Codes 315 and 316 are only logged, and no dialog is shown.
        if (loginNo == 315 || loginNo == 316) {
            Logger.info("Don't show mobile error Dialog");
            return;
        }
        showTextDialog(spiltErrorMessage(loginNo, message), type);
    }

    /**
     * This overload always uses type 0, so the plain failure dialog with its login redirect
     * appears.
     */
    public void setResult(String title, int loginNo, String message) {
        showTextDialog(title, spiltErrorMessage(loginNo, message), 0);
    }

    /**
     * Only empty strings are rejected, so whitespace passes. The account is checked first, so only
     * the first missing field is reported.
     */
    public boolean checkLogin(String address, final String usr, final String psw) {
        if (usr.length() == 0) {
            showTextDialog(LanguageUtil.getString(R.string.fill_in_account));
            return false;
        } else if (psw.length() == 0) {
            showTextDialog(LanguageUtil.getString(R.string.fill_in_psw));
            return false;
        }

        return true;

    }

    /**
     * Checks run in order: empty phone, then empty code, then phone format through checkMobile.
     * Each failure shows one dialog and returns false.
     */
    public boolean checkLogin(final String phNumber, final String vcode) {
        if (phNumber.length() == 0) {
            showTextDialog(LanguageUtil.getString(R.string.fill_in_phone_num));
            return false;
        } else if (vcode.length() == 0) {
            showTextDialog(LanguageUtil.getString(R.string.fill_in_verification_code));
            return false;
        } else if (!SpannableStringParser.checkMobile(phNumber)) {
            showTextDialog(LanguageUtil.getString(R.string.wrong_phone_num_enter_again));
            return false;
        }
        return true;

    }

    /**
     * This uses the login_failed title and type 0.
     */
    public MaterialDialog showTextDialog(final String content) {
        return showTextDialog(content, 0);
    }

    public MaterialDialog showTextDialog(final String content, int type) {

        return showTextDialog(LanguageUtil.getString(R.string.login_failed),content, type);


    }

    /**
     * Returns the dialog for types 1 and 2. It returns null when the context is gone and also for
     * type 0, even though a dialog is shown then.
     */
    public MaterialDialog showTextDialog(final String title, final String content, int type) {

        final Context context = getContext();

        if (context == null)
            return null;

        MaterialDialog mdDialog;

        if (type == 2) {
            mdDialog = new TextDialog(context)
                    .setContent(content)
                    .setTitle(title)
                    .setSecondButton(LanguageUtil.getString(R.string.how_to_bind))
                    .setFirstButton(LanguageUtil.getString(R.string.determine))
                    .setDialogButtonClick((String buttonTxt)->{
                        // Buttons are told apart by comparing their localized label text.
                        if(LanguageUtil.getString(R.string.how_to_bind).equals(buttonTxt)){
                            ActivityDispatcher.gotoQuestionWeb(context);
                        }
                    });
        } else if (type == 1) {
            mdDialog = new TextDialog(context)
                    .setContent(content)
                    .setTitle(title)
                    .setSecondButton(LanguageUtil.getString(R.string.start_guide))
                    .setFirstButton(LanguageUtil.getString(R.string.reset))
                    .setDialogButtonClick((String buttonTxt)->{
                            if(LanguageUtil.getString(R.string.start_guide).equals(buttonTxt)){
                                ActivityDispatcher.gotoQuestionWeb(context);
                            }else if (LanguageUtil.getString(R.string.reset).equals(buttonTxt)){
                                ActivityDispatcher.gotoServerSetting(context);
                            }
                    });
        }else{
            showLoginFailed(title,content,context);
            return null;
        }

        mdDialog.show();
        return mdDialog;
    }
    /**
     * Confirming calls gotoLogin unless the current activity is VerifyPasswordActivity.
     */
    public void showLoginFailed(final String title, final String content,final Context context) {

        final MaterialDialog dialog = new TextDialog(context)
                .setContent(content)
                .setTitle(title)
                .setFirstButton(LanguageUtil.getString(R.string.confirm));

        dialog.setDialogButtonClick((buttonTxt)->{
            // The current activity is read when the button is clicked, not when the dialog is
            // built.
            if (!(YouduSDK.currentActivity() instanceof VerifyPasswordActivity)) {
                gotoLogin();
            }
        });

        dialog.show();

    }

    private void gotoLogin() {
        // Does nothing when the user is already on LoginActivity or CodeReceiverActivity.
        if (!(YouduSDK.currentActivity() instanceof LoginActivity)
                && !(YouduSDK.currentActivity() instanceof CodeReceiverActivity)) {
            ActivityDispatcher.gotoReactLogin(YouduSDK.currentActivity());
        }
    }
}

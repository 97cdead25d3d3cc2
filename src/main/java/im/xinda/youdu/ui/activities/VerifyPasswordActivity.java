/*
 * Asks the user to re-enter a password and logs in again with the account passed in the intent. A
 * button tap disables the form, starts a 30-second timeout and calls the login model. The outcome
 * arrives through notification handlers: success cancels the timeout and closes the screen, while
 * failure cancels it and re-enables the form. All paths share one Handler and one timeout
 * Runnable, so each result path must remove that Runnable. A separate notification retries the
 * login with the password cut to 15 characters.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import im.xinda.youdu.sdk.YouduSDK;
import im.xinda.youdu.sdk.lib.notification.NotificationHandler;
import im.xinda.youdu.sdk.model.YDLoginModel;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.presenter.LoginPresenter;
import im.xinda.youdu.ui.widget.ColorGradButton;

/**
 * 输入密码
 */
public class VerifyPasswordActivity extends BaseActivity {

    private TextView enterpriseTV, userNameTV;
    private EditText passwordET;
    private ImageButton passwordDel;
    private ColorGradButton button;
    private ProgressBar progressBar;
    /**
     * Created when the activity is constructed, so it posts to that thread's looper; it only
     * carries the login timeout.
     */
    private final Handler handler = new Handler();

    private String enterprise, userName, account;

    @Override
    public boolean handleIntent(Intent intent) {
        enterprise = intent.getStringExtra("enterprise");
        userName = intent.getStringExtra("user");
        account = intent.getStringExtra("account");
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_verify_password;
    }

    @Override
    public void initSetting(Setting s) {
        s.title = getString(R.string.login_confirm);
        s.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void initSecondaryIfOvermuch() {

    }

    @Override
    public void findViewsId() {
        enterpriseTV = findViewById(R.id.verify_enterprise_textview_textview);
        userNameTV = findViewById(R.id.verify_user_name_textview);
        passwordET = findViewById(R.id.verify_password);
        passwordDel = findViewById(R.id.verify_password_del);
        button = findViewById(R.id.verify_button);
        progressBar = findViewById(R.id.verify_progressBar);
    }

    /**
     * Runs on the too-long notification: a password over 15 characters is cut to its first 15 and
     * submitted again, so 20 characters become 15. A password of 15 or fewer is left alone, so a
     * repeated notification does not resubmit.
     */
    @NotificationHandler(name = "NOTIFICATION_RELOGIN_FOR_PASSWORD_TOO_LONG")
    private void onPasswordTooLong(){
        String password = passwordET.getText().toString();

        if(password.length() > 15){
            passwordET.setText(password.substring(0, 15));
            loginForVerifyPassword();
        }
    }

    @Override
    public void loadDataAndBindListeners() {
        enterpriseTV.setText(enterprise);
        userNameTV.setText(userName);

        passwordET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The delete icon and submit button are available only while the field has text;
                // clearing through the delete icon fires this as well and hides the icon.
                if(passwordET.getText().toString().length() > 0){
                    passwordDel.setVisibility(View.VISIBLE);
                    button.setEnabled(true);
                }else{
                    passwordDel.setVisibility(View.GONE);
                    button.setEnabled(false);
                }
            }
        });

        passwordDel.setOnClickListener(v -> {
            passwordET.setText("");
        });

        button.setOnClickListener(v -> loginForVerifyPassword());
    }

    /**
     * Fires 30 seconds after a submit with no result. It stops reconnecting, reuses onLoginFail to
     * remove itself and re-enable the form, and reports the timeout message to the login presenter
     * of the current activity.
     */
    Runnable timeOutRunnable = () -> {
        YDLoginModel.getInstance().disconnectAndStopRelogin();
        onLoginFail(0, "");
            LoginPresenter.getInstance(YouduSDK.currentActivity()).setResult(0, getString(R.string.connect_to_server_time_out));
    };

    private void loginForVerifyPassword(){
        banAll();

        // Posted before the login request is issued, so the success and failure handlers can find
        // it and remove it.
        handler.postDelayed(timeOutRunnable, 30000);

        String password = passwordET.getText().toString();
        // Records for LoginActivity whether the submitted password is longer than 15 characters.
        if(password.length() > 15)
            LoginActivity.passwordLengthExceed = true;
        else
            LoginActivity.passwordLengthExceed = false;
        YDLoginModel.getInstance().loginForMobileWithAccount(account, password);
    }

    @NotificationHandler(name = "kLoginSuccNotification")
    private void onLoginSucc(Long seconds){
        // Cancel the timeout first so it cannot fire after the screen has finished.
        handler.removeCallbacks(timeOutRunnable);
        progressBar.setVisibility(View.GONE);
        finish();
    }

    @NotificationHandler(name = "kLoginFailNotification")
    private void onLoginFail(int reason, String error){
        handler.removeCallbacks(timeOutRunnable);
        releaseAll();
    }





    private void banAll(){
        progressBar.setVisibility(View.VISIBLE);
        button.onSubmit();
    }

    /**
     * Re-enables the button directly, without the empty-field check the text watcher applies.
     */
    private void releaseAll(){
        progressBar.setVisibility(View.GONE);
        button.setEnabled(true);
    }
}

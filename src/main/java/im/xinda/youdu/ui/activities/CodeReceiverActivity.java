/*
 * Runs the SMS-code login step. On secondary init it requests a code, shows a "sending" tip,
 * disables every control and arms a 10-second timeout. Send success or failure notifications from
 * the login model cancel that timeout, re-enable the controls and, on success, start a
 * once-per-second resend countdown. Submitting hands the typed code to YDLoginModel and arms a
 * 30-second timeout, which login success or failure notifications cancel. One Handler carries the
 * timeouts, the countdown ticks and the delayed keyboard display, and onDestroy clears all of
 * them.
 */
package im.xinda.youdu.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import im.xinda.youdu.sdk.lib.notification.NotificationHandler;
import im.xinda.youdu.sdk.model.YDLoginModel;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.dialog.TextDialog;
import im.xinda.youdu.ui.presenter.LoginPresenter;
import im.xinda.youdu.ui.widget.ColorGradButton;

public class CodeReceiverActivity extends BaseActivity implements View.OnClickListener {
    private final Context context = this;
    /**
     * Created while the activity is constructed, so its posts run on that thread. The UI-touching
     * runnables rely on this.
     */
    private final Handler handler = new Handler();
    /**
     * Milliseconds to wait for a send-code result before treating the send as failed.
     */
    public static final int MAX_RECEIVER_CODE_TIME = 10 * 1000;
    /**
     * Milliseconds to wait for a login result after submitting a code.
     */
    public static final int MAX_CONNECT_TIME = 30 * 1000;
    private EditText codeET;
    private Button codeSendB;
    private ColorGradButton submitB;
    private ProgressBar progressBar;
    private String userName;
    private String passWord;
    private int buin;
    private ProgressBar authProgressbar;
    private int loginMode;
    private int callbackBuin;
    private String phone;
    /**
     * Becomes true once the login attempt is answered or has timed out, so the timeout runnable
     * acts at most once per attempt.
     */
    private boolean authSMSCodeCallback;
    private boolean receiveSMSCodeCallback;
    private String showTip;
    /**
     * True from the moment a code is requested until that request fails or times out. While it is
     * true, the back button asks for confirmation.
     */
    private boolean hasRequestSMSCode;
    /**
     * Wall-clock time of the latest request. Incoming SMS timestamped at or before it are ignored.
     */
    private long requestTime;
    /**
     * Timestamp of the last SMS whose code was filled in, so an older message cannot overwrite a
     * newer code.
     */
    private long showCodeTime;
    /**
     * While true, toolbar item selections are swallowed, including back.
     */
    private boolean isBanAll;
    private TextView codeTipTV;

    /**
     * Fires MAX_CONNECT_TIME after a submit if no login notification arrived. It only hides the
     * spinner and re-enables the controls, leaving the screen open for another try.
     */
    private final Runnable authSMSCodeTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!authSMSCodeCallback) {
                authSMSCodeCallback = true;
                authProgressbar.setVisibility(View.GONE);
                releaseAll();
            }
        }
    };


    /**
     * Fires MAX_RECEIVER_CODE_TIME after a request if no send result arrived. It restores the send
     * button and failure tip and shows a dialog. Clearing hasRequestSMSCode lets back leave
     * without confirmation.
     */
    private final Runnable receiveSMSCodeTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!receiveSMSCodeCallback) {
                hasRequestSMSCode = false;
                receiveSMSCodeCallback = true;
                releaseAll();
                progressBar.setVisibility(View.GONE);
                codeSendB.setVisibility(View.VISIBLE);
                codeTipTV.setText(getString(R.string.failed_to_send_verification_code));
                TextDialog mImportDialog = new TextDialog(context);
                mImportDialog.setContent(getString(R.string.failed_to_send_verification_code_please_resend)).
                        setFirstButton(getString(R.string.determine)).show();
            }
        }
    };

    @Override
    public boolean handleIntent(Intent intent) {
        // Each extra is read unchecked, so the launching intent must carry extras with a phone
        // string.
        phone = intent.getExtras().getString("phone");
        userName = intent.getExtras().getString("userName");
        passWord = intent.getExtras().getString("passWord");
        buin = intent.getExtras().getInt("buin");
        loginMode = intent.getExtras().getInt("loginMode");
        // The tip shows only the last four digits: a phone ending "…1234" gives "1234". A phone
        // shorter than four characters makes substring throw.
        showTip = getString(R.string.fs_sms_code_sent_to_phone, phone.substring(phone.length() - 4));
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_code_receiver;
    }

    @Override
    public void initSetting(Setting setting) {
        setting.title = getString(R.string.sms_verification);
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
        codeET = findViewById(R.id.code_edittext);
        codeSendB = findViewById(R.id.login_getcode_button);
        submitB = findViewById(R.id.code_submit);
        progressBar = findViewById(R.id.code_progressbar);
        authProgressbar = findViewById(R.id.auth_progressBar);
        codeTipTV = findViewById(R.id.code_tips);
    }

    @Override
    public void loadDataAndBindListeners() {
        codeSendB.setOnClickListener(this);
        submitB.setOnClickListener(this);
        codeET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Submit is enabled only at six or more characters: five stays disabled, six
                // enables it. releaseAll also enables it whatever the length, until the next edit.
                submitB.setEnabled(s.length() >= 6);
            }
        });
    }

    @Override
    public void initSecondaryIfOvermuch() {
        // The first code request starts automatically, without a tap.
        requesetSMSCode();
    }

    // Fills in a code from an SMS received after the latest request
    @NotificationHandler(name = "RECEIVER_NEW_SMS")
    private void handleNewSMS(final String from, final long time, final String code) {
        // A code is accepted only if the SMS is newer than both the request and the last filled
        // code, has a sender, and the sender is not exactly 11 characters long.
        if (time > requestTime && time > showCodeTime && from != null && from.length() != 11) {
            codeET.setText(code);
            // Puts the cursor after the filled code.
            codeET.setSelection(code.length());
            showCodeTime = time;
        }
    }

    /**
     * Locks every input while a send or login request is outstanding. releaseAll below undoes
     * exactly these four.
     */
    private void banAll() {
        isBanAll = true;
        codeET.setEnabled(false);
        codeSendB.setEnabled(false);
        submitB.setEnabled(false);
        progressBar.setEnabled(false);
    }

    private void releaseAll() {
        isBanAll = false;
        codeET.setEnabled(true);
        codeSendB.setEnabled(true);
        submitB.setEnabled(true);
        progressBar.setEnabled(true);
    }


    private void codeButtonEnabled(){
        codeSendB.setEnabled(true);
        codeSendB.setTextColor(colorOf(R.color.logo_blue));
    }

    private void codeButtonUnenabled(){
        codeSendB.setEnabled(false);
        codeSendB.setTextColor(colorOf(R.color.chat_hint));
    }

    private void sendCode(int seconds){
        codeButtonUnenabled();
        Utils.showKeyboard(CodeReceiverActivity.this,codeET);
        showCode(seconds);
    }

    /**
     * Counts down by re-posting itself: each call shows the remaining seconds, then schedules
     * seconds-1 one second later. With 3 it shows 3, 2, 1, and at 0 shows "send again" and
     * re-enables the button. It expects a non-negative start.
     */
    private void showCode(final int seconds){
        if(seconds == 0){
            codeButtonEnabled();
            codeSendB.setText(getString(R.string.send_again));
            return;
        }
        codeSendB.setText(getString(R.string.fs_resend,seconds+""));
        handler.postDelayed(()-> showCode(seconds-1),1000);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Opens the keyboard on the code field 150 ms after start.
        handler.postDelayed(()-> Utils.showKeyboard(context, codeET), 150);
    }


    @NotificationHandler(name = "kLoginSuccNotification")
    private void onLoginSucc(Long logTime) {
        // Marking the attempt answered and removing the timeout keeps it from re-enabling controls
        // on a closing screen.
        authSMSCodeCallback = true;
        handler.removeCallbacks(authSMSCodeTimeOutRunnable);
        releaseAll();
        authProgressbar.setVisibility(View.GONE);
        // A successful login leaves this screen.
        finish();
    }

    @NotificationHandler(name = "kLoginFailNotification")
    private void onLoginFail(int errCode, String errMessage) {
        authSMSCodeCallback = true;
        handler.removeCallbacks(authSMSCodeTimeOutRunnable);
        releaseAll();
        authProgressbar.setVisibility(View.GONE);
    }

    /**
     * The answered flag is reset before the request so a fast reply is recorded. The timeout is
     * posted only after the request starts.
     */
    private void doAhth() {
        authSMSCodeCallback = false;
        banAll();
        authProgressbar.setVisibility(View.VISIBLE);
        YDLoginModel.getInstance().loginForSMSCode( codeET.getText().toString());
        handler.postDelayed(authSMSCodeTimeOutRunnable, MAX_CONNECT_TIME);
    }

    private void requesetSMSCode() {
        // Set before any reply so back already asks for confirmation while sending.
        hasRequestSMSCode = true;
        codeTipTV.setText(getString(R.string.fs_sms_code_sending_to_phone,phone.substring(phone.length() - 4)));
        receiveSMSCodeCallback = false;
        progressBar.setVisibility(View.VISIBLE);
        codeSendB.setVisibility(View.INVISIBLE);
        banAll();
        // Stamped before the request, so an SMS produced by this request has a later time and
        // passes the filter in handleNewSMS.
        requestTime = System.currentTimeMillis();
        YDLoginModel.getInstance().requestExtraSMSCode();
        handler.postDelayed(receiveSMSCodeTimeOutRunnable, MAX_RECEIVER_CODE_TIME);
    }

    @NotificationHandler(name = "kSendSmsLoginCodeFailed")
    private void onSendSmsLoginCodeFailed(int errCode, String errMessage) {
        // If the timeout already reported failure, a late failure notification changes nothing
        // further.
        hasRequestSMSCode = false;
        if (receiveSMSCodeCallback)
            return;
        codeTipTV.setText(getString(R.string.failed_to_send_verification_code));
        // Hands the error code and message to LoginPresenter.
        LoginPresenter.getInstance(context).setResult(errCode, errMessage);
        handler.removeCallbacks(receiveSMSCodeTimeOutRunnable);
        receiveSMSCodeCallback = true;
        releaseAll();
        progressBar.setVisibility(View.GONE);
        codeSendB.setVisibility(View.VISIBLE);
    }


    @NotificationHandler(name = "kSendSmsLoginCodeSucc")
    private void onSendSmsLoginCodeSucc(int mode, int ttl) {
        // Unlike the failure path, this runs even after the timeout fired, replacing the failure
        // tip and restoring the button.
        hasRequestSMSCode = true;
        codeTipTV.setText(showTip);
        handler.removeCallbacks(receiveSMSCodeTimeOutRunnable);
        callbackBuin = mode;
        releaseAll();
        progressBar.setVisibility(View.GONE);
        codeSendB.setVisibility(View.VISIBLE);
        // Starts the resend countdown at the ttl from the notification, disabling the send button
        // until it reaches zero.
        sendCode(ttl);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(isBanAll)
            return true;
        // Once a code was requested, back needs confirmation. Otherwise it finishes at once.
        if(item.getItemId() == android.R.id.home && hasRequestSMSCode){
            TextDialog textDialog = new TextDialog(context);
            textDialog.setContent(getString(R.string.code_receiving_need_time_go_back))
                    .setFirstButton(getString(R.string.determine))
                     .setSecondButton(getString(R.string.cancel))
                    .setDialogButtonClick(s -> {
                        // The dialog reports the clicked button by its label, so the match is on
                        // the "determine" string.
                        if(s.equals(getString(R.string.determine))){
                            finish();
                        }
                    }).show();
        } else if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.login_getcode_button) {
            requesetSMSCode();
        } else if (id == R.id.code_submit) {
            doAhth();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        Utils.hideKeyboard(context, codeET);
    }

    @Override
    public void onDestroy() {
        // Dropping every pending post stops timeouts and countdown ticks from touching views after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}

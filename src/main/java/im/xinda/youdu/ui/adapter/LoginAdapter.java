/*
 * Drives the two-row login screen. Row 0 holds either an account/password form (mode 0) or a
 * mobile/SMS-code form (any other mode), and row 1 holds the login button, the mode switch and the
 * server-settings entry. The adapter is itself the text watcher, touch listener and click listener
 * for every field. It keeps the bound holders in fields so the hosting LoginActivity can read
 * inputs and push request results back through the public methods. Every context cast assumes a
 * LoginActivity. SMS resend cooldowns are stored per number as absolute expiry times and counted
 * down once per second on a Handler.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.model.YDLoginModel;
import im.xinda.youdu.sdk.utils.RUtilsKt;
import im.xinda.youdu.sdk.utils.SpannableStringParser;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.activities.LoginActivity;
import im.xinda.youdu.ui.config.PackageConfig;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;
import im.xinda.youdu.ui.presenter.LoginPresenter;
import im.xinda.youdu.ui.widget.ColorGradButton;

import java.util.HashMap;
import java.util.Map;

public class LoginAdapter extends RecyclerView.Adapter implements TextWatcher, View.OnClickListener, View.OnTouchListener {

    private MobileViewHolder mobileViewHolder;
    private BuinViewHolder buinViewHolder;
    private BottomViewHolder bottomViewHolder;
    /**
     * Field that last got touch or auto-focus: 2 user, 3 password, 4 mobile, 5 SMS code. Only that
     * field's delete button is ever made visible.
     */
    private int touchEditTextId;
    /**
     * 0 selects the account form. getItemViewType and onCreateViewHolder treat any non-zero value
     * as the mobile form.
     */
    private int mode;
    private final Context context;
    private final Handler handler = new Handler();
    private String lastRequestMobile;
    /**
     * Latest scheduled countdown tick, kept so a new successful SMS request can cancel it before
     * starting a fresh countdown.
     */
    private TimeRunnable timeRunnable;
    /**
     * Mobile number mapped to the epoch-millisecond time at which a new code may be requested. An
     * entry is removed when its countdown reaches zero or through onVerifyPassword.
     */
    private final Map<String, Long> mobileMap = new HashMap<>();
    /**
     * Cached so a later bind of row 1 shows the current unread state.
     */
    private boolean loginQuestionUnread;

    public LoginAdapter(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Does nothing when the mode is unchanged. Otherwise it rebinds row 0 and refreshes the switch
     * label and the login button.
     */
    public void setMode(int mode) {
        if (this.mode == mode) return;
        this.mode = mode;
        // Row 0's view type changes with the mode, so this makes RecyclerView build a holder of
        // the other form instead of rebinding the old one.
        notifyItemChanged(0);
        updateChangeText();
        updateLoginButton();
    }

    @Override
    public int getItemCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Row 0 reports type 0 for the account form and 2 for the mobile form, and row 1 is type
        // 1. For example, mode 1 gives position 0 → 2 and position 1 → 1, while mode 0 gives 0 and
        // 1.
        return position == 0 && mode != 0 ? 2 : position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        switch (viewType) {
            case 0:
            case 2:
                // Types 0 and 2 both pick the form from the current mode, not from the type value.
                if (mode == 0) {
                    viewHolder = new BuinViewHolder(View.inflate(context, R.layout.login_buin_item, null));
                } else {
                    viewHolder = new MobileViewHolder(View.inflate(context, R.layout.login_mobile_item, null));
                }
                break;
            case 1:
                viewHolder = new BottomViewHolder(View.inflate(context, R.layout.login_bottom_item, null));
                break;
            default:
                viewHolder = null;
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Branches on position rather than holder type. Position 0 is cast to whichever form the
        // current mode selects.
        switch (position) {
            case 0:
                // Read on every bind of row 0. An empty name falls back to a welcome string
                // formatted with the app name.
                String enterprise = ((LoginActivity) context).getCompanyName();
                if (mode == 0) {
                    // This field is what the getters and update methods read. Switching modes
                    // leaves the other form's field pointing at its last holder.
                    buinViewHolder = (BuinViewHolder) holder;
                    buinViewHolder.password.addTextChangedListener(this);
                    buinViewHolder.user.addTextChangedListener(this);
                    buinViewHolder.password.setOnTouchListener(this);
                    buinViewHolder.user.setOnTouchListener(this);
                    buinViewHolder.passwordDel.setOnClickListener(this);
                    buinViewHolder.userDel.setOnClickListener(this);
                    buinViewHolder.loginHelp.setOnClickListener(this);
                    // Prefills from the activity only when the field is empty, so a rebind keeps
                    // what the user typed.
                    if (buinViewHolder.user.getText().length() == 0) {
                        buinViewHolder.user.setText(((LoginActivity) context).getUser_2());
                    }
                    if (buinViewHolder.password.getText().length() == 0) {
                        buinViewHolder.password.setText(((LoginActivity) context).getPassword());
                    }
                    // 需要时清空一次密码
                    if (LoginActivity.clearPsw) {
                        // The static flag is reset right after use, so the password is cleared on
                        // only one bind.
                        buinViewHolder.password.setText("");
                        LoginActivity.clearPsw = false;
                    }

                    if (enterprise.length() > 0) {
                        buinViewHolder.company.setText(enterprise);
                    } else {
                        buinViewHolder.company.setText(RUtilsKt.getString(R.string.welcome_youdu, RUtilsKt.getString(R.string.app_name)));
                    }
                } else {
                    //手机号码
                    mobileViewHolder = (MobileViewHolder) holder;
                    mobileViewHolder.smsCodeShow.setOnClickListener(this);
                    mobileViewHolder.mobile.setOnTouchListener(this);
                    mobileViewHolder.mobile.addTextChangedListener(this);
                    mobileViewHolder.smscode.setOnTouchListener(this);
                    mobileViewHolder.smscode.addTextChangedListener(this);
                    mobileViewHolder.smsHelp.setOnClickListener(this);
                    mobileViewHolder.mobileDel.setOnClickListener(this);
                    mobileViewHolder.smscodeDel.setOnClickListener(this);
                    if (mobileViewHolder.mobile.getText().length() == 0) {
                        String mobile = ((LoginActivity) context).getMobile();
                        try{
                            // Drops everything up to and including the first ")". For example,
                            // "(x)123" becomes "123", and a string without ")" stays whole because
                            // indexOf gives -1 and substring(0) keeps everything. A null value
                            // throws here; the exception is logged and the value is passed on
                            // unchanged.
                            mobile = mobile.substring(mobile.indexOf(")") + 1);
                        } catch (Exception e) {
                            Logger.error(e);
                        }
                        mobileViewHolder.mobile.setText(mobile);
                    }

                    if (enterprise.length() > 0) {
                        mobileViewHolder.company.setText(enterprise);
                        mobileViewHolder.company.setVisibility(View.VISIBLE);
                    } else {
                        mobileViewHolder.company.setText(RUtilsKt.getString(R.string.welcome_youdu, RUtilsKt.getString(R.string.app_name)));
                    }
                }
                // Runs after prefilling so the choice of focus target sees the filled fields.
                fouceEdittext();
                break;
            case 1:
                bottomViewHolder = (BottomViewHolder) holder;
                bottomViewHolder.change.setOnClickListener(this);
                bottomViewHolder.login.setOnClickListener(this);
                bottomViewHolder.server.setOnClickListener(this);
                // Applies the flag cached by setUnread, which may have been set before this row
                // existed.
                bottomViewHolder.unread.setVisibility(loginQuestionUnread ? View.VISIBLE : View.GONE);
                updateChangeText();
                break;
        }
    }

    private void updateChangeText() {
        // Returns early until row 1 is bound. The label names the other mode: mode 1 offers
        // account login, any other mode offers SMS login.
        if (bottomViewHolder == null) return;
        bottomViewHolder.change.setText(mode == 1 ? RUtilsKt.getString(R.string.login_with_account) : RUtilsKt.getString(R.string.login_with_sms_verification_code));
    }

    private void toggleMode() {
        // XOR with 1 flips 0 and 1. The new mode is then persisted through saveLoginType so it can
        // be restored later.
        setMode(mode ^ 1);
        updateEditText();
        YDLoginModel.getInstance().saveLoginType(mode);
    }

    @Override
    public void onClick(final View v) {
        int id = v.getId();
        if (id == R.id.login_switch_button) {
            //切换登录模式
            toggleMode();
        } else if (id == R.id.app_login_button) {
            //登录动作
            if(checkLoginIsAllOk()) {
                switch (mode) {
                    case 0:
                        ((LoginActivity) context).loginForUser();
                        break;
                    default:
                        ((LoginActivity) context).loginforMobile();
                        break;
                }
            }
        } else if (id == R.id.login_help) {
            //登录帮助
            ActivityDispatcher.gotoQuestionWeb(context);
        } else if (id == R.id.app_login_user_del) {
            //删除输入内容
            buinViewHolder.user.setText("");
        } else if (id == R.id.app_login_password_del) {
            //删除输入内容
            buinViewHolder.password.setText("");
        } else if (id == R.id.app_login_mobile_del) {
            //删除输入内容
            mobileViewHolder.mobile.setText("");
        } else if (id == R.id.app_login_sms_code_del) {
            //删除输入内容
            mobileViewHolder.smscode.setText("");
        } else if (id == R.id.login_sms_code_second_button) {
            //请求验证码
            v.setEnabled(false);
            // Shows the spinner and clears the button text before the activity sends the request.
            onFetchEnterprise();
            ((LoginActivity) context).requestSMSCode();
        } else if (id == R.id.sms_help) {
            //手机验证登录帮助
            ActivityDispatcher.gotoQuestionWeb(context);
        } else if (id == R.id.login_server_button) {
            //服务器设置
            if (buinViewHolder != null) {
                LoginActivity.loginFailAccount = buinViewHolder.user.getText().toString();
                LoginActivity.loginFailPassword = buinViewHolder.password.getText().toString();
            }
            ActivityDispatcher.gotoServerSetting(context);
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Records which field was touched and refreshes the delete buttons. Returning false lets
        // the EditText still handle the touch for focus and cursor.
        int id = v.getId();
        if (id == R.id.app_login_user) {
            touchEditTextId = 2;
        } else if (id == R.id.app_login_password) {
            touchEditTextId = 3;
        } else if (id == R.id.app_login_mobile) {
            touchEditTextId = 4;
        } else if (id == R.id.app_login_sms_code) {
            touchEditTextId = 5;
        }
        updateEditText();
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // One watcher serves every field. Any edit refreshes the delete buttons, the SMS button
        // and the login button, whichever field changed.
        updateEditText();
        checkSMSCodeButton();
        updateLoginButton();
    }

    /**
     * Requires the account form to have been bound. getMobile and getSMSCode below likewise
     * require the mobile form.
     */
    public String getUser() {
        return buinViewHolder.user.getText().toString();
    }

    /**
     * Cuts the password to its first 15 characters and reports whether it did. For example, a
     * 20-character password keeps characters 0–14 and returns true. The setText fires
     * afterTextChanged.
     */
    public boolean setPasswordForTooLong() {
        if (buinViewHolder == null) return false;
        String password = buinViewHolder.password.getText().toString();
        if (password.length() > 15) {
            buinViewHolder.password.setText(password.substring(0, 15));
            return true;
        }
        return false;
    }

    public String getPassword() {
        // Returns null rather than throwing when the account form was never bound.
        if (buinViewHolder == null) return null;
        return buinViewHolder.password.getText().toString();
    }

    public String getMobile() {
        return mobileViewHolder.mobile.getText().toString();
    }

    public String getSMSCode() {
        return mobileViewHolder.smscode.getText().toString();
    }

    private boolean checkLoginIsAllOk() {
        // In mode 0, a non-enterprise setup whose getBuin() is 0 makes no login check. It saves
        // the inputs and opens server settings, leaving ok false. Otherwise the presenter
        // validates user and password with a null first argument. Mode 1 validates mobile and
        // code, and any other mode returns false.
        boolean ok = false;
        switch (mode) {
            case 0:
                int useBuin = ((LoginActivity) context).getBuin();
                if (!((LoginActivity) context).isEnterprise() && useBuin == 0) {
                    LoginActivity.loginFailAccount = buinViewHolder.user.getText().toString();
                    LoginActivity.loginFailPassword = buinViewHolder.password.getText().toString();
                    ActivityDispatcher.gotoServerSetting(context);
                } else {
                    ok = LoginPresenter.getInstance(context).checkLogin(null, buinViewHolder.user.getText().toString(), buinViewHolder.password.getText().toString());
                }
                break;
            case 1:

                ok = LoginPresenter.getInstance(context).checkLogin(mobileViewHolder.mobile.getText().toString(), mobileViewHolder.smscode.getText().toString());
                break;
        }

        return ok;
    }

    private void updateDeleteButton(EditText editText, ImageButton button, int id) {
        // Shows the button when the field has text and is the touched one, and hides it only when
        // the field is empty. A non-empty field that is not touched keeps its visibility, which is
        // why updateEditText hides those first.
        if (editText.length() > 0 && touchEditTextId == id) {
            button.setVisibility(View.VISIBLE);
        } else {
            if (editText.length() == 0) button.setVisibility(View.GONE);
        }
    }

    /**
     * Handles each form whose holder is bound. For example, with touchEditTextId 3, user "a" and
     * password "b", userDel is hidden and passwordDel is shown.
     */
    private void updateEditText() {
        if (buinViewHolder != null) {
            if (touchEditTextId != 2) {
                buinViewHolder.userDel.setVisibility(View.GONE);
            }
            if (touchEditTextId != 3) {
                buinViewHolder.passwordDel.setVisibility(View.GONE);
            }
            updateDeleteButton(buinViewHolder.user, buinViewHolder.userDel, 2);
            updateDeleteButton(buinViewHolder.password, buinViewHolder.passwordDel, 3);
        }

        if (mobileViewHolder != null) {
            if (touchEditTextId != 4) {
                mobileViewHolder.mobileDel.setVisibility(View.GONE);
            }
            if (touchEditTextId != 5) {
                mobileViewHolder.smscodeDel.setVisibility(View.GONE);
            }
            updateDeleteButton(mobileViewHolder.mobile, mobileViewHolder.mobileDel, 4);
            updateDeleteButton(mobileViewHolder.smscode, mobileViewHolder.smscodeDel, 5);
        }
    }

    private void fouceEdittext() {
        // 自动设置焦点与显示键盘
        EditText editText = null;
        // Targets the first empty field: user when empty, otherwise password; in mobile mode,
        // mobile when empty, otherwise the SMS code. It also sets touchEditTextId to match.
        if (mode == 0) {
            if (buinViewHolder.user.getText().length() == 0) {
                editText = buinViewHolder.user;
                touchEditTextId = 2;
            } else {
                editText = buinViewHolder.password;
                touchEditTextId = 3;
            }
        } else {
            if (mobileViewHolder.mobile.getText().length() == 0) {
                editText = mobileViewHolder.mobile;
                touchEditTextId = 4;
            } else {
                editText = mobileViewHolder.smscode;
                touchEditTextId = 5;
            }
        }

        if (editText != null) {
            // editText is reassigned above, so it is not effectively final. The lambda needs this
            // copy to capture it.
            EditText editText2 = editText;
            // Focus and keyboard are applied on the handler 300 ms later, not during the bind.
            handler.postDelayed(() -> {
                Utils.viewGetFocus(editText2);
                Utils.showKeyboard(context, editText2);
            }, 300);
        }
    }

    /**
     * Marks an SMS request as in flight: empty button text, grey outline and a visible spinner.
     * Does nothing when the mobile form is not bound.
     */
    public void onFetchEnterprise() {
        if (mobileViewHolder == null) return;
        mobileViewHolder.smsCodeShow.setText("");
        mobileViewHolder.smsCodeRl.setBackgroundResource(R.drawable.shape_gary_line_round);
        mobileViewHolder.progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Result of an SMS request, where show is the cooldown in seconds. On success, the expiry is
     * now plus show·1000 ms (for example, show 60 at t=1,000,000 gives 1,060,000). The button is
     * then disabled, any pending tick is cancelled and the countdown starts. On failure, the label
     * is restored and the button state is re-evaluated.
     */
    public void onFecthEnterprise(boolean success, int show) {
        // Re-enables the button first because it was disabled on tap. The success branch disables
        // it again for the cooldown.
        updateSMSCodeButton(true);
        mobileViewHolder.progressBar.setVisibility(View.GONE);
        if (success) {
            String mobile = getMobile();
            mobileMap.put(mobile, System.currentTimeMillis() + show * 1000);
            lastRequestMobile = mobile;
            updateSMSCodeButton(false);
            handler.removeCallbacks(timeRunnable);
            showCode(mobile, show);
        } else {
            mobileViewHolder.smsCodeShow.setText(RUtilsKt.getString(R.string.get_sms_verification_code));
            checkSMSCodeButton();
        }

    }

    public void onVerifyPassword() {
        // Forgets the cooldown for the current number, so showCode drops any pending tick for it
        // and the button can be used at once.
        mobileMap.remove(mobileViewHolder.mobile.getText().toString());
        mobileViewHolder.smscode.setText("");
        checkSMSCodeButton();
    }

    public void onSMSBack(String code) {
        // setText fires afterTextChanged, which updates the login button. The cursor is then moved
        // to the end of the code.
        mobileViewHolder.smscode.setText(code);
        mobileViewHolder.smscode.setSelection(code.length());
    }

    private void checkSMSCodeButton() {
        if (mobileViewHolder == null) return;
        String mobile = mobileViewHolder.mobile.getText().toString();
        // Only a number accepted by checkMobile gets a cooldown lookup. Others fall to the length
        // test below.
        if (SpannableStringParser.checkMobile(mobile)) {
            lastRequestMobile = mobile;
            int second = 0;
            if (mobileMap.containsKey(mobile)) {
                long tmp = mobileMap.get(mobile) - System.currentTimeMillis();
                // Rounds the remaining milliseconds up to whole seconds. For example, 59,001 ms
                // gives 59 + 1 = 60, and 59,000 ms gives 59. An expiry at least one second in the
                // past gives zero or less.
                second = (int) (tmp / 1000) + (tmp % 1000 == 0 ? 0 : 1);
            }

            // A running cooldown resumes its visible countdown, for example after the user edits
            // back to a number that was just used.
            if (second > 0) {
                updateSMSCodeButton(false);
                showCode(mobile, second);
            } else {
                updateSMSCodeButton(true);
                mobileViewHolder.smsCodeShow.setText(RUtilsKt.getString(R.string.get_sms_verification_code));
            }
        } else {
            // For a number checkMobile rejects, the button is enabled only when the text is 11
            // characters long. The label is reset otherwise.
            updateSMSCodeButton(mobile.length() == 11);
            if (mobile.length() != 11) {
                mobileViewHolder.smsCodeShow.setText(RUtilsKt.getString(R.string.get_sms_verification_code));
            }
        }
    }

    private void showCode(final String mobile, int second) {
        // Stops silently when the field now shows another number or the entry was removed, so
        // ticks for stale numbers die out.
        if (!mobileViewHolder.mobile.getText().toString().equals(mobile) || !mobileMap.containsKey(mobile)) return;
        // At zero the cooldown ends: the entry is dropped and the button is re-enabled with its
        // normal label.
        if (second == 0) {
            mobileMap.remove(mobile);
            updateSMSCodeButton(true);
            mobileViewHolder.smsCodeShow.setText(RUtilsKt.getString(R.string.get_sms_verification_code));
        } else {
            // Shows the seconds left and schedules a tick one second later that calls back with
            // second − 1. For example, 3 shows 3, 2 and 1, and the zero call then ends it.
            mobileViewHolder.smsCodeShow.setText(RUtilsKt.getString(R.string.fs_resend, second + ""));
            timeRunnable = new TimeRunnable(mobile, second);
            handler.postDelayed(timeRunnable, 1000);
        }
    }

    public void updateLoginButton() {
        // Returns early until row 1 is bound. The button is enabled only when both fields of the
        // current form have text.
        if (bottomViewHolder == null) return;
        boolean allOk = false;
        switch (mode) {
            case 0:
                if (buinViewHolder != null) {
                    allOk = (!(buinViewHolder.user.getText().length() == 0))
                            && (!(buinViewHolder.password.getText().length() == 0));
                }
                break;
            default:
                if (mobileViewHolder != null) {
                    allOk = (!(mobileViewHolder.mobile.getText().length() == 0))
                            && (!(mobileViewHolder.smscode.getText().length() == 0));
                }
                if (allOk) {
                    // In SMS mode, the activity must also confirm a code was requested for this
                    // number.
                    allOk = ((LoginActivity) context).isRequestSMSCode(getMobile());
                }
                break;
        }
        bottomViewHolder.login.setEnabled(allOk);
    }

    /**
     * Dereferences mobileViewHolder without a check. Enabled means a grey outline with black text;
     * disabled means the other background with the hint colour.
     */
    private void updateSMSCodeButton(boolean enable) {
        mobileViewHolder.smsCodeRl.setBackgroundResource(enable ? R.drawable.shape_gary_line_round : R.drawable.sms_circle);
        mobileViewHolder.smsCodeShow.setEnabled(enable);
        mobileViewHolder.smsCodeShow.setTextColor(RUtilsKt.getColor(enable ? R.color.black : R.color.chat_hint));
    }

    public void setUnread(boolean unread) {
        // Kept even when row 1 is not bound yet, so its next bind can apply it.
        this.loginQuestionUnread = unread;
        if (bottomViewHolder != null) {
            bottomViewHolder.unread.setVisibility(unread ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Looks up the mobile form's views once. The help icon is hidden when the package config hides
     * FAQ.
     */
    class MobileViewHolder extends RecyclerView.ViewHolder {
        EditText mobile;
        EditText smscode;
        ImageButton mobileDel;
        ImageButton smscodeDel;
        ImageView smsHelp;
        Button smsCodeShow;
        TextView company;
        ProgressBar progressBar;
        RelativeLayout smsCodeRl;

        public MobileViewHolder(View v) {
            super(v);
            mobile = v.findViewById(R.id.app_login_mobile);
            smscode = v.findViewById(R.id.app_login_sms_code);
            mobileDel = v.findViewById(R.id.app_login_mobile_del);
            smscodeDel = v.findViewById(R.id.app_login_sms_code_del);
            smsHelp = v.findViewById(R.id.sms_help);
            smsCodeShow = v.findViewById(R.id.login_sms_code_second_button);
            company = v.findViewById(R.id.conpany_name_textview);
            progressBar = v.findViewById(R.id.login_sms_code_progressbar);
            smsCodeRl = v.findViewById(R.id.login_sms_code_rl);
            if (PackageConfig.INSTANCE.isHideFAQ()) {
                smsHelp.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the account form's views once. The help icon is hidden when the package config
     * hides FAQ.
     */
    class BuinViewHolder extends RecyclerView.ViewHolder {
        EditText user;
        EditText password;
        ImageButton userDel;
        ImageButton passwordDel;
        TextView company;
        ImageView loginHelp;

        public BuinViewHolder(View v) {
            super(v);
            user = v.findViewById(R.id.app_login_user);
            password = v.findViewById(R.id.app_login_password);
            userDel = v.findViewById(R.id.app_login_user_del);
            passwordDel = v.findViewById(R.id.app_login_password_del);
            company = v.findViewById(R.id.conpany_name_textview);
            loginHelp = v.findViewById(R.id.login_help);
            if (PackageConfig.INSTANCE.isHideFAQ()) {
                loginHelp.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The login button starts disabled until updateLoginButton finds valid input. The package
     * config can hide the mode switch and the server entry.
     */
    class BottomViewHolder extends RecyclerView.ViewHolder {
        ColorGradButton login;
        ProgressBar progressBar;
        TextView change;
        TextView server;
        ImageView unread;

        public BottomViewHolder(View v) {
            super(v);
            login = v.findViewById(R.id.app_login_button);
            progressBar = v.findViewById(R.id.login_progressBar);
            change = v.findViewById(R.id.login_switch_button);
            server = v.findViewById(R.id.login_server_button);
            unread = v.findViewById(R.id.login_question_unread);
            login.setEnabled(false);
            if (PackageConfig.INSTANCE.isLoginAccountOnly()) {
                change.setVisibility(View.GONE);
            }
            if (PackageConfig.INSTANCE.isHideServerSetting()) {
                server.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Carries the number and the seconds shown when it was posted. Because the number travels with
     * it, showCode can drop a tick for a number no longer in the field.
     */
    class TimeRunnable implements Runnable {

        int second;
        private final String mobile;

        public TimeRunnable(String mobile, int second) {
            this.mobile = mobile;
            this.second = second;
        }

        @Override
        public void run() {
            showCode(mobile, second - 1);
        }
    }

    /**
     * Disables every input of each bound form while a request runs. The progress bar shows only
     * when isLogin is true. Requires row 1 to be bound.
     */
    public void banAll(boolean isLogin) {
        if (buinViewHolder != null) {
            buinViewHolder.user.setEnabled(false);
            buinViewHolder.password.setEnabled(false);
            buinViewHolder.userDel.setEnabled(false);
            buinViewHolder.passwordDel.setEnabled(false);
        }
        if (mobileViewHolder != null) {
            mobileViewHolder.mobile.setEnabled(false);
            mobileViewHolder.mobileDel.setEnabled(false);
            mobileViewHolder.smscode.setEnabled(false);
            mobileViewHolder.smscodeDel.setEnabled(false);
            mobileViewHolder.smsCodeShow.setEnabled(false);
        }
        bottomViewHolder.login.onSubmit();
        bottomViewHolder.change.setEnabled(false);
        bottomViewHolder.server.setEnabled(false);
        bottomViewHolder.progressBar.setVisibility(isLogin ? View.VISIBLE : View.GONE);
    }

    /**
     * Undoes banAll. The login button is re-evaluated by updateLoginButton instead of simply
     * enabled, so empty fields keep it disabled.
     */
    public void releaseAll() {
        if (buinViewHolder != null) {
            buinViewHolder.user.setEnabled(true);
            buinViewHolder.password.setEnabled(true);
            buinViewHolder.userDel.setEnabled(true);
            buinViewHolder.passwordDel.setEnabled(true);
        }
        if (mobileViewHolder != null) {
            mobileViewHolder.mobile.setEnabled(true);
            mobileViewHolder.mobileDel.setEnabled(true);
            mobileViewHolder.smscode.setEnabled(true);
            mobileViewHolder.smscodeDel.setEnabled(true);
            mobileViewHolder.smsCodeShow.setEnabled(true);
        }
        updateLoginButton();
        bottomViewHolder.change.setEnabled(true);
        bottomViewHolder.server.setEnabled(true);
        bottomViewHolder.progressBar.setVisibility(View.GONE);
    }
}

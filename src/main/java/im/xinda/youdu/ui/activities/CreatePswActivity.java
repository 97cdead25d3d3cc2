package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.model.YDCollectionModel;
import im.xinda.youdu.ui.R;

/**
 * 设置离线查看的安全密码：CreateMode 1 新建，2 安全策略要求新建（不能取消），3 修改（先验证旧密码）
 * 步骤：[旧密码] → 新密码 → 确认新密码
 */
public class CreatePswActivity extends BaseActivity {

    private static final int MIN_LENGTH = 4;

    private int mode;
    /** 0 旧密码，1 新密码，2 确认新密码 */
    private int step;
    private String newPsw;

    private TextView tipTv;
    private EditText editText;
    private Button button;

    @Override
    public boolean handleIntent(Intent intent) {
        mode = intent.getIntExtra("CreateMode", 1);
        step = mode == 3 ? 0 : 1;
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_create_psw;
    }

    @Override
    public void initSetting(Setting setting) {
        setting.title = getString(mode == 3 ? R.string.modify_safety_psw : R.string.safety_psw);
        setting.navigationIcon = mode == 2 ? NavigationIcon.NONE : NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
        tipTv = findViewById(R.id.create_psw_tip_tv);
        editText = findViewById(R.id.create_psw_et);
        button = findViewById(R.id.create_psw_button);
    }

    @Override
    public void loadDataAndBindListeners() {
        button.setText(R.string.determine);
        button.setOnClickListener(v -> next());
        updateStep();
    }

    private void updateStep() {
        editText.setText("");
        int tip = step == 0 ? R.string.please_enter_old_psw : step == 1 ? R.string.please_enter_new_psw : R.string.confirm_new_psw;
        tipTv.setText(tip);
    }

    private void next() {
        String psw = editText.getText().toString();
        if (StringUtils.isEmptyOrNull(psw) || psw.length() < MIN_LENGTH) {
            return;
        }
        YDCollectionModel model = YDApiClient.INSTANCE.getModelManager().getCollectionModel();
        if (step == 0) {
            if (!model.iSamePsw(psw)) {
                showHint(getString(R.string.wrong_psw_please_enter_again_or_contact_admin), false);
                editText.setText("");
                return;
            }
            step = 1;
        } else if (step == 1) {
            newPsw = psw;
            step = 2;
        } else {
            if (!psw.equals(newPsw)) {
                showHint(getString(R.string.new_psws_is_different), false);
                step = 1;
                updateStep();
                return;
            }
            model.setOffLinePassword(psw);
            NotificationCenter.post("kNewOfflinePassword");
            finish();
            return;
        }
        updateStep();
    }

    @Override
    public void onBackPressed() {
        // 安全策略要求时必须设置
        if (mode != 2) {
            super.onBackPressed();
        }
    }

    @Override
    public void initSecondaryIfOvermuch() {
    }
}

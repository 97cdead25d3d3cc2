package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;

/**
 * 回到应用时输入离线查看的安全密码，正确后才能继续使用
 */
public class EnterPswActivity extends BaseActivity {

    private EditText editText;
    private Button button;

    @Override
    public boolean handleIntent(Intent intent) {
        return StringUtils.isEmptyOrNull(YDApiClient.INSTANCE.getModelManager().getCollectionModel().getOfflinePassword());
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_enter_psw;
    }

    @Override
    public void initSetting(Setting setting) {
        setting.title = getString(R.string.safety_psw);
        setting.navigationIcon = NavigationIcon.NONE;
    }

    @Override
    public void findViewsId() {
        editText = findViewById(R.id.enter_psw_et);
        button = findViewById(R.id.enter_psw_button);
    }

    @Override
    public void loadDataAndBindListeners() {
        ((android.widget.TextView) findViewById(R.id.enter_psw_tip_tv)).setText(R.string.fill_in_psw);
        button.setText(R.string.determine);
        button.setOnClickListener(v -> {
            String psw = editText.getText().toString();
            if (YDApiClient.INSTANCE.getModelManager().getCollectionModel().iSamePsw(psw)) {
                YDApiClient.INSTANCE.getModelManager().getDataManager().getCollectionDataManager()
                        .setLastShowPswTime(System.currentTimeMillis());
                finish();
            } else {
                editText.setText("");
                showHint(getString(R.string.wrong_psw_please_enter_again_or_contact_admin), false);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // 不能跳过：回到桌面
        ActivityDispatcher.startHome(this);
    }

    @Override
    public void initSecondaryIfOvermuch() {
    }
}

package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.notification.NotificationHandler;
import im.xinda.youdu.ui.R;

/**
 * 扫码登录其他端：确认或取消
 */
public class ConfirmLoginActivity extends BaseActivity {

    // qrcode.confirm 的 action
    private static final int ACTION_CONFIRM = 1;
    private static final int ACTION_CANCEL = 0;

    private int ctype;
    private String uuid;

    @Override
    public boolean handleIntent(Intent intent) {
        ctype = intent.getIntExtra("ctype", 0);
        uuid = intent.getStringExtra("uuid");
        return uuid == null;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_confirm_login;
    }

    @Override
    public void initSetting(Setting setting) {
        setting.title = getString(R.string.login_confirm);
        setting.navigationIcon = NavigationIcon.CLOSE;
    }

    @Override
    public void findViewsId() {
    }

    @Override
    public void loadDataAndBindListeners() {
        ((TextView) findViewById(R.id.confirm_login_tv)).setText(R.string.login_confirm);
        Button confirm = findViewById(R.id.confirm_login_button);
        Button cancel = findViewById(R.id.confirm_login_cancel_button);
        confirm.setText(R.string.confirm);
        cancel.setText(R.string.cancel);
        confirm.setOnClickListener(v -> {
            showLoadingDialog("");
            YDApiClient.INSTANCE.getModelManager().getOtherModel().confirmQrcode(ctype, uuid, ACTION_CONFIRM);
        });
        cancel.setOnClickListener(v -> {
            YDApiClient.INSTANCE.getModelManager().getOtherModel().confirmQrcode(ctype, uuid, ACTION_CANCEL);
            finish();
        });
    }

    @NotificationHandler(name = "kNotificationConfirmQrCode")
    private void onConfirmResult(Boolean result, Integer ctype, String uuid, Integer action) {
        if (!this.uuid.equals(uuid) || action == null || action != ACTION_CONFIRM) {
            return;
        }
        dismissLoadingDialog();
        if (result != null && result) {
            finish();
        } else {
            showHint(getString(R.string.act_qrcode_invalid), false);
        }
    }

    @Override
    public void initSecondaryIfOvermuch() {
    }
}

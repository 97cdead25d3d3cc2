package im.xinda.youdu.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.ServerInfo;
import im.xinda.youdu.sdk.lib.notification.NotificationHandler;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.model.YDLoginModel;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;

/**
 * 扫一扫（IntentIntegrator 的 capture activity）：
 * needResult 时把内容作为 content 返回；否则登录二维码去确认登录，服务器配置二维码导入设置后重新登录，
 * 网址用内置浏览器打开，其余显示文字
 */
public class CaptureQrcodeActivity extends BaseActivity {

    private boolean needResult;
    private DecoratedBarcodeView barcodeView;
    private boolean waitingScanResult;

    @Override
    public boolean handleIntent(Intent intent) {
        needResult = intent.getBooleanExtra("needResult", false);
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_capture_qrcode;
    }

    @Override
    public void initSetting(Setting setting) {
    }

    @Override
    public void findViewsId() {
        barcodeView = findViewById(R.id.capture_barcode_view);
    }

    @Override
    public void loadDataAndBindListeners() {
        barcodeView.initializeFromIntent(getIntent());
        barcodeView.setStatusText(getString(R.string.scan_it));
        barcodeView.decodeSingle(result -> onScanned(result.getText()));
    }

    private void onScanned(String content) {
        if (content == null) {
            content = "";
        }
        if (needResult) {
            Intent data = new Intent();
            data.putExtra("content", content);
            setResult(Activity.RESULT_OK, data);
            finish();
            return;
        }
        if (!StringUtils.isEmptyOrNull(StringUtils.getUUID(content)) && StringUtils.getLoginType(content) != -1) {
            // 登录二维码：先告诉服务器已扫码，结果见 kNotificationScanCode
            waitingScanResult = true;
            showLoadingDialog("");
            YDApiClient.INSTANCE.getModelManager().getOtherModel().scanQrcode(content);
            return;
        }
        Pair<Integer, ServerInfo> server = YDApiClient.INSTANCE.getModelManager().getOtherModel().checkServerInfo(content, true);
        if (server.first == 0) {
            // 另一服务器的配置二维码：导入设置，退出登录后用它重新登录
            YDApiClient.INSTANCE.getModelManager().getOtherModel().saveServerInfo(content, server.second);
            LoginActivity.showDisconnect = true;
            YDLoginModel.getInstance().logout();
            ActivityDispatcher.gotoLogin(this);
            finish();
            return;
        }
        if (content.startsWith("http://") || content.startsWith("https://")) {
            ActivityDispatcher.gotoYouduWeb(this, content);
        } else {
            ActivityDispatcher.displayQrcodeContent(this, content);
        }
        finish();
    }

    @NotificationHandler(name = "kNotificationScanCode")
    private void onScanCodeResult(Boolean result, Integer loginType, String uuid) {
        if (!waitingScanResult) {
            return;
        }
        waitingScanResult = false;
        dismissLoadingDialog();
        if (result != null && result) {
            ActivityDispatcher.gotoConfirmLogin(this, loginType, uuid);
            finish();
        } else {
            showHint(getString(R.string.act_qrcode_invalid), false);
            barcodeView.decodeSingle(r -> onScanned(r.getText()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    public void initSecondaryIfOvermuch() {
    }
}

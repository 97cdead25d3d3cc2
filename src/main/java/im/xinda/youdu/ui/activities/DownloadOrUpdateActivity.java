package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.lib.utils.PackageUtils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;
import im.xinda.youdu.ui.widget.ProgressNotification;

/**
 * 下载新版本：安装包地址在通知栏下载（ProgressNotification），其他地址用浏览器打开
 */
public class DownloadOrUpdateActivity extends BaseActivity {

    private String url;

    @Override
    public boolean handleIntent(Intent intent) {
        url = intent.getStringExtra("url");
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_download_or_update;
    }

    @Override
    public void initSetting(Setting setting) {
        setting.title = LanguageUtil.getAppName();
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
    }

    @Override
    public void loadDataAndBindListeners() {
        TextView textView = findViewById(R.id.download_or_update_tv);
        Button button = findViewById(R.id.download_or_update_button);
        // the version offered (the upgrade the url comes from), the installed one when none is
        textView.setText(LanguageUtil.getAppName() + " " + (StringUtils.isEmptyOrNull(url) ? PackageUtils.getVersionName(this)
                : YDApiClient.INSTANCE.getModelManager().getUpgradeModel().getUpgradeInfo().getVersionName()));
        button.setText(R.string.download);
        button.setEnabled(!StringUtils.isEmptyOrNull(url));
        button.setOnClickListener(v -> {
            if (url.toLowerCase().endsWith(".apk")) {
                ProgressNotification.downloadApk(url, "");
                showToast(getString(R.string.fs2_begin_download_version, LanguageUtil.getAppName(), ""));
            } else {
                ActivityDispatcher.gotoUrl(this, url);
            }
            finish();
        });
    }

    @Override
    public void initSecondaryIfOvermuch() {
    }
}

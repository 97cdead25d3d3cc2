/*
 * Full-screen web page that shows a fixed permission guide. It hides the toolbar, clears the title
 * and suppresses the progress bar of the WebActivity base. Loading the page also stores the
 * first-launch flag.
 */
package im.xinda.youdu.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.ui.R;

/**
 * 专门用于请求Android权限的Activity
 */

public class LaunchPermissionActivity extends WebActivity {
    private final String XIAOMI  = "xiaomi";
    private final String HUAWEI  = "huawei";
    private final String SAMSUNG = "samsung";
    private final String MEIZU   = "meizu";
    private final Context context=this;
    private String device;

    public LaunchPermissionActivity(){

    }

    @Override
    public int getContentViewId() {
        return R.layout.web_full;
    }

    @Override
    public boolean handleIntent(Intent intent) {
        super.handleIntent(intent);
        // The device string comes from the "device" intent extra.
        device = intent.getStringExtra("device");
        this.title="";
        return false;
    }

    /**
     * Runs the toolbar hiding, page load and flag write each time the base class calls it.
     */
    @Override
    public void loadDataAndBindListeners() {
        //隐藏标题栏
        toolbar.setVisibility(View.GONE);
        //加载页面
        init("https://vendor.example/android_power/index.html");

        /**
         * 设置为不再提醒
         */
        YDApiClient.INSTANCE.getModelManager().getCollectionModel().setIsFirstLaunch();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * Left empty, so page loads show no progress indicator.
     */
    @Override
    public void showProgressbar() {

    }

    @Override
    public void stopProgressbar() {

    }
}

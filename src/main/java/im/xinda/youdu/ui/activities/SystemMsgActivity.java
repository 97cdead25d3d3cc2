package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;

import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.ui.R;

/**
 * 系统消息（type 0）/短信（type 1）详情
 */
public class SystemMsgActivity extends BaseActivity {

    private int type;
    private String title;
    private String content;
    private String time;

    @Override
    public boolean handleIntent(Intent intent) {
        type = intent.getIntExtra("type", 0);
        title = intent.getStringExtra("title");
        content = intent.getStringExtra("content");
        time = intent.getStringExtra("time");
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_system_msg;
    }

    @Override
    public void initSetting(Setting setting) {
        setting.title = getString(type == 0 ? R.string.system_msg_notification : R.string.act_sms);
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
    }

    @Override
    public void loadDataAndBindListeners() {
        ((TextView) findViewById(R.id.system_msg_title_tv)).setText(title);
        ((TextView) findViewById(R.id.system_msg_time_tv)).setText(time);
        ((TextView) findViewById(R.id.system_msg_content_tv)).setText(
                content == null ? "" : UIModel.getSystemText(this, JSON.parseArray(content)));
    }

    @Override
    public void initSecondaryIfOvermuch() {
    }
}

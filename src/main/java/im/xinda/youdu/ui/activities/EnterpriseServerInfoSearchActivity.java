package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.sdk.item.ServerInfo;
import im.xinda.youdu.sdk.lib.notification.NotificationHandler;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.model.YDLoginModel;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.adapter.EnterpriseServerAdapter;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;

/**
 * 按企业名称查找企业服务器，选中后保存为登录用的服务器
 */
public class EnterpriseServerInfoSearchActivity extends BaseActivity {

    private EditText searchEt;
    private ListView listView;
    private TextView emptyTv;

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_enterprise_server_info_search;
    }

    @Override
    public void initSetting(Setting setting) {
        setting.title = getString(R.string.enterprise_server_information);
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
        searchEt = findViewById(R.id.enterprise_server_search_et);
        listView = findViewById(R.id.enterprise_server_listview);
        emptyTv = findViewById(R.id.enterprise_server_empty_tv);
    }

    @Override
    public void loadDataAndBindListeners() {
        searchEt.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String name = searchEt.getText().toString().trim();
                if (!StringUtils.isEmptyOrNull(name)) {
                    showProgressbar();
                    YDLoginModel.getInstance().fetchServerInfo(name);
                }
                return true;
            }
            return false;
        });
    }

    @NotificationHandler(name = "kFetchServerInfoSucc")
    private void onFetchServerInfo(Boolean found, String json) {
        stopProgressbar();
        if (found != null && found) {
            JSONArray list = JSON.parseArray(json);
            listView.setAdapter(new EnterpriseServerAdapter(this, list));
            emptyTv.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
        } else {
            JSONObject message = JSON.parseObject(json);
            listView.setAdapter(new EnterpriseServerAdapter(this, new JSONArray()));
            emptyTv.setText(message == null ? "" : message.getString("message"));
            emptyTv.setVisibility(View.VISIBLE);
        }
    }

    /** 选中一个企业服务器（EnterpriseServerAdapter 调用） */
    public void onTouch(JSONObject server) {
        ServerInfo info = new ServerInfo();
        info.server = server.getString("addr");
        info.port = server.getString("port");
        info.buin = server.getString("buin");
        info.name = server.getString("name");
        info.intranet = "";
        YDLoginModel.getInstance().saveServerSetting(info);
        YDLoginModel.getInstance().setServerSettingIfExists();
        setResult(RESULT_OK);
        // the login screen anew, with the new setting (it logs in with the account typed before)
        ActivityDispatcher.gotoOriginalLogin(this);
    }

    @Override
    public void initSecondaryIfOvermuch() {
    }
}

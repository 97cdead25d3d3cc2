package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;

import im.xinda.youdu.sdk.item.ServerInfo;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.model.YDLoginModel;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;

/**
 * 手动设置登录服务器：地址、端口、内网地址、企业号（buin）；也可按企业名称查找，或显示服务器设置的二维码
 */
public class ServerSettingActivity extends BaseActivity {

    private static final int MENU_SEARCH = 1;
    private static final int MENU_QRCODE = 2;

    private EditText addressEt, portEt, intranetEt, buinEt;

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_server_setting_edit;
    }

    @Override
    public void initSetting(Setting setting) {
        setting.title = getString(R.string.server);
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
        addressEt = findViewById(R.id.server_setting_address_et);
        portEt = findViewById(R.id.server_setting_port_et);
        intranetEt = findViewById(R.id.server_setting_intranet_et);
        buinEt = findViewById(R.id.server_setting_buin_et);
    }

    @Override
    public void loadDataAndBindListeners() {
        addressEt.setHint(R.string.server);
        portEt.setHint("7080");
        intranetEt.setHint(R.string.internal_server);
        buinEt.setHint(R.string.buin_str);
        ServerInfo info = YDLoginModel.getInstance().getServerSetting();
        if (info != null) {
            addressEt.setText(info.server);
            portEt.setText(info.port);
            intranetEt.setText(info.intranet);
            buinEt.setText(info.buin);
        }
        Button saveButton = findViewById(R.id.server_setting_save_button);
        saveButton.setText(R.string.done_server_setting);
        saveButton.setOnClickListener(v -> save());
    }

    private void save() {
        String address = addressEt.getText().toString().trim();
        if (StringUtils.isEmptyOrNull(address)) {
            showHint(getString(R.string.server_not_exists), false);
            return;
        }
        ServerInfo info = YDLoginModel.getInstance().getServerSetting();
        if (info == null) {
            info = new ServerInfo();
        }
        info.server = address;
        info.port = portEt.getText().toString().trim();
        info.intranet = intranetEt.getText().toString().trim();
        if (buinEt.getText().toString().trim().length() > 0) {
            info.buin = buinEt.getText().toString().trim();
        }
        YDLoginModel.getInstance().saveServerSetting(info);
        YDLoginModel.getInstance().setServerSettingIfExists();
        // the login screen anew, with the new setting (it logs in with the account typed before)
        ActivityDispatcher.gotoOriginalLogin(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_SEARCH, 0, R.string.enterprise_server_information).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, MENU_QRCODE, 0, R.string.server_qrcode).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SEARCH) {
            ActivityDispatcher.gotoEnterpriseServerInfoSearch(this);
            finish();
            return true;
        }
        if (item.getItemId() == MENU_QRCODE) {
            ActivityDispatcher.gotoServerQrcode(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void initSecondaryIfOvermuch() {
    }
}

/*
 * Shows the saved server settings (buin, server address and port) and lets the user clear them.
 * The fields sit in a header view inflated into a list that has no adapter rows. The clear button
 * wipes the settings and then logs out. If the user is not authenticated, login opens at once.
 * Otherwise a loading dialog stays up until the onLogoutResult notification dismisses it and opens
 * login.
 */
package im.xinda.youdu.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import im.xinda.youdu.sdk.item.ServerInfo;
import im.xinda.youdu.sdk.lib.notification.NotificationHandler;
import im.xinda.youdu.sdk.model.YDLoginModel;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;

public class ServerDetailActivity extends BaseActivity {

    private final Context context = this;//当前类

    private ListView listView;

    private TextView buinTV;

    private TextView ipTV;

    private TextView portTV;

    private TextView clearButton;

    private ServerInfo serverInfo;

    @Override
    public int getContentViewId() {
        return R.layout.account;
    }

    @Override
    public void initSetting(Setting setting) {
        setting.title = getString(R.string.enterprise_server_information);
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
        listView = (ListView) findViewById(R.id.listView);
        // The detail layout is inflated separately and added as the list header; with a null
        // adapter, the header is all the list shows.
        View view = View.inflate(context, R.layout.server_detail_view, null);
        buinTV = (TextView) view.findViewById(R.id.buin_textview);
        ipTV = (TextView) view.findViewById(R.id.ip_textview);
        portTV = (TextView) view.findViewById(R.id.port_textview);
        clearButton = (TextView) view.findViewById(R.id.clearButton);

        clearButton.setOnClickListener(view1 -> {
            // The settings are cleared before logout begins, so the login screen that follows
            // starts without the old server values.
            YDLoginModel.getInstance().clearServerSetting();
            doLogout();
        });
        listView.addHeaderView(view);
        listView.setAdapter(null);
    }

    @Override
    public void loadDataAndBindListeners() {

        // Read again on every load, so the fields always match the stored setting.
        serverInfo = YDLoginModel.getInstance().getServerSetting();

        buinTV.setText(serverInfo.buin);
        ipTV.setText(serverInfo.server);
        portTV.setText(serverInfo.port);
    }

    private void doLogout() {
        if (!YDLoginModel.isAuthed()) {
            ActivityDispatcher.gotoLogin(this);
            return;
        }

        showLoadingDialog(getString(R.string.logining_out));
        YDLoginModel.getInstance().logout();
    }

    @NotificationHandler(name = "onLogoutResult")
    private void onLogout(int result) {
        dismissLoadingDialog();
        ActivityDispatcher.gotoLogin(this);
    }

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public void initSecondaryIfOvermuch() {}
}

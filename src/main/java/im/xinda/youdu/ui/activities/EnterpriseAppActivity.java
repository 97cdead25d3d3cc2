package im.xinda.youdu.ui.activities;

import android.content.Intent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.AppInfo;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.adapter.EnterpriseAppAdapter;
import im.xinda.youdu.ui.item.AppGridInfo;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 企业应用列表（应用通知、对讲通知点开时进入）：点应用打开
 */
public class EnterpriseAppActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private EnterpriseAppAdapter adapter;
    private final List<AppInfo> apps = new ArrayList<>();

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_enterprise_app;
    }

    @Override
    public void initSetting(Setting setting) {
        setting.title = getString(R.string.workbench);
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
        recyclerView = findViewById(R.id.enterprise_app_recyclerview);
    }

    @Override
    public void loadDataAndBindListeners() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new EnterpriseAppAdapter(this, new ArrayList<>());
        adapter.setOnItemClickListener(this::openApp);
        recyclerView.setAdapter(adapter);
        YDApiClient.INSTANCE.getModelManager().getCollectionModel().fetchApps(false, list -> runOnUiThread(() -> {
            apps.clear();
            if (list != null) {
                apps.addAll(list);
            }
            AppGridInfo grid = new AppGridInfo();
            grid.setTitle(getString(R.string.workbench));
            grid.setAppInfos(new ArrayList<>(apps));
            adapter.setAppGridInfos(Collections.singletonList(grid));
            adapter.notifyDataSetChanged();
        }));
    }

    private void openApp(String appId) {
        for (AppInfo app : apps) {
            if (appId.equals(app.getAppId())) {
                ActivityDispatcher.gotoAppByAppInfo(this, app);
                return;
            }
        }
    }

    @Override
    public void initSecondaryIfOvermuch() {
    }
}

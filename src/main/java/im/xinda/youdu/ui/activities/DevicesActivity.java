package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.DeviceInfo;
import im.xinda.youdu.sdk.utils.TimeUtils;
import im.xinda.youdu.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 登录过的设备；可远程清除其他设备上的数据（已下令清除、已清除的设备标出）
 */
public class DevicesActivity extends BaseActivity {

    private ListView listView;
    private ArrayAdapter<String> adapter;
    private final List<DeviceInfo> devices = new ArrayList<>();

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_devices;
    }

    @Override
    public void initSetting(Setting setting) {
        setting.title = getString(R.string.devices_list);
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
        listView = findViewById(R.id.devices_listview);
    }

    @Override
    public void loadDataAndBindListeners() {
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            DeviceInfo device = devices.get(position);
            if (device.isCurrentDevice() || !device.showWipe()) {
                return;
            }
            showConfirmDialog(getString(R.string.act_wipe_device_prompt, device.getDeviceName()), buttonName -> {
                if (getString(R.string.determine).equals(buttonName)) {
                    YDApiClient.INSTANCE.getModelManager().getOtherModel().wipe(device.getDeviceId(), result ->
                            runOnUiThread(() -> {
                                showHint(getString(result.second ? R.string.act_wipe_sent : R.string.failed), result.second);
                                load();
                            }));
                }
            }, getString(R.string.determine), getString(R.string.cancel));
        });
        YDApiClient.INSTANCE.getModelManager().getOtherModel().setHasEnterDeviceList(true);
        load();
    }

    private void load() {
        YDApiClient.INSTANCE.getModelManager().getOtherModel().fetchDevices(list -> runOnUiThread(() -> {
            devices.clear();
            adapter.clear();
            if (list != null) {
                devices.addAll(list);
            }
            for (DeviceInfo device : devices) {
                String label = device.getDeviceName() + (device.isCurrentDevice() ? " (" + getString(R.string.act_this_device) + ")" : "")
                        + (device.getFlag() == 0 ? "" : " - " + getString(device.getFlag() == 1 ? R.string.act_wipe_ordered : R.string.act_wiped))
                        + "\n" + TimeUtils.getNormalTimeString(device.getLoginTime());
                adapter.add(label);
            }
            adapter.notifyDataSetChanged();
        }));
    }

    @Override
    public void initSecondaryIfOvermuch() {
    }
}

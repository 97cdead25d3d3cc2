package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.CommonConfig;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.model.YDLoginModel;
import im.xinda.youdu.sdk.model.YDSettingModel;
import im.xinda.youdu.ui.R;

/**
 * 修改个人资料的一项：0 姓名，1 手机，2 电话，3 邮箱，4 自定义字段（key/title），5 某部门的职位（deptId）
 */
public class SingleModifyActivity extends BaseActivity {

    private static final int MENU_SAVE = 1;

    private int type;
    private String lastValue;
    private String key;
    private String title;
    private long deptId;

    private EditText editText;
    private TextView tipTv;

    @Override
    public boolean handleIntent(Intent intent) {
        type = intent.getIntExtra("type", 0);
        lastValue = intent.getStringExtra("lastValue");
        key = intent.getStringExtra("key");
        title = intent.getStringExtra("title");
        deptId = intent.getLongExtra("deptId", 0L);
        return type == 4 && key == null;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_single_modify;
    }

    @Override
    public void initSetting(Setting setting) {
        switch (type) {
            case 0:
                setting.title = getString(R.string.name);
                break;
            case 1:
                setting.title = getString(R.string.monile_ph);
                break;
            case 2:
                setting.title = getString(R.string.act_phone);
                break;
            case 3:
                setting.title = getString(R.string.email);
                break;
            case 5:
                setting.title = getString(R.string.act_position);
                break;
            default:
                setting.title = title;
                break;
        }
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
        editText = findViewById(R.id.single_modify_et);
        tipTv = findViewById(R.id.single_modify_tip_tv);
    }

    @Override
    public void loadDataAndBindListeners() {
        editText.setText(lastValue);
        editText.setSelection(editText.getText().length());
        CommonConfig config = config();
        String tip = config == null ? null : config.getTip();
        tipTv.setText(tip);
        tipTv.setVisibility(StringUtils.isEmptyOrNull(tip) ? View.GONE : View.VISIBLE);
    }

    private CommonConfig config() {
        YDSettingModel setting = YDApiClient.INSTANCE.getModelManager().getSettingModel();
        switch (type) {
            case 0:
                return setting.getNameModifyConfig();
            case 1:
                return setting.getMobileModifyConfig();
            case 2:
                return setting.getPhoneModifyConfig();
            case 3:
                return setting.getEmailModifyConfig();
            case 5:
                return setting.getUserPositionModifyConfig();
            default:
                return null;
        }
    }

    @Override
    public void initSecondaryIfOvermuch() {
    }

    private void save() {
        String value = editText.getText().toString().trim();
        if (value.equals(lastValue)) {
            finish();
            return;
        }
        if (type == 0 && StringUtils.isEmptyOrNull(value)) {
            showHint(getString(R.string.name), false);
            return;
        }
        showLoadingDialog(getString(R.string.save));
        if (type == 4) {
            YDApiClient.INSTANCE.getModelManager().getOrgModel().updateUserInfoForCustom(key, title, value, this::onSaved);
            return;
        }
        JSONObject req = new JSONObject();
        req.put("gid", YDLoginModel.getGid());
        switch (type) {
            case 0:
                req.put("name", value);
                break;
            case 1:
                req.put("mobile", value);
                break;
            case 2:
                req.put("phone", value);
                break;
            case 3:
                req.put("email", value);
                break;
            case 5: {
                // 与用户详情的 positions 字段同形
                JSONObject position = new JSONObject();
                position.put("deptId", deptId);
                position.put("position", value);
                JSONArray positions = new JSONArray();
                positions.add(position);
                req.put("positions", positions);
                break;
            }
            default:
                break;
        }
        YDApiClient.INSTANCE.getModelManager().getOrgModel().updateUserInfo(req, this::onSaved);
    }

    private void onSaved(Integer errorCode) {
        runOnUiThread(() -> {
            dismissLoadingDialog();
            if (errorCode != null && errorCode == 0) {
                showToast(getString(R.string.save_successful));
                finish();
            } else {
                showAlterDialogForOperation(getString(R.string.save), String.valueOf(errorCode));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_SAVE, 0, R.string.save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SAVE) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

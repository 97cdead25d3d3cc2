package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.ui.R;

/**
 * 修改个人签名
 */
public class SignatureModifyActivity extends BaseActivity {

    private static final int MENU_SAVE = 1;
    private static final int MAX_LENGTH = 100;

    private String lastValue;
    private EditText editText;
    private TextView countTv;

    @Override
    public boolean handleIntent(Intent intent) {
        lastValue = intent.getStringExtra("lastValue");
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_signature_modify;
    }

    @Override
    public void initSetting(Setting setting) {
        setting.title = getString(R.string.act_signature);
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
        editText = findViewById(R.id.signature_modify_et);
        countTv = findViewById(R.id.signature_modify_count_tv);
    }

    @Override
    public void loadDataAndBindListeners() {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                countTv.setText(s.length() + "/" + MAX_LENGTH);
            }
        });
        editText.setText(lastValue);
        editText.setSelection(editText.getText().length());
    }

    @Override
    public void initSecondaryIfOvermuch() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_SAVE, 0, R.string.save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SAVE) {
            String signature = editText.getText().toString().trim();
            showLoadingDialog(getString(R.string.save));
            YDApiClient.INSTANCE.getModelManager().getOrgModel().modifySignature(signature, errorCode -> runOnUiThread(() -> {
                dismissLoadingDialog();
                if (errorCode != null && errorCode == 0) {
                    finish();
                } else {
                    showAlterDialogForOperation(getString(R.string.save), String.valueOf(errorCode));
                }
            }));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

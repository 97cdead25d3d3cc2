/*
 * Lets the user change their password using a form with three password fields: the old password,
 * the new one and a confirmation. The submit button is enabled only while all three fields contain
 * text. On click, the keyboard is hidden and the new and confirmation fields are compared. When
 * they match, a loading dialog is shown and the old and new passwords are sent with the user's gid
 * to the org model. The numeric result from the server picks which alert, if any, is shown.
 */
package im.xinda.youdu.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.model.YDLoginModel;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.dialog.TextDialog;
import im.xinda.youdu.ui.widget.ColorGradButton;
import im.xinda.youdu.ui.widget.YDFormView;

import java.util.ArrayList;
import java.util.List;

public class ModifyPasswordActivity extends BaseActivity implements TextWatcher, View.OnClickListener {

    /**
     * Holds the activity itself; it is used for dialogs and the keyboard helpers, including inside
     * the delayed task.
     */
    private final Context context = this;
    private YDFormView ydFormView;
    private ColorGradButton button;

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_modify_password;
    }

    @Override
    public void initSetting(Setting setting) {
        setting.navigationIcon = NavigationIcon.BACK;
        setting.title = getString(R.string.modify_psw);
    }

    @Override
    public void findViewsId() {
        ydFormView = findViewById(R.id.modify_ydformview);
        button = findViewById(R.id.modify_button);
    }

    @Override
    public void loadDataAndBindListeners() {
        // One watcher covers all fields, so an edit in any field re-evaluates the button through
        // afterTextChanged.
        ydFormView.setTextWatcher(this);
        ydFormView.setTitle(getString(R.string.modify_psw));
        // The order of these items fixes the field indices used elsewhere: 0 is the old password,
        // 1 the new one, and 2 the confirmation.
        List<YDFormView.FormItemInfo> list = new ArrayList<>();
        list.add(new YDFormView.FormItemInfo(getString(R.string.old_psw), getString(R.string.please_enter_old_psw), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
        list.add(new YDFormView.FormItemInfo(getString(R.string.new_psw), getString(R.string.please_enter_new_psw), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
        list.add(new YDFormView.FormItemInfo(getString(R.string.confirm_psw), getString(R.string.confirm_new_psw), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
        ydFormView.setFormItemInfoList(list);
        button.setText(getString(R.string.confirm_modification));
        // Starts disabled because every field is empty; updateDelImageButton turns it on once all
        // three have text.
        button.setEnabled(false);
        button.setOnClickListener(this);
    }

    @Override
    public void initSecondaryIfOvermuch() {
        // Posted to the main executor to run 150 ms later instead of at once; it opens the
        // keyboard on the old-password field.
        TaskManager.getMainExecutor().postDelayed(new Task() {
            @Override
            public void run() {
                Utils.showKeyboard(context, ydFormView.getYDEditText(0).getEditText());
            }
        }, 150);
    }

    public void updateDelImageButton() {
        // Only lengths are checked, so a space counts as content. Example: old "a", new "b" and an
        // empty confirmation give false.
        button.setEnabled(ydFormView.getText(0).length() > 0 && ydFormView.getText(1).length() > 0 && ydFormView.getText(2).length() > 0);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.modify_button) {
            submit();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        updateDelImageButton();
    }

    public boolean checkFormat() {
        // Hiding the keyboard first means a mismatch dialog, or the loading dialog, appears
        // without the keyboard over it.
        Utils.hideKeyboard(context, ydFormView.getYDEditText(0).getEditText());

        // On a mismatch, a dialog is shown and false stops submit before any request is made.
        if (!ydFormView.getText(1).equals(ydFormView.getText(2))) {
            new TextDialog(context).setContent(getString(R.string.new_psws_is_different)).setFirstButton(getString(R.string.confirm)).show();
            return false;
        }

        return true;
    }

    public void submit() {
        if (!checkFormat()) {
            return;
        }

        // Shown before the request; the callback dismisses it whatever the outcome.
        showLoadingDialog(getString(R.string.submiting_dots));

        // The confirmation field is not sent; only index 0 (old) and index 1 (new) go with the
        // current gid.
        YDApiClient.INSTANCE.getModelManager().getOrgModel().modifyPassword(YDLoginModel.getGid(), ydFormView.getText(0), ydFormView.getText(1), integer -> {
            dismissLoadingDialog();
            // A zero result shows nothing further here, and the screen stays open.
            if (integer != 0) {

                if (integer == 1043) {
                    showAlterDialog(getString(R.string.wrong_psw_please_enter_again_or_contact_admin));
                } else if (integer == 1045) {
                    showAlterDialog(getString(R.string.banned_on_psw_modification));
                } else if (integer == 1044) {
                    showAlterDialog(getString(R.string.fs_not_support_due_to_rtx_running,getString(R.string.modify_psw)));
                } else if (integer == 404) {
                    showAlterDialog(getString(R.string.server_too_old_please_contact_admin_to_upgrade));
                } else {
                    // Any unlisted code is put into the generic failure text; for example, 500
                    // becomes "500" in the message.
                    showAlterDialog(getString(R.string.fs_failed_to_modify_psw,"" + integer));
                }

            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard when the screen loses focus, so it does not stay open over the next
        // screen.
        Utils.hideKeyboard(context, ydFormView.getYDEditText(0).getEditText());
    }

}

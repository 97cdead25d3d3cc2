package im.xinda.youdu.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;
import im.xinda.youdu.sdk.datastructure.tables.UserInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.UIDepartmentInfo;
import im.xinda.youdu.sdk.item.UISimpleSessionInfo;
import im.xinda.youdu.sdk.item.UISimpleUserInfo;
import im.xinda.youdu.sdk.lib.notification.NotificationHandler;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.model.YDLoginModel;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.fragment.OrgFragment;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 从组织架构选人：
 * type 0 发起会话，1 邀请（返回 sessionId 或 SELECTED_GIDS），2 添加成员（返回 SELECTED_GIDS），
 * 3 为分享新建会话（返回 sessionId），4 添加频道成员，5 选人/部门/会话（返回 SELECTED_USERS、SELECTED_DEPTS、SESSION_INFOS）
 */
public class SessionCreatorActivity extends BaseActivity implements OrgFragment.SelectListener {

    /** 下级部门的选择页（OrgFragment 以这个请求码打开 DeptActivity） */
    private static final int AT_SECOND_SELECTOR = 1;
    private static final int AT_EXIST_SESSION = 3;
    private static final int AT_SELECT_SESSIONS = 5;

    private int type;
    private String title;
    private String sessionId;
    private int maxSelect;
    private ArrayList<Long> fixGids;
    private final ArrayList<Long> selectedGids = new ArrayList<>();
    private final Map<Long, UISimpleUserInfo> selectedUsers = new LinkedHashMap<>();
    private ArrayList<UIDepartmentInfo> selectedDepts = new ArrayList<>();
    private ArrayList<UISimpleSessionInfo> selectedSessions = new ArrayList<>();
    private boolean creating;

    private TextView groupsTv;
    private Button confirmButton;
    private OrgFragment orgFragment;

    @Override
    public boolean handleIntent(Intent intent) {
        type = intent.getIntExtra("type", 0);
        title = intent.getStringExtra("title");
        sessionId = intent.getStringExtra("sessionId");
        maxSelect = intent.getIntExtra("maxSelect", Utils.getCreateGroupSize());
        fixGids = (ArrayList<Long>) intent.getSerializableExtra("FIX_GIDS");
        if (fixGids == null) {
            fixGids = new ArrayList<>();
        }
        if (type == 4) {
            SessionInfo info = YDApiClient.INSTANCE.getModelManager().getSessionModel().findSessionInfo(sessionId);
            if (info == null) {
                return true;
            }
            fixGids = new ArrayList<>(info.getMember());
        }
        if (type == 5) {
            ArrayList<UIDepartmentInfo> depts = (ArrayList<UIDepartmentInfo>) intent.getSerializableExtra("FIX_SELECTED_DEPTS");
            ArrayList<UISimpleSessionInfo> sessions = (ArrayList<UISimpleSessionInfo>) intent.getSerializableExtra("FIX_SESSIONINFOS");
            if (depts != null) {
                selectedDepts = new ArrayList<>(depts);
            }
            if (sessions != null) {
                selectedSessions = new ArrayList<>(sessions);
            }
        } else if (!fixGids.contains(YDLoginModel.getGid())) {
            // 自己总在会话里，不可选
            fixGids.add(YDLoginModel.getGid());
        }
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_session_creator;
    }

    @Override
    public void initSetting(Setting setting) {
        setting.title = StringUtils.isEmptyOrNull(title) ? getString(R.string.start_conversation) : title;
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
        groupsTv = findViewById(R.id.session_creator_groups_tv);
        confirmButton = findViewById(R.id.session_creator_button);
    }

    @Override
    public void loadDataAndBindListeners() {
        // 发起会话、邀请、分享、选会话时可以直接选已有的群
        boolean canPickSession = type == 0 || type == 1 || type == 3 || type == 5;
        groupsTv.setVisibility(canPickSession ? View.VISIBLE : View.GONE);
        groupsTv.setText(R.string.all_groups);
        groupsTv.setOnClickListener(v -> {
            if (type == 5) {
                ActivityDispatcher.gotoAllSession(this, AT_SELECT_SESSIONS, fixGids, selectedSessions,
                        new ArrayList<>(selectedUsers.values()), selectedDepts, new ArrayList<>());
            } else {
                ActivityDispatcher.gotoAllSession(this, AT_EXIST_SESSION, fixGids, null, null, null, null);
            }
        });
        confirmButton.setOnClickListener(v -> onConfirm());

        orgFragment = new OrgFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("kDeptAndUser", type == 5);
        orgFragment.setArguments(bundle);
        ArrayList<Long> deptIds = new ArrayList<>();
        for (UIDepartmentInfo dept : selectedDepts) {
            deptIds.add(dept.getDeptId());
        }
        orgFragment.switchToSelectMode(selectedGids, type == 5 ? new ArrayList<>() : fixGids, deptIds,
                type == 5 ? Integer.MAX_VALUE : maxSelect, selectedDepts, selectedSessions);
        orgFragment.setSelectListener(this);
        getSupportFragmentManager().beginTransaction().add(R.id.session_creator_org_fl, orgFragment)
                .commitAllowingStateLoss();
        if (type == 5 && fixGids != null) {
            for (UserInfo user : YDApiClient.INSTANCE.getModelManager().getOrgModel().findUserInfo(fixGids)) {
                UISimpleUserInfo info = new UISimpleUserInfo();
                info.setGid(user.getGid());
                info.setName(user.getChsName());
                selectedUsers.put(user.getGid(), info);
                selectedGids.add(user.getGid());
            }
        }
        updateButton();
    }

    @Override
    public void initSecondaryIfOvermuch() {
    }

    private void updateButton() {
        int count = selectedGids.size() + (type == 5 ? selectedDepts.size() + selectedSessions.size() : 0);
        confirmButton.setEnabled(count > 0 && !creating);
        confirmButton.setText(getString(R.string.determine) + (count > 0 ? "(" + count + ")" : ""));
    }

    private void onConfirm() {
        Intent data = new Intent();
        switch (type) {
            case 1:
            case 2:
                data.putExtra("SELECTED_GIDS", new ArrayList<>(selectedGids));
                setResult(Activity.RESULT_OK, data);
                finish();
                break;
            case 4:
                showLoadingDialog(getString(R.string.add_member));
                YDApiClient.INSTANCE.getModelManager().getSessionModel()
                        .pushUpdateMemberForAdd(sessionId, new ArrayList<>(selectedGids), result -> {
                            dismissLoadingDialog();
                            if (result.first) {
                                finish();
                            } else {
                                showAlterDialogForOperation(getString(R.string.add_member), result.second);
                            }
                        });
                break;
            case 5:
                data.putExtra("SELECTED_USERS", new ArrayList<>(selectedUsers.values()));
                data.putExtra("SELECTED_DEPTS", selectedDepts);
                data.putExtra("SESSION_INFOS", selectedSessions);
                setResult(Activity.RESULT_OK, data);
                finish();
                break;
            default:
                // 0 发起会话，3 为分享建会话：等 CREATE_*_SESSION_SUCCESS
                creating = true;
                updateButton();
                YDApiClient.INSTANCE.getModelManager().getSessionModel().createConversation(new ArrayList<>(selectedGids));
                break;
        }
    }

    private void onSessionReady(String newSessionId) {
        if (type == 3 || type == 1) {
            Intent data = new Intent();
            data.putExtra("sessionId", newSessionId);
            setResult(Activity.RESULT_OK, data);
        } else {
            ActivityDispatcher.gotoChat(this, newSessionId);
        }
        finish();
    }

    @NotificationHandler(name = "CREATE_SINGLE_SESSION_SUCCESS")
    private void onCreateSingleSession(boolean success, SessionInfo sessionInfo, int errorCode) {
        if (!creating) {
            return;
        }
        creating = false;
        if (success && sessionInfo != null) {
            onSessionReady(sessionInfo.getSessionId());
        } else {
            updateButton();
            showHint(getString(R.string.failed_to_start_up_conversation) + ","
                    + getString(R.string.fs_error_code, String.valueOf(errorCode)), false);
        }
    }

    @NotificationHandler(name = "CREATE_MULTIPLE_SESSION_SUCCESS")
    private void onCreateMultipleSession(int errorCode, SessionInfo sessionInfo) {
        if (!creating) {
            return;
        }
        creating = false;
        if (errorCode == 0 && sessionInfo != null) {
            onSessionReady(sessionInfo.getSessionId());
        } else {
            updateButton();
            showHint(Utils.getCreateMultipleSessionFailureString(errorCode), false);
        }
    }

    // region OrgFragment.SelectListener
    @Override
    public boolean addUserItem(UISimpleUserInfo item) {
        selectedUsers.put(item.getGid(), item);
        updateButton();
        return true;
    }

    @Override
    public boolean removeUserItem(long item) {
        selectedUsers.remove(item);
        updateButton();
        return true;
    }

    @Override
    public void addUserItems(ArrayList<UISimpleUserInfo> users) {
        for (UISimpleUserInfo user : users) {
            selectedUsers.put(user.getGid(), user);
        }
        updateButton();
    }

    @Override
    public void addDeptItem(UIDepartmentInfo item) {
        selectedDepts.add(item);
        updateButton();
    }

    @Override
    public void removeDeptItem(UIDepartmentInfo item) {
        for (int i = selectedDepts.size() - 1; i >= 0; i--) {
            if (selectedDepts.get(i).getDeptId() == item.getDeptId()) {
                selectedDepts.remove(i);
            }
        }
        updateButton();
    }
    // endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AT_SECOND_SELECTOR && data != null && data.getSerializableExtra("SELECTED_GIDS") != null) {
            // 下级部门（OrgFragment 打开的 DeptActivity）选的人：确认了就直接完成，否则带回已选
            ArrayList<Long> gids = (ArrayList<Long>) data.getSerializableExtra("SELECTED_GIDS");
            selectedGids.clear();
            for (Long gid : gids) {
                if (type == 5 || !fixGids.contains(gid)) {
                    selectedGids.add(gid);
                }
            }
            orgFragment.refreshSelected(selectedGids);
            updateButton();
            if (resultCode == Activity.RESULT_OK) {
                onConfirm();
            }
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == AT_EXIST_SESSION) {
            String existId = data.getStringExtra("sessionId");
            if (existId != null) {
                onSessionReady(existId);
            }
        } else if (requestCode == AT_SELECT_SESSIONS) {
            // 在全部群里确认了选择：连同已选的人和部门一起返回
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }
}

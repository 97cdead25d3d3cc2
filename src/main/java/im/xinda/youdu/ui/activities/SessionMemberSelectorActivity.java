package im.xinda.youdu.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;
import im.xinda.youdu.sdk.datastructure.tables.UserInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.UIPeopleInfo;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.sdk.model.YDLoginModel;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.adapter.SessionMemberSelectorAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 会话成员选择：mode 0 单选（返回 gid、name），mode 1 多选（返回 select）
 */
public class SessionMemberSelectorActivity extends BaseActivity {

    private static final int MENU_CONFIRM = 1;

    private String sessionId;
    private SessionInfo sessionInfo;
    private int mode;
    private String menuName;
    private String title;
    private boolean showAll;
    private int maxSize;
    private ArrayList<Long> fixed;

    private EditText searchEt;
    private ListView listView;
    private SessionMemberSelectorAdapter adapter;
    private final List<UIPeopleInfo> members = new ArrayList<>();

    @Override
    public boolean handleIntent(Intent intent) {
        sessionId = intent.getStringExtra("sessionId");
        sessionInfo = YDApiClient.INSTANCE.getModelManager().getSessionModel().findSessionInfo(sessionId);
        mode = intent.getIntExtra("mode", 0);
        menuName = intent.getStringExtra("menuName");
        title = intent.getStringExtra("title");
        showAll = intent.getBooleanExtra("showAll", false);
        maxSize = intent.getIntExtra("maxSize", Integer.MAX_VALUE - 1);
        fixed = (ArrayList<Long>) intent.getSerializableExtra("select");
        return sessionInfo == null;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_session_member_selector;
    }

    @Override
    public void initSetting(Setting setting) {
        setting.title = title;
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
        searchEt = findViewById(R.id.session_member_selector_search_et);
        listView = findViewById(R.id.session_member_selector_listview);
    }

    @Override
    public void loadDataAndBindListeners() {
        adapter = new SessionMemberSelectorAdapter(this, new ArrayList<>());
        adapter.setMode(mode);
        adapter.setMaxSize(maxSize);
        adapter.setSelected(fixed == null ? new ArrayList<>() : fixed);
        adapter.setOnItemClickListener(data -> invalidateOptionsMenu());
        listView.setAdapter(adapter);
        searchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter(s.toString());
            }
        });
    }

    @Override
    public void initSecondaryIfOvermuch() {
        long me = YDLoginModel.getGid();
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() {
                List<UIPeopleInfo> list = new ArrayList<>();
                for (UserInfo user : YDApiClient.INSTANCE.getModelManager().getOrgModel().findUserInfo(sessionInfo.getMember())) {
                    if (user.isDeleted() || (!showAll && user.getGid() == me)) {
                        continue;
                    }
                    UIPeopleInfo info = UIModel.toUIPeopleInfo(user);
                    info.setAdmin(sessionInfo.isAdmin(user.getGid()));
                    list.add(info);
                }
                Collections.sort(list);
                runOnUiThread(() -> {
                    members.clear();
                    members.addAll(list);
                    filter(searchEt.getText().toString());
                });
            }
        });
    }

    private void filter(String key) {
        List<UIPeopleInfo> shown = new ArrayList<>();
        for (UIPeopleInfo info : members) {
            if (StringUtils.isEmptyOrNull(key) || (info.getName() != null && info.getName().contains(key))) {
                shown.add(info);
            }
        }
        adapter.setNewList(shown);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mode == 1 && !StringUtils.isEmptyOrNull(menuName)) {
            MenuItem item = menu.add(0, MENU_CONFIRM, 0, menuName);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setEnabled(adapter != null && !adapter.getSelecteSet().isEmpty());
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_CONFIRM) {
            Intent data = new Intent();
            data.putExtra("select", new ArrayList<>(adapter.getSelecteSet()));
            setResult(Activity.RESULT_OK, data);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

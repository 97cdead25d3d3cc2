package im.xinda.youdu.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import im.xinda.youdu.sdk.datastructure.tables.MessageIndexInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.adapter.SessionSearchAdapter;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;

import java.util.ArrayList;

/**
 * 在一个会话内搜索聊天记录；点结果打开聊天并定位到那条消息
 */
public class SessionSearchActivity extends BaseActivity {

    private static final int LIMIT = 100;
    private static final int AT_MEMBER = 1;

    private String sessionId;
    private EditText searchEt;
    private ListView listView;
    private TextView emptyTv;
    private SessionSearchAdapter adapter;

    @Override
    public boolean handleIntent(Intent intent) {
        sessionId = intent.getStringExtra("sessionId");
        return sessionId == null;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_session_search;
    }

    @Override
    public void initSetting(Setting setting) {
        setting.title = getString(R.string.search_session_content);
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
        searchEt = findViewById(R.id.session_search_et);
        listView = findViewById(R.id.session_search_listview);
        emptyTv = findViewById(R.id.session_search_empty_tv);
    }

    @Override
    public void loadDataAndBindListeners() {
        adapter = new SessionSearchAdapter(this, new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            MessageIndexInfo info = adapter.getItem(position);
            ActivityDispatcher.gotoChat(this, info.getSessionId(), info.getMsgId());
            setResult(Activity.RESULT_OK);
            finish();
        });
        emptyTv.setText(R.string.search_no_result);
        // 按日期、按成员、会话文件
        findViewById(R.id.session_search_date_tv).setOnClickListener(v -> ActivityDispatcher.gotoSessionCalendar(this, sessionId));
        findViewById(R.id.session_search_member_tv).setOnClickListener(v -> ActivityDispatcher.gotoSessionMemberSingleSelector(this,
                sessionId, getString(R.string.member_message), true, AT_MEMBER));
        findViewById(R.id.session_search_file_tv).setOnClickListener(v -> ActivityDispatcher.gotoSessionFiles(this, sessionId));
        searchEt.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search(searchEt.getText().toString().trim());
                return true;
            }
            return false;
        });
    }

    private void search(String key) {
        if (StringUtils.isEmptyOrNull(key)) {
            return;
        }
        YDApiClient.INSTANCE.getModelManager().getSearchModel().searchMessage(sessionId, key, 0, LIMIT, list ->
                runOnUiThread(() -> {
                    adapter.setList(list == null ? new ArrayList<>() : list);
                    adapter.notifyDataSetChanged();
                    emptyTv.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AT_MEMBER && resultCode == Activity.RESULT_OK && data != null) {
            ActivityDispatcher.gotoUserMessage(this, sessionId, data.getLongExtra("gid", 0));
        }
    }

    @Override
    public void initSecondaryIfOvermuch() {
    }
}

package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import im.xinda.youdu.sdk.datastructure.tables.MessageIndexInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.adapter.SessionSearchAdapter;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;

import java.util.ArrayList;

/**
 * 全局搜索“更多”：一个会话里所有匹配关键字的消息
 */
public class SessionMessageActivity extends BaseActivity {

    private static final int LIMIT = 200;

    private String key;
    private String sessionId;
    private ListView listView;
    private TextView emptyTv;

    @Override
    public boolean handleIntent(Intent intent) {
        key = intent.getStringExtra("key");
        sessionId = intent.getStringExtra("sessionId");
        return sessionId == null || key == null;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_session_message;
    }

    @Override
    public void initSetting(Setting setting) {
        setting.title = UIModel.getTitleName(sessionId);
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
        listView = findViewById(R.id.session_message_listview);
        emptyTv = findViewById(R.id.session_message_empty_tv);
    }

    @Override
    public void loadDataAndBindListeners() {
        SessionSearchAdapter adapter = new SessionSearchAdapter(this, new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            MessageIndexInfo info = adapter.getItem(position);
            ActivityDispatcher.gotoChat(this, info.getSessionId(), info.getMsgId());
        });
        emptyTv.setText(R.string.search_no_result);
        YDApiClient.INSTANCE.getModelManager().getSearchModel().searchMessage(sessionId, key, 0, LIMIT, list ->
                runOnUiThread(() -> {
                    adapter.setList(list == null ? new ArrayList<>() : list);
                    adapter.notifyDataSetChanged();
                    emptyTv.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                }));
    }

    @Override
    public void initSecondaryIfOvermuch() {
    }
}

/*
 * Lists the messages inside a merged forwarded chat record, identified by the session id and
 * message id from the intent. findChatRecord loads them asynchronously, and the callback refills
 * the shared list on the UI thread and installs a fresh adapter. Clicking a file, video or image
 * entry opens the matching viewer and passes the record message's id from the intent.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.widget.ListView;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.ChatMsgInfo;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.adapter.ChatRecordAdapter;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * 合并转发的聊天记录：逐条显示记录里的消息
 */
public class ChatRecordActivity extends BaseActivity {

    private String title;
    private String sessionId;
    private long msgId;
    private ListView listView;
    /**
     * Shared between the loader callback and the click listener; positions from the adapter index
     * into it.
     */
    private final List<ChatMsgInfo> list = new ArrayList<>();

    @Override
    public boolean handleIntent(Intent intent) {
        title = intent.getStringExtra("title");
        sessionId = intent.getStringExtra("sessionId");
        msgId = intent.getLongExtra("msgId", 0L);
        // Returns true only when sessionId is missing; title and msgId may be absent, and msgId
        // then defaults to 0.
        return sessionId == null;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_chat_record;
    }

    @Override
    public void initSetting(Setting setting) {
        setting.title = getString(R.string.fs_chat_history, title);
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
        listView = findViewById(R.id.chat_record_listview);
    }

    @Override
    public void loadDataAndBindListeners() {
        YDApiClient.INSTANCE.getModelManager().getMsgModel().findChatRecord(sessionId, msgId, infos ->
                runOnUiThread(() -> {
                    // The list is cleared before refilling, so a null result shows an empty list
                    // rather than stale entries.
                    list.clear();
                    if (infos != null) {
                        list.addAll(infos);
                    }
                    // A new adapter is built each time the data is loaded, all wrapping the same
                    // list instance.
                    ChatRecordAdapter adapter = new ChatRecordAdapter(this, list);
                    adapter.setOnItemClickListener((position, type, view) -> onRecordItemClick(list.get(position)));
                    listView.setAdapter(adapter);
                }));
    }

    private void onRecordItemClick(ChatMsgInfo info) {
        switch (info.getMsgType()) {
            case ChatMsgInfo.FILE:
                // Items are addressed through the outer record's msgId, not an id of their own.
                ActivityDispatcher.gotoChatFile(this, info.getUIFileInfo(), sessionId, msgId);
                break;
            case ChatMsgInfo.VIDEO:
                ActivityDispatcher.gotoVideoPlayer(this, sessionId, msgId, info.getUiVideoInfo().getId(),
                        info.getUiVideoInfo().getName(), true, false);
                break;
            case ChatMsgInfo.IMAGE:
            case ChatMsgInfo.TEXT_IMAGE:
                ActivityDispatcher.gotoSinglePhoto(this, info.getUiImageInfo().getPath(),
                        String.valueOf(msgId), 0);
                break;
            // Any other message type, such as text, ignores the click.
            default:
                break;
        }
    }

    @Override
    public void initSecondaryIfOvermuch() {
    }
}

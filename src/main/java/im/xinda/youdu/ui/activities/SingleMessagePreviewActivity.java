package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.widget.ListView;

import im.xinda.youdu.sdk.datastructure.tables.MessageInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.ChatMsgInfo;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.adapter.ChatRecordAdapter;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * 单独查看一条消息（引用的原消息不在当前会话时）
 */
public class SingleMessagePreviewActivity extends BaseActivity {

    private String sessionId;
    private long msgId;
    private ListView listView;
    private final List<ChatMsgInfo> list = new ArrayList<>();

    @Override
    public boolean handleIntent(Intent intent) {
        sessionId = intent.getStringExtra("sessionId");
        msgId = intent.getLongExtra("msgId", 0L);
        return sessionId == null || msgId <= 0;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_single_message_preview;
    }

    @Override
    public void initSetting(Setting setting) {
        setting.title = UIModel.getTitleName(sessionId);
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
        listView = findViewById(R.id.single_message_preview_listview);
    }

    @Override
    public void loadDataAndBindListeners() {
        // (msgId-1, msgId]：本地没有时会向服务器拉取
        YDApiClient.INSTANCE.getModelManager().getMsgModel().findMessageInfos(sessionId, msgId - 1, msgId, result -> {
            MessageInfo[] msgs = result.second;
            if (msgs == null || msgs.length == 0 || msgs[0] == null) {
                return;
            }
            ChatMsgInfo info = UIModel.toChatMsgInfo(msgs[0]);
            runOnUiThread(() -> {
                list.clear();
                list.add(info);
                ChatRecordAdapter adapter = new ChatRecordAdapter(this, list);
                adapter.setOnItemClickListener((position, type, view) -> open(info));
                listView.setAdapter(adapter);
            });
        });
    }

    private void open(ChatMsgInfo info) {
        if (info.getMsgType() == ChatMsgInfo.FILE) {
            ActivityDispatcher.gotoChatFile(this, info.getUIFileInfo(), sessionId, msgId);
        } else if (info.getMsgType() == ChatMsgInfo.VIDEO) {
            ActivityDispatcher.gotoVideoPlayer(this, sessionId, msgId, info.getUiVideoInfo().getId(),
                    info.getUiVideoInfo().getName(), true, false);
        } else if (info.getMsgType() == ChatMsgInfo.IMAGE || info.getMsgType() == ChatMsgInfo.TEXT_IMAGE) {
            ActivityDispatcher.gotoSinglePhoto(this, info.getUiImageInfo().getPath(), String.valueOf(msgId), 0);
        }
    }

    @Override
    public void initSecondaryIfOvermuch() {
    }
}

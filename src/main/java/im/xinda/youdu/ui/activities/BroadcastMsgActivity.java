package im.xinda.youdu.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;

import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.AnnouncementInfo;
import im.xinda.youdu.sdk.lib.notification.NotificationHandler;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.sdk.model.YDLoginModel;
import im.xinda.youdu.sdk.utils.TimeUtils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;

/**
 * type 0：广播消息详情（可回复发送人）；type 1：群公告（有权限时可编辑）
 */
public class BroadcastMsgActivity extends BaseActivity {

    private int type;
    private String title;
    private String content;
    private String time;
    private long senderGid;
    private String receiver;
    private String sessionId;
    private boolean edit;
    private boolean creatingSession;

    private TextView titleTv, infoTv, contentTv;
    private Button button;

    @Override
    public boolean handleIntent(Intent intent) {
        type = intent.getIntExtra("type", 0);
        title = intent.getStringExtra("title");
        content = intent.getStringExtra("content");
        time = intent.getStringExtra("time");
        senderGid = intent.getLongExtra("gid", 0L);
        receiver = intent.getStringExtra("receiver");
        sessionId = intent.getStringExtra("sessionId");
        edit = intent.getBooleanExtra("edit", false);
        return type == 1 && sessionId == null;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_broadcast_msg;
    }

    @Override
    public void initSetting(Setting setting) {
        setting.title = getString(type == 1 ? R.string.group_announcement : R.string.broadcast_msg);
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
        titleTv = findViewById(R.id.broadcast_msg_title_tv);
        infoTv = findViewById(R.id.broadcast_msg_info_tv);
        contentTv = findViewById(R.id.broadcast_msg_content_tv);
        button = findViewById(R.id.broadcast_msg_button);
    }

    @Override
    public void loadDataAndBindListeners() {
        if (type == 1) {
            YDApiClient.INSTANCE.getModelManager().getCollectionModel().fetchAnnouncement(sessionId, false, info ->
                    runOnUiThread(() -> showAnnouncement(info)));
            button.setText(R.string.act_edit);
            button.setVisibility(edit ? View.VISIBLE : View.GONE);
            button.setOnClickListener(v -> ActivityDispatcher.gotoAnnouncementEdit(this, sessionId,
                    titleTv.getText().toString(), contentTv.getText().toString()));
            return;
        }
        titleTv.setText(title);
        String info = time == null ? "" : time;
        if (!StringUtils.isEmptyOrNull(receiver)) {
            info += "\n" + receiver;
        }
        infoTv.setText(info);
        contentTv.setText(content == null ? "" : UIModel.getSystemText(this, JSON.parseArray(content)));
        boolean canReply = senderGid > 0 && senderGid != YDLoginModel.getGid();
        button.setText(R.string.send_message);
        button.setVisibility(canReply ? View.VISIBLE : View.GONE);
        button.setOnClickListener(v -> {
            creatingSession = true;
            YDApiClient.INSTANCE.getModelManager().getSessionModel().createSingleSession(senderGid);
        });
    }

    private void showAnnouncement(AnnouncementInfo info) {
        if (info == null) {
            return;
        }
        titleTv.setText(info.getTitle());
        contentTv.setText(info.getContent());
        String text = info.getGid() > 0 ? UIModel.getUserName(info.getGid()) : "";
        if (info.getTime() > 0) {
            text += " " + TimeUtils.getTimeStringForSystem(info.getTime(), false);
        }
        infoTv.setText(text);
    }

    @NotificationHandler(name = "ANNOUNCEMENT_UPDATE_NOTIFICATION")
    private void onAnnouncementUpdated(String sessionId, String title, String content) {
        if (type == 1 && this.sessionId.equals(sessionId)) {
            titleTv.setText(title);
            contentTv.setText(content);
        }
    }

    @NotificationHandler(name = "CREATE_SINGLE_SESSION_SUCCESS")
    private void onCreateSingleSession(boolean success, SessionInfo sessionInfo, int errorCode) {
        if (!creatingSession) {
            return;
        }
        creatingSession = false;
        if (success && sessionInfo != null) {
            ActivityDispatcher.gotoChat(this, sessionInfo.getSessionId());
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            showHint(getString(R.string.failed_to_start_up_conversation) + ","
                    + getString(R.string.fs_error_code, String.valueOf(errorCode)), false);
        }
    }

    @Override
    public void initSecondaryIfOvermuch() {
    }
}

package im.xinda.youdu.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;

import im.xinda.youdu.sdk.datastructure.tables.ReceiptInfo;
import im.xinda.youdu.sdk.datastructure.tables.UserInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.UIPeopleInfo;
import im.xinda.youdu.sdk.lib.notification.NotificationHandler;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.adapter.SessionMemberAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 回执消息的已读/未读成员
 */
public class ReceiptStatusActivity extends BaseActivity {

    /** 从成员列表打开个人资料的请求码 */
    public static final int AT_USER = 1;

    private String sessionId;
    private long msgId;
    private TextView unreadTv, readTv;
    private RecyclerView unreadRv, readRv;
    private SessionMemberAdapter unreadAdapter, readAdapter;

    @Override
    public boolean handleIntent(Intent intent) {
        sessionId = intent.getStringExtra("sessionId");
        msgId = intent.getLongExtra("msgId", 0L);
        return sessionId == null;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_receipt_status;
    }

    @Override
    public void initSetting(Setting setting) {
        setting.title = getString(R.string.receipt_msg);
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
        unreadTv = findViewById(R.id.receipt_status_unread_tv);
        readTv = findViewById(R.id.receipt_status_read_tv);
        unreadRv = findViewById(R.id.receipt_status_unread_rv);
        readRv = findViewById(R.id.receipt_status_read_rv);
    }

    @Override
    public void loadDataAndBindListeners() {
        unreadAdapter = new SessionMemberAdapter(this, new ArrayList<>(), null);
        readAdapter = new SessionMemberAdapter(this, new ArrayList<>(), null);
        unreadRv.setLayoutManager(new LinearLayoutManager(this));
        readRv.setLayoutManager(new LinearLayoutManager(this));
        unreadRv.setAdapter(unreadAdapter);
        readRv.setAdapter(readAdapter);
        load();
    }

    @Override
    public void initSecondaryIfOvermuch() {
    }

    private void load() {
        YDApiClient.INSTANCE.getModelManager().getMsgModel().findReceiptInfo(sessionId, msgId, info -> {
            Pair<List<Long>, List<Long>> pair = UIModel.spiltToUnreadForReceipt(
                    info == null || info.getReceipt() == null ? null : JSON.parseObject(info.getReceipt()));
            List<UIPeopleInfo> unread = toPeople(pair.first);
            List<UIPeopleInfo> read = toPeople(pair.second);
            runOnUiThread(() -> {
                unreadTv.setText(getString(R.string.act_unread) + " (" + unread.size() + ")");
                readTv.setText(getString(R.string.act_read) + " (" + read.size() + ")");
                unreadAdapter.setList(unread);
                readAdapter.setList(read);
                unreadAdapter.notifyDataSetChanged();
                readAdapter.notifyDataSetChanged();
            });
        });
    }

    private List<UIPeopleInfo> toPeople(List<Long> gids) {
        List<UIPeopleInfo> list = new ArrayList<>();
        for (UserInfo user : YDApiClient.INSTANCE.getModelManager().getOrgModel().findUserInfo(gids)) {
            list.add(UIModel.toUIPeopleInfo(user));
        }
        return list;
    }

    @NotificationHandler(name = "NOTIFICATION_READ_RECEIPT")
    private void onReadReceipt(String sessionId, long msgId, int unreadSize) {
        if (this.sessionId.equals(sessionId) && this.msgId == msgId) {
            load();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 从成员资料页发起了会话
        if (requestCode == AT_USER && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }
}

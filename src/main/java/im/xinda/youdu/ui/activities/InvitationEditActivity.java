package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.sdk.model.YDLoginModel;
import im.xinda.youdu.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 编辑邀请短信并发送给选中的同事（或一个会话的成员）
 */
public class InvitationEditActivity extends BaseActivity {

    private final List<Long> gids = new ArrayList<>();
    private TextView receiverTv;
    private EditText editText;
    private Button sendButton;

    @Override
    public boolean handleIntent(Intent intent) {
        String sessionId = intent.getStringExtra("sessionId");
        ArrayList<Long> selected = (ArrayList<Long>) intent.getSerializableExtra("SELECTED_GIDS");
        if (selected != null) {
            gids.addAll(selected);
        } else if (sessionId != null) {
            SessionInfo info = YDApiClient.INSTANCE.getModelManager().getSessionModel().findSessionInfo(sessionId);
            if (info != null) {
                gids.addAll(info.getMember());
            }
        }
        gids.remove(YDLoginModel.getGid());
        return gids.isEmpty();
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_invitation_edit;
    }

    @Override
    public void initSetting(Setting setting) {
        setting.title = getString(R.string.invite_fellows);
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
        receiverTv = findViewById(R.id.invitation_edit_receiver_tv);
        editText = findViewById(R.id.invitation_edit_et);
        sendButton = findViewById(R.id.invitation_edit_send_button);
    }

    @Override
    public void loadDataAndBindListeners() {
        StringBuilder names = new StringBuilder();
        for (Long gid : gids) {
            if (names.length() > 0) {
                names.append("、");
            }
            names.append(UIModel.getUserName(gid));
        }
        receiverTv.setText(names);
        JSONObject config = YDApiClient.INSTANCE.getModelManager().getOtherModel().getInvitationConfig();
        if (config != null && !StringUtils.isEmptyOrNull(config.getString("template"))) {
            editText.setText(config.getString("template"));
        }
        sendButton.setText(R.string.send);
        sendButton.setOnClickListener(v -> {
            String content = editText.getText().toString().trim();
            if (StringUtils.isEmptyOrNull(content)) {
                return;
            }
            YDApiClient.INSTANCE.getModelManager().getOtherModel().sendInviteMsg(gids, content);
            showToast(getString(R.string.send));
            finish();
        });
    }

    @Override
    public void initSecondaryIfOvermuch() {
    }
}

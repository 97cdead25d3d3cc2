package im.xinda.youdu.ui.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.model.YDMessageModel;
import im.xinda.youdu.sdk.utils.FileInfoUtil;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.fragment.ShareFragment;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择会话转发/分享：
 * type 0 转发一条消息，1 合并转发多条，2 多条消息转发到给定的多个会话，3 分享一段文字；
 * 带 Intent.ACTION_SEND(_MULTIPLE) 时分享其他应用的文字、图片、文件
 */
public class ShareActivity extends BaseActivity {

    private static final int AT_CREATE_SESSION = 1;

    private int type;
    private String fromSessionId;
    private ArrayList<Long> msgIds;
    private ArrayList<String> toSessionIds;
    private String text;
    private boolean external;


    @Override
    public boolean handleIntent(Intent intent) {
        String action = intent.getAction();
        external = Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action);
        type = intent.getIntExtra("type", 0);
        fromSessionId = intent.getStringExtra("sessionId");
        msgIds = (ArrayList<Long>) intent.getSerializableExtra(type == 2 ? "msgIds" : "msgId");
        toSessionIds = intent.getStringArrayListExtra("sessionIds");
        text = intent.getStringExtra(external ? Intent.EXTRA_TEXT : "text");
        if (type == 2 && toSessionIds != null && msgIds != null) {
            // 目标会话已定：直接转发
            for (String to : toSessionIds) {
                repostTo(to);
            }
            setResult(Activity.RESULT_OK);
            return true;
        }
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_share;
    }

    @Override
    public void initSetting(Setting setting) {
        setting.title = getString(R.string.repost_to_workmate);
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
        findViewById(R.id.share_create_session_tv).setOnClickListener(v ->
                ActivityDispatcher.gotoCreateSessionForShare(this, AT_CREATE_SESSION));
        ((android.widget.TextView) findViewById(R.id.share_create_session_tv)).setText(R.string.start_conversation);
    }

    @Override
    public void loadDataAndBindListeners() {
        getSupportFragmentManager().beginTransaction().replace(R.id.share_recyclerview, new ShareFragment()).commit();
    }

    @Override
    public void initSecondaryIfOvermuch() {
    }

    public void confirmShare(String toSessionId, String title) {
        showConfirmDialog(getString(R.string.repost_to_workmate) + ": " + title, buttonName -> {
            if (getString(R.string.determine).equals(buttonName)) {
                share(toSessionId);
            }
        }, getString(R.string.determine), getString(R.string.cancel));
    }

    private void share(String toSessionId) {
        YDMessageModel msgModel = YDApiClient.INSTANCE.getModelManager().getMsgModel();
        if (external) {
            shareExternal(toSessionId);
            ActivityDispatcher.gotoChat(this, toSessionId);
        } else if (type == 3) {
            if (!StringUtils.isEmptyOrNull(text)) {
                msgModel.sendText(toSessionId, text);
            }
        } else {
            repostTo(toSessionId);
        }
        showToast(getString(R.string.repost_success));
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void repostTo(String toSessionId) {
        if (msgIds == null || msgIds.isEmpty()) {
            return;
        }
        YDMessageModel msgModel = YDApiClient.INSTANCE.getModelManager().getMsgModel();
        if (msgIds.size() == 1) {
            msgModel.repost(fromSessionId, msgIds.get(0), toSessionId);
        } else {
            msgModel.repost(fromSessionId, msgIds, toSessionId);
        }
    }

    /** 其他应用分享进来的文字、图片、视频、文件 */
    private void shareExternal(String toSessionId) {
        YDMessageModel msgModel = YDApiClient.INSTANCE.getModelManager().getMsgModel();
        if (!StringUtils.isEmptyOrNull(text)) {
            msgModel.sendText(toSessionId, text);
        }
        List<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction())) {
            ArrayList<Uri> list = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (list != null) {
                uris.addAll(list);
            }
        } else if (getIntent().getParcelableExtra(Intent.EXTRA_STREAM) != null) {
            uris.add(getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
        }
        for (Uri uri : uris) {
            String path = FileInfoUtil.getPath(this, uri);
            if (path == null || (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) && isPrivatePath(path))) {
                continue;
            }
            String mime = getContentResolver().getType(uri);
            if (mime == null) {
                // a file:// link has no type at the resolver: the file name's, else the intent's
                mime = FileUtils.getFileMime(path);
                if ("*/*".equals(mime) && getIntent().getType() != null) {
                    mime = getIntent().getType();
                }
            }
            if (mime != null && mime.startsWith("image/")) {
                msgModel.sendImage(toSessionId, path, false);
            } else if (mime != null && mime.startsWith("video/")) {
                msgModel.sendVideo(toSessionId, path);
            } else {
                msgModel.sendFile(toSessionId, path);
            }
        }
    }

    private boolean isPrivatePath(String path) {
        try {
            String canonical = new File(path).getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AT_CREATE_SESSION && resultCode == Activity.RESULT_OK && data != null) {
            String sessionId = data.getStringExtra("sessionId");
            if (sessionId != null) {
                share(sessionId);
            }
        }
    }
}

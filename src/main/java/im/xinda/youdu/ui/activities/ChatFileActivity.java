/*
 * Shows one file message's name and size and drives a single button that either downloads the file
 * or opens a local copy. A background task first looks for an existing local copy, and
 * setLocalPath then switches the button to open or download. download() shows progress, and the
 * DOWNLOAD_ATTACHMENT_PROGRESS and ON_FILE_DOWNLOADED notifications, filtered by file id, update
 * the bar and finally call setLocalPath again. localPath is the shared state: null means no usable
 * local copy, so a click before the lookup finishes starts a download.
 */
package im.xinda.youdu.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tencent.smtt.sdk.QbSdk;

import im.xinda.youdu.sdk.datastructure.tables.Attachment;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.UIFileInfo;
import im.xinda.youdu.sdk.lib.notification.NotificationHandler;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.segment.MsgSegmentBase;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;

import java.util.HashMap;

/**
 * 文件消息：显示文件名和大小，下载（带进度）后用 X5 文件浏览或其他应用打开；
 * 以 startActivityForResult 打开时确认后返回 fileId、fileName
 */
public class ChatFileActivity extends BaseActivity {

    /** X5 内核状态：0 未初始化，1 内核已初始化，2 可用 X5 打开文件 */
    public static int QB_STATUS = 0;

    /**
     * Required extra; without it handleIntent reports true.
     */
    private UIFileInfo fileInfo;
    private String sessionId;
    private long msgId;
    private String localPath;

    private TextView sizeTv;
    private ProgressBar progressBar;
    private Button button;

    @Override
    public boolean handleIntent(Intent intent) {
        fileInfo = intent.getParcelableExtra("file");
        sessionId = intent.getStringExtra("sessionId");
        // Defaults to 0 when absent; it is only passed on to the download dispatcher.
        msgId = intent.getLongExtra("msgId", 0L);
        return fileInfo == null;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_chat_file;
    }

    @Override
    public void initSetting(Setting setting) {
        setting.title = getString(R.string.file);
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
        sizeTv = findViewById(R.id.chat_file_size_tv);
        progressBar = findViewById(R.id.chat_file_progressbar);
        button = findViewById(R.id.chat_file_button);
    }

    @Override
    public void loadDataAndBindListeners() {
        ((TextView) findViewById(R.id.chat_file_name_tv)).setText(fileInfo.getName());
        sizeTv.setText(Utils.toMbOrKb(fileInfo.getSize()));
        button.setOnClickListener(v -> {
            if (localPath != null) {
                open();
            } else {
                download();
            }
        });
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() {
                // Runs off the UI thread because the attachment lookup may hit storage;
                // contentType() decides which kind of file record is searched.
                Attachment attachment = YDApiClient.INSTANCE.getModelManager().getAttachmentModel()
                        .getFilePath(fileInfo.getId(), fileInfo.getName(), fileInfo.isQiniuFile(), contentType(), false);
                String path = attachment == null ? null : attachment.getFilePath();
                // A path that fails pathIsOK counts as no local copy, and the view update is
                // posted to the UI thread since this runs on the executor.
                runOnUiThread(() -> setLocalPath(FileUtils.pathIsOK(path) ? path : null));
            }
        });
    }

    /**
     * Maps svrType to a content type: 1 gives SESSION_SPACE_FILE, 2 gives NET_DISK_FILE, and any
     * other value, such as 0, gives plain FILE.
     */
    private MsgSegmentBase.ContentType contentType() {
        if (fileInfo.getSvrType() == 1) {
            return MsgSegmentBase.ContentType.SESSION_SPACE_FILE;
        } else if (fileInfo.getSvrType() == 2) {
            return MsgSegmentBase.ContentType.NET_DISK_FILE;
        }
        return MsgSegmentBase.ContentType.FILE;
    }

    /**
     * The only place that ends the loading state: it hides the bar, re-enables the button and sets
     * its label, "open" for a non-null path and otherwise "download".
     */
    private void setLocalPath(String path) {
        localPath = path;
        progressBar.setVisibility(View.GONE);
        button.setEnabled(true);
        button.setText(path != null ? R.string.act_open : R.string.act_download);
    }

    private void download() {
        // Disabled until ON_FILE_DOWNLOADED for this file arrives, so repeated clicks cannot start
        // parallel downloads.
        button.setEnabled(false);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        // Only starts the transfer; progress and the result come back through the notification
        // handlers below.
        ActivityDispatcher.openFile(fileInfo.getId(), fileInfo.getName(), fileInfo.isQiniuFile(), sessionId, msgId,
                fileInfo.getSvrType());
    }

    private void open() {
        // Non-null only when started with startActivityForResult; the result is set without
        // finishing, so it is delivered when the user leaves the screen.
        if (getCallingActivity() != null) {
            // 网页等请求打开文件：交回文件信息
            Intent data = new Intent();
            data.putExtra("fileId", fileInfo.getId());
            data.putExtra("fileName", fileInfo.getName());
            setResult(Activity.RESULT_OK, data);
        }
        // Tries the X5 file reader when QB_STATUS is 2 or the TBS core reports it is initialised.
        if (QB_STATUS == 2 || QbSdk.isTbsCoreInited()) {
            HashMap<String, String> extra = new HashMap<>();
            extra.put("local", "true");
            int result = QbSdk.openFileReader(this, localPath, extra, null);
            // A negative result from openFileReader falls through to the system open path below.
            if (result >= 0) {
                return;
            }
        }
        ActivityDispatcher.openFile(this, localPath);
    }

    @NotificationHandler(name = "DOWNLOAD_ATTACHMENT_PROGRESS")
    private void onProgress(String fileId, Integer progress) {
        // Progress notifications arrive for every attachment, so only the one matching this file's
        // id moves the bar.
        if (fileInfo.getId().equals(fileId)) {
            progressBar.setProgress(progress);
        }
    }

    @NotificationHandler(name = "ON_FILE_DOWNLOADED")
    private void onDownloaded(String fileId, Attachment attachment) {
        if (!fileInfo.getId().equals(fileId)) {
            return;
        }
        String path = attachment == null ? null : attachment.getFilePath();
        setLocalPath(FileUtils.pathIsOK(path) ? path : null);
        // A missing or invalid path leaves the button on "download" with a failure hint, so the
        // user can retry.
        if (localPath == null) {
            showHint(getString(R.string.failed_to_download), false);
        }
    }

    @Override
    public void initSecondaryIfOvermuch() {
    }
}

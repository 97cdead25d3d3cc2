/*
 * Downloads chat attachments, app logos, banners, voice clips and videos one at a time on a single
 * background thread that this class itself is. Each public static method wraps its work in an
 * OperationTask and queues it with a string key through addTask, which also starts the thread on
 * first use. The run loop takes tasks from the queue in order and runs them. Most tasks first ask
 * AttachmentModel for a local copy, download only when none is usable, post a NotificationCenter
 * event with the result, and remove their key so isAlreadyInLine stops reporting them.
 */
package im.xinda.youdu.sdk.loader;

import android.util.Pair;

import im.xinda.youdu.sdk.datastructure.tables.Attachment;
import im.xinda.youdu.sdk.item.AppInfo;
import im.xinda.youdu.sdk.item.UIFileInfo;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.model.AppModel;
import im.xinda.youdu.sdk.model.AttachmentModel;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.sdk.segment.MsgSegmentBase.ContentType;
import im.xinda.youdu.sdk.utils.File;
import im.xinda.youdu.sdk.utils.OperationManager.OperationTask;
import im.xinda.youdu.sdk.utils.OperationManager.YDCallable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class AttachmentDownloader extends Thread {

    public static final String ON_BANNER_DOWNLOADED = "ON_BANNER_DOWNLOADED";

    public static final String ON_APP_ICON_DOWNLOADED = "ON_APP_ICON_DOWNLOADED";

    public static final String ON_VIDEO_PREVIEW_DOWNLOADED = "ON_VIDEO_PREVIEW_DOWNLOADED";

    public static final String ON_VIDEO_DOWNLOADED = "ON_VIDEO_DOWNLOADED";

    public static final String ON_FILE_DOWNLOADED = "ON_FILE_DOWNLOADED";

    public static final String ON_IMAGE_DOWNLOADED = "ON_IMAGE_DOWNLOADED";

    /**
     * Unbounded FIFO of pending work, filled by addTask from any thread and drained only by run.
     */
    private final BlockingQueue<OperationTask> queue;

    /**
     * Keys of queued or running tasks. It is a synchronized set because the worker thread removes
     * keys while callers add and query them. Keys from different methods share one namespace, so
     * file, voice and video downloads of the same fileId use the same key.
     */
    private final Set<String> taskKey;

    private AttachmentDownloader() {
        queue = new LinkedBlockingQueue<>();
        taskKey = Collections.synchronizedSet(new HashSet<String>());
        setName("AttachmentDownloader");
    }

    /**
     * Created eagerly, but the thread is not started until the first addTask.
     */
    private final static AttachmentDownloader instance = new AttachmentDownloader();

    public static AttachmentDownloader getInstance() {
        return instance;
    }

    /**
     * The message lookup runs on the global executor rather than the caller's thread, and the
     * download itself is then queued here. A server type of 1 maps to SESSION_SPACE_FILE, 2 to
     * NET_DISK_FILE and any other value to FILE.
     */
    public static void downloadFile(final File file) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                UIFileInfo fileInfo = UIModel.toChatMsgInfo(
                        AppModel.getModelMgr().getMsgModel().findMessageInfo(file.getSessionId(), file.getMsgId())).getUIFileInfo();
                ContentType type = ContentType.FILE;
                if (fileInfo.getSvrType() == 1) {
                    type = ContentType.SESSION_SPACE_FILE;
                } else if (fileInfo.getSvrType() == 2) {
                    type = ContentType.NET_DISK_FILE;
                }
                downloadFile(fileInfo.getId(), file.getName(), fileInfo.isQiniuFile(), type,
                        file.getSessionId(), file.getMsgId());
            }
        });
    }

    /**
     * Blocks the caller until the worker thread has run the queued task, then returns the image
     * path and the size type actually found.
     */
    public static Pair<String, Integer> synDownloadImage(final String fileId, final int sizeType) {
        return _downloadImage(fileId, sizeType, true);
    }

    public static void downloadImage(final String fileId, final int sizeType) {
        _downloadImage(fileId, sizeType, false);
    }

    /**
     * The key is the fileId with the size type appended, so "abc" at size 2 becomes "abc2" and
     * each size is tracked separately. With dosyn set, the result comes from task.get(); otherwise
     * null is returned at once.
     */
    private static Pair<String, Integer> _downloadImage(final String fileId, final int sizeType, boolean dosyn) {
        final String key = fileId + sizeType;
        OperationTask<Pair<String, Integer>> task = new OperationTask<Pair<String, Integer>>(new YDCallable<Pair<String, Integer>>() {
            @Override
            public Pair<String, Integer> call() throws Exception {
                // Only size types 0, 1 and 2 are accepted; any other value makes the task throw
                // instead of looking anything up.
                if (sizeType < 0 || sizeType > 2) {
                    throw new IllegalStateException("unknown size type:" + sizeType);
                }
                Pair<String, Integer> path;
                AttachmentModel attachmentModel = AppModel.getModelMgr().getAttachmentModel();
                path = attachmentModel.getImagePath(fileId, sizeType, false);
                // A download happens when there is no local path or the cached copy is of a lower
                // size type than requested. For example, a cached type 0 image with type 2
                // requested is fetched again.
                if (path.first == null || path.second < sizeType) {
                    path = attachmentModel.getImagePath(fileId, sizeType, true);
                    NotificationCenter.post(AttachmentDownloader.ON_IMAGE_DOWNLOADED, fileId, sizeType, path.first);
                }
                AttachmentDownloader.getInstance().removeKey(key);
                return path;
            }
        });
        getInstance().addTask(key, task);
        return dosyn ? task.get() : null;

    }

    /**
     * The key is the appId itself. No download happens when the app is unknown or has no logo id,
     * but the key is still removed.
     */
    public static void downloadAppIcon(final String appId) {
        OperationTask<Void> task = new OperationTask<Void>(new YDCallable<Void>() {
            @Override
            public Void call() throws Exception {
                AppInfo info = AppModel.getModelMgr().getCollectionModel().findAppInfo(appId, false);
                if (info != null && !StringUtils.isEmptyOrNull(info.getLogoId())) {
                    AttachmentModel attachmentModel = AppModel.getModelMgr().getAttachmentModel();
                    if (!FileUtils.pathIsOK(attachmentModel.getAppLogo(info.getLogoId(), false))) {
                        String path = attachmentModel.getAppLogo(info.getLogoId(), true);
                        NotificationCenter.post(AttachmentDownloader.ON_APP_ICON_DOWNLOADED, info.getLogoId(), path);
                    }
                }
                AttachmentDownloader.getInstance().removeKey(appId);
                return null;
            }
        });
        getInstance().addTask(appId, task);
    }

    /**
     * The "logo-" prefix keeps banner keys apart from other keys that use the same fileId. The
     * result is announced as ON_BANNER_DOWNLOADED, even though the lookup goes through getAppLogo.
     */
    public static void downloadLogoImage(final String fileId) {
        final String key = "logo-" + fileId;
        OperationTask<Void> task = new OperationTask<Void>(new YDCallable<Void>() {
            @Override
            public Void call() throws Exception {
                AttachmentModel attachmentModel = AppModel.getModelMgr().getAttachmentModel();
                if (!FileUtils.pathIsOK(attachmentModel.getAppLogo(fileId, false))) {
                    String path = attachmentModel.getAppLogo(fileId, true);
                    NotificationCenter.post(AttachmentDownloader.ON_BANNER_DOWNLOADED, fileId, path);
                }
                AttachmentDownloader.getInstance().removeKey(key);
                return null;
            }
        });
        getInstance().addTask(key, task);

    }

    /**
     * No local check or notification happens here; getAudioPathAndDownload handles both.
     */
    public static void downloadVoice(final String fileId) {
        OperationTask task = new OperationTask<Void>(new YDCallable<Void>() {
            @Override
            public Void call() throws Exception {
                AppModel.getModelMgr().getAttachmentModel().getAudioPathAndDownload(fileId);
                AttachmentDownloader.getInstance().removeKey(fileId);
                return null;
            }
        });
        getInstance().addTask(fileId, task);
    }

    /**
     * The first getFilePath call, with false, only checks for a local copy. The second call, with
     * true, fetches the file and returns the resulting Attachment.
     */
    public static void downloadFile(final String fileId, final String fileName, final boolean isQiniuFile, final ContentType contentType, final String sessionId, final long msgId) {
        OperationTask task = new OperationTask<Void>(new YDCallable<Void>() {
            @Override
            public Void call() throws Exception {
                AttachmentModel attachmentModel = AppModel.getModelMgr().getAttachmentModel();
                if (!FileUtils.pathIsOK(attachmentModel.getFilePath(fileId, fileName, isQiniuFile, contentType, false).getFilePath())) {
                    Attachment attachment = attachmentModel.getFilePath(fileId, fileName, isQiniuFile, contentType, true);
                    //是否需要发送recv_done
                    if (!StringUtils.isEmptyOrNull(sessionId)) {
                        long sender = AppModel.getModelMgr().getMsgModel().findMessageInfo(sessionId, msgId).getSender();
                        if (sender != AppModel.getModelMgr().getAccountInfo().getGid()) {
                            if (attachment.getFileState() == Attachment.AttachmentState.READY.getValue()) {
                                AppModel.getModelMgr().getMsgModel().sendFileRecvDoneMsg(sessionId, attachment);
                            }
                        }
                    }
                    NotificationCenter.post(AttachmentDownloader.ON_FILE_DOWNLOADED, fileId, attachment);
                }
                AttachmentDownloader.getInstance().removeKey(fileId);
                return null;
            }
        });
        getInstance().addTask(fileId, task);
    }

    public static void downloadVideoPreview(final String videoFileId) {
        downloadVideoPreview(videoFileId, true);
    }

    /**
     * With must set, a download is always attempted when no local preview exists. Without it, the
     * "FILE_NOT_IN_SERVER" marker returned by the local lookup suppresses the download. The key is
     * the fileId with "preview" appended.
     */
    public static void downloadVideoPreview(final String videoFileId, final boolean must) {
        final String key = videoFileId + "preview";
        OperationTask task = new OperationTask<Void>(new YDCallable<Void>() {
            @Override
            public Void call() throws Exception {
                AttachmentModel attachmentModel = AppModel.getModelMgr().getAttachmentModel();
                String videoPreviewPath = attachmentModel.getVideoPreviewPath(videoFileId, false);
                if (!FileUtils.pathIsOK(videoPreviewPath) && (must || !"FILE_NOT_IN_SERVER".equals(videoPreviewPath))) {
                    String path = attachmentModel.getVideoPreviewPath(videoFileId, true);
                    NotificationCenter.post(AttachmentDownloader.ON_VIDEO_PREVIEW_DOWNLOADED, videoFileId, path);
                }
                AttachmentDownloader.getInstance().removeKey(key);
                return null;
            }
        });
        getInstance().addTask(key, task);
    }

    /**
     * Unlike the other methods, this one never checks for a local copy first, and it posts
     * ON_VIDEO_DOWNLOADED every time the task runs. Here the key is removed before the event is
     * posted.
     */
    public static void downloadVideo(final String fileId, final String fileName) {
        OperationTask task = new OperationTask<Void>(new YDCallable<Void>() {
            @Override
            public Void call() throws Exception {
                Attachment path = AppModel.getModelMgr().getAttachmentModel().getVideoPathAndDownload(fileId, fileName);
                AttachmentDownloader.getInstance().removeKey(fileId);
                NotificationCenter.post(AttachmentDownloader.ON_VIDEO_DOWNLOADED, fileId, path);
                return null;
            }
        });
        getInstance().addTask(fileId, task);
    }

    /**
     * Being synchronized means only one caller can see the NEW state and call start. This matters
     * because starting a Thread twice throws IllegalThreadStateException. The task is queued
     * before its key is recorded.
     */
    private synchronized void addTask(String key, OperationTask task) {
        queue.offer(task);
        taskKey.add(key);
        if (getState() == Thread.State.NEW) {
            this.start();
        }
    }

    public void removeKey(String key) {
        taskKey.remove(key);
    }

    public boolean isAlreadyInLine(String key) {
        return taskKey.contains(key);
    }

    @Override
    public void run() {
        // The loop never exits. An exception from a task, including interruption, is logged and
        // the next task is taken, so one failing task does not stop later downloads.
        while (true) {
            try {
                OperationTask task = queue.take();
                if (task != null) {
                    task.run();
                }
            } catch (InterruptedException e) {
                Logger.error(e);
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }
}

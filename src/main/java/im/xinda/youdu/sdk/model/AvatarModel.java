/*
 * Uploads user and channel avatars and resolves, fetches and refreshes the local image files
 * behind them. Both uploads run on the global executor: the bitmap is saved as a temporary JPEG,
 * sent over HTTP, encrypted into the avatar directory under the returned file id, and then
 * recorded as an attachment row plus an avatar row on the other-DB update executor. Lookups go
 * through getHeadPath, which reads the avatar table, asks pullAvatar for a file id when no row
 * exists, and downloads the image synchronously when the local file is missing or too small.
 * checkHeadAndDownload does the same refresh on the head-check executor and reports finished
 * downloads through the EventImpl callback and NotificationCenter.
 */
package im.xinda.youdu.sdk.model;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.LongSparseArray;

import im.xinda.youdu.jgapi.CipherHttp;
import im.xinda.youdu.sdk.datastructure.tables.Attachment;
import im.xinda.youdu.sdk.datastructure.tables.AvatarInfo;
import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;
import im.xinda.youdu.sdk.impl.EventImpl;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.AppInfo;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.presenter.ImagePresenter;
import im.xinda.youdu.sdk.segment.ImageSegment;
import im.xinda.youdu.sdk.segment.MsgSegmentBase;
import im.xinda.youdu.sdk.utils.DefaultHeadHelper;
import im.xinda.youdu.sdk.utils.OperationManager.OperationTask;
import im.xinda.youdu.sdk.utils.OperationManager.YDCallable;
import im.xinda.youdu.sdk.utils.TaskCallback;

import java.util.ArrayList;

public class AvatarModel extends YDAvatarModel {

    /**
     * Single source for the data manager and the session, collection and attachment models; set
     * once in the constructor and never reassigned.
     */
    private final ModelManager modelMgr;

    protected AvatarModel(ModelManager mgr) {
        this.modelMgr = mgr;
    }


    @Override
    public void isAvatarServiceAvailable(final TaskCallback<Boolean> callback) {
        // The availability check runs on the global executor, so the caller is never blocked by
        // the HTTP query.
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                final boolean avatarSwitch = modelMgr.getDataManager().getAvatarHttpManager().isAvatarServiceAvailable();
                // With no callback, the result is broadcast as "ISAVATARSERVICEAVAILABLE" instead;
                // with one, it is delivered on the main executor.
                if (callback == null) {
                    NotificationCenter.post("ISAVATARSERVICEAVAILABLE", Boolean.valueOf(avatarSwitch));
                } else {
                    TaskManager.getMainExecutor().post(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onFinished(avatarSwitch);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void uploadChannelAvatar(final String channelInfoId, final Bitmap bitmap) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                // The temporary name is the current time in milliseconds plus ".jpg", written into
                // the Tmp directory.
                String fileName = System.currentTimeMillis() + ".jpg";
                boolean saved = ImagePresenter.saveImage(bitmap, modelMgr.getDataManager().getFileDirectory(FileUtils.PathType.Tmp), fileName);
                // When the bitmap cannot be saved, the task ends without posting any result
                // notification.
                if (saved) {
                    final String filePath = FileUtils.combineFilePath(modelMgr.getDataManager().getFileDirectory(FileUtils.PathType.Tmp), fileName);
                    final String fileId = modelMgr.getDataManager().getAvatarHttpManager().uploadChannelAvatar(filePath, channelInfoId);


                    // A null or empty file id is treated as a failed upload: the plaintext temp
                    // file is removed and a false result is posted.
                    if (StringUtils.isEmptyOrNull(fileId)) {
                        FileUtils.deleteFile(filePath);
                        NotificationCenter.post("NOTIFICATION_UPLOAD_CHANNEL_AVATAR_RESULT", Boolean.valueOf(false));
                        return;
                    }

                    // The stored avatar is named by the server file id, so later lookups by file
                    // id find it without a mapping table.
                    final String newPath = modelMgr.getDataManager().getFileDirectory(FileUtils.PathType.Avatar)
                            + "/" + fileId;
                    // Encrypts with the data manager key into the avatar directory, then deletes
                    // the plaintext temp copy.
                    CipherHttp.EncryptFile(filePath, modelMgr.getDataManager().getKey(), newPath);
                    FileUtils.deleteFile(filePath);

                    // Wrapped in an OperationTask so that task.get() below can wait for both rows
                    // to be written before success is announced.
                    OperationTask task = new OperationTask(new YDCallable() {
                        @Override
                        public Object call() throws Exception {
                            // fileId is non-empty here because the empty case returned above.
                            if (fileId != null) {
                                modelMgr.getDataManager().getAvatarSQLiteManager().saveOrUpdateForDownload(channelInfoId, fileId);
                            }

                            Attachment attachment = new Attachment();
                            attachment.setFileId(fileId);
                            attachment.setAttachmenType(MsgSegmentBase.ContentType.HEAD.getValue());
                            attachment.setFilePath(newPath);
                            attachment.setName(fileId);
                            attachment.setFileState(Attachment.AttachmentState.READY.getValue());
                            // Size type 1 passes getHeadPath's size test for both original and
                            // non-original requests, so the uploaded file is not downloaded again.
                            attachment.setSizeType(1);
                            modelMgr.getDataManager().getAttachmentSQLiteManager().saveOrUpdateAttachment(attachment);

                            return null;
                        }
                    });

                    modelMgr.getDataManager().getOtherDBUpdateExecutor().post(task);
                    // Blocks this global-executor task until the database task completes; an
                    // exception thrown there surfaces here before the true result is posted.
                    task.get();

                    NotificationCenter.post("NOTIFICATION_UPLOAD_CHANNEL_AVATAR_RESULT", Boolean.valueOf(true));

                }
            }
        });
    }

    @Override
    public void uploadAvatar(final Bitmap bitmap) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                String fileName = System.currentTimeMillis() + ".jpg";
                boolean saved = ImagePresenter.saveImage(bitmap, modelMgr.getDataManager().getFileDirectory(FileUtils.PathType.Tmp), fileName);
                if (saved) {
                    final String filePath = FileUtils.combineFilePath(modelMgr.getDataManager().getFileDirectory(FileUtils.PathType.Tmp), fileName);
                    final String fileId = modelMgr.getDataManager().getAvatarHttpManager().uploadAvatar(filePath);
                    if (StringUtils.isEmptyOrNull(fileId)) {
                        FileUtils.deleteFile(filePath);
                        NotificationCenter.post("NOTIFICATION_UPLOADAVATAR_RESULT", Boolean.valueOf(false));
                        return;
                    }

                    final String newPath = modelMgr.getDataManager().getFileDirectory(FileUtils.PathType.Avatar) + "/" + fileId;
                    CipherHttp.EncryptFile(filePath, modelMgr.getDataManager().getKey(), newPath);
                    FileUtils.deleteFile(filePath);

                    // Unlike the channel upload, this database task is posted without waiting, so
                    // the true result below can be posted before the rows are written.
                    modelMgr.getDataManager().getOtherDBUpdateExecutor().post(new Task() {
                        @Override
                        public void run() throws Exception {
                            Attachment attachment = new Attachment();
                            attachment.setFileId(fileId);
                            attachment.setAttachmenType(MsgSegmentBase.ContentType.HEAD.getValue());
                            attachment.setFilePath(newPath);
                            attachment.setName(fileId);
                            attachment.setFileState(Attachment.AttachmentState.READY.getValue());
                            attachment.setSizeType(1);
                            modelMgr.getDataManager().getAttachmentSQLiteManager().saveOrUpdateAttachment(attachment);
                            // The account's own gid is the avatar key for a personal avatar.
                            modelMgr.getDataManager().getAvatarSQLiteManager().saveOrUpdateForUpload(modelMgr.getYdAccountInfo().getGid(), fileId);
                            EventImpl eventImpl = YDApiClient.INSTANCE.getEventImpl();
                            if(eventImpl != null) {
                                // Listeners receive the gid as a decimal string, the same key form
                                // checkHeadAndDownload passes for users.
                                eventImpl.onNewAvatarDownloaded(modelMgr.getYdAccountInfo().getGid()+"");
                            }

                            NotificationCenter.post("NEW_USER_AVATAR_DOWNLAODED",
                                    modelMgr.getYdAccountInfo().getGid()+"");
                        }
                    });
                    if (!StringUtils.isEmptyOrNull(fileId)) {
                        NotificationCenter.post("NOTIFICATION_UPLOADAVATAR_RESULT", Boolean.valueOf(true));
                    } else {
                        NotificationCenter.post("NOTIFICATION_UPLOADAVATAR_RESULT", Boolean.valueOf(false));
                    }
                }

            }
        });
    }

    @Override
    public Bitmap getHead(String sessionId, boolean original) {
        String headPath = null;
        // A session that cannot be found leaves headPath null, which falls through to the default
        // head.
        SessionInfo sessionInfo = this.modelMgr.getSessionModel().findSessionInfo(sessionId);
        if (sessionInfo != null) {
            // App sessions show the app logo looked up by the app id in the session id; other
            // sessions use the peer's avatar.
            if (sessionInfo.isAppSession()) {
                AppInfo appInfo = this.modelMgr.getCollectionModel().findAppInfo(SessionInfo.getAppId(sessionId), true);
                if (appInfo != null && !StringUtils.isEmptyOrNull(appInfo.getLogoId())) {
                    headPath = this.modelMgr.getAttachmentModel().getAppLogo(appInfo.getLogoId(), true);
                }
            } else {
                //gid==0则使用sessionId
                long gid = SessionInfo.getOtherGid(sessionId);
                String tempId = gid != 0 ? gid + "" : sessionId;
                headPath = this.getHeadPath(tempId, original, true);
            }
        }
        // A null path or an image that cannot be decoded both end in the default head generated
        // for the session id.
        Bitmap bitmap = ImagePresenter.getHeadBitmap(headPath, true);
        if (bitmap != null) {
            return bitmap;
        }
        return ((BitmapDrawable) DefaultHeadHelper.getHead(sessionId)).getBitmap();
    }

    @Override
    public String getHeadPath(final String gidOrSessionId, final boolean original, boolean download) {
        // The avatar table is keyed by a gid string or a session id.
        AvatarInfo avatarInfo = modelMgr.getDataManager().getAvatarSQLiteManager().requestFileId(gidOrSessionId);
        if (avatarInfo != null && avatarInfo.getFileId() != null) {
            String fileId = avatarInfo.getFileId();
            // An empty current file id falls back to the newest known id stored by pullAvatar.
            if ("".equals(fileId)) {
                fileId = avatarInfo.getTheNewFileId();
            } else if (avatarInfo.getUpdateTime() + 5 * 3600 * 1000 < System.currentTimeMillis()) {
                checkHeadAndDownload(gidOrSessionId, false, false);
            }
            if (!StringUtils.isEmptyOrNull(fileId)) {
                Attachment attachment = this.modelMgr.getAttachmentModel().requestFile(fileId);
                String filePath = attachment.getFilePath();
                // Download happens only if allowed and the file is missing or too small: the
                // threshold is 1 for original and 0 otherwise, so original with size type 0
                // downloads, while non-original never downloads for size alone.
                if (download && (!FileUtils.pathIsOK(filePath) || attachment.getSizeType() < (original ? 1 : 0))) {
                    ImageSegment segment = new ImageSegment();
                    segment.setId(fileId);
                    segment.setName(fileId);
                    // The download is synchronous on the calling thread.
                    Attachment downloadAttachment = modelMgr.getDataManager().getAttachmentHttpManager().downloadHead(segment, original);
                    if (downloadAttachment != null && downloadAttachment.getFileState() != Attachment.AttachmentState.FAILED.getValue()) {
                        if (downloadAttachment.getFileState() == Attachment.AttachmentState.READY.getValue()) {
                            // Only a READY download moves the stored current id; any other
                            // non-failed state still returns the downloaded path.
                            modelMgr.getDataManager().getAvatarSQLiteManager().saveOrUpdateForDownload(gidOrSessionId, fileId);
                        }
                        filePath = downloadAttachment.getFilePath();
                    } else {
                        // On failure the previously known local path is returned unchanged.
                        Logger.error("file down avatar fail");
                    }
                }

                // With download false this may be a path to a file that does not exist locally.
                return filePath;
            }
        } else if (download) {
            // Reached only when there is no usable row and downloading is allowed; with download
            // false and no row, the method returns null without any network call.
            String fileId = pullAvatar(gidOrSessionId);
            if (!StringUtils.isEmptyOrNull(fileId)) {
                Attachment attachment = this.modelMgr.getAttachmentModel().requestFile(fileId);
                String filePath = attachment.getFilePath();
                // Same size and existence test as above; download is already true on this branch.
                if (!FileUtils.pathIsOK(filePath) || attachment.getSizeType() < (original ? 1 : 0)) {
                    ImageSegment segment = new ImageSegment();
                    segment.setId(fileId);
                    segment.setName(fileId);
                    Attachment downloadAttachment = modelMgr.getDataManager().getAttachmentHttpManager().downloadHead(segment, original);
                    if (downloadAttachment != null && downloadAttachment.getFileState() != Attachment.AttachmentState.FAILED.getValue()) {
                        if (downloadAttachment.getFileState() == Attachment.AttachmentState.READY.getValue()) {
                            modelMgr.getDataManager().getAvatarSQLiteManager().saveOrUpdateForDownload(gidOrSessionId, fileId);
                        }
                        filePath = downloadAttachment.getFilePath();
                    } else {
                        Logger.error("file down avatar fail");
                    }
                }

                return filePath;
            }
        }
        // Null when no file id is known locally or from the server.
        return null;
    }

    private String pullAvatar(String gidOrSessionId) {
        String fileId = null;
        // Keys that are not session ids are gids; the batch API is called with a one-element list
        // and the answer is read back by that gid.
        if (!AvatarInfo.isSession(gidOrSessionId)) {
            ArrayList<Long> array = new ArrayList<Long>(1);
            array.add(Long.valueOf(AvatarInfo.avatarKeyToGid(gidOrSessionId)));
            LongSparseArray<String> list = this.modelMgr.getDataManager().getAvatarHttpManager().fetchAvatarFileIdList(array);
            if (list != null) {
                fileId = list.get(array.get(0));
            }
        } else if (SessionInfo.isBroadcast(gidOrSessionId) || SessionInfo.isSystem(gidOrSessionId)
                || SessionInfo.isAssistant(gidOrSessionId) || SessionInfo.isSms(gidOrSessionId)) {
            return fileId;
        } else {
            fileId = this.modelMgr.getDataManager().getAvatarHttpManager().fetchAvatarFileId(gidOrSessionId);
        }

        //获取到新的ID后更新数据库
        if (fileId != null) {
            // Any non-null id, including an empty string, is stored as the row's new file id
            // without changing the current one.
            this.modelMgr.getDataManager().getAvatarSQLiteManager().saveOrUpdateForNewFileId(gidOrSessionId, fileId);
        }
        return fileId;
    }

    @Override
    public void checkHeadAndDownload(final String gidOrSessionId, final boolean original, final boolean force) {
        // Work runs on the head-check executor, so callers such as getHeadPath return at once.
        modelMgr.getDataManager().getHeadCheckExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                AvatarInfo avatarInfo = modelMgr.getDataManager().getAvatarSQLiteManager().requestFileId(gidOrSessionId);
                String thenewFileId = null;
                // Without force, a row refreshed within five hours reuses its stored new id;
                // force, a missing row or an older row query the server.
                if(!force && avatarInfo != null && avatarInfo.getUpdateTime() + 5 * 3600 * 1000 >= System.currentTimeMillis()) {
                    thenewFileId = avatarInfo.getTheNewFileId();
                } else  {
                    thenewFileId = pullAvatar(gidOrSessionId);
                }

                if(StringUtils.isEmptyOrNull(thenewFileId)) {
                    Logger.info(String.format("head for %s ，fileId is empty", gidOrSessionId));
                    return ;
                }

                Attachment attachment = modelMgr.getAttachmentModel().requestFile(thenewFileId);
                String filePath = attachment.getFilePath();
                // An id recorded as missing on the server is skipped unless force is set.
                if(!force && attachment.getFileState() == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue()) {
                    //不存在在服务器
                    return ;
                }
                // Downloads when there is no row, the new id differs from the current one, the
                // local file is missing, or an original is requested but the size type is not 1.
                if ((avatarInfo == null || !thenewFileId.equals(avatarInfo.getFileId())
                        || !FileUtils.pathIsOK(filePath) || (original && attachment.getSizeType() != 1))) {
                    ImageSegment segment = new ImageSegment();
                    segment.setId(thenewFileId);
                    segment.setName(thenewFileId);
                    Attachment downloadAttachment = modelMgr.getDataManager().getAttachmentHttpManager().downloadHead(segment, original);
                    if (downloadAttachment == null || downloadAttachment.getFileState() == Attachment.AttachmentState.FAILED.getValue()) {
                        Logger.error("file down avatar fail");
                        return;
                    }
                    // Only a READY result records the id and notifies; user keys post
                    // "NEW_USER_AVATAR_DOWNLAODED", session keys "NEW_SESSION_AVATAR_DOWNLAODED".
                    if (downloadAttachment.getFileState() == Attachment.AttachmentState.READY.getValue()) {
                        modelMgr.getDataManager().getAvatarSQLiteManager().saveOrUpdateForDownload(gidOrSessionId, thenewFileId);
                        EventImpl eventImpl = YDApiClient.INSTANCE.getEventImpl();
                        if(eventImpl != null) {
                            eventImpl.onNewAvatarDownloaded(gidOrSessionId);
                        }

                        if (!AvatarInfo.isSession(gidOrSessionId)) {
                            NotificationCenter.post("NEW_USER_AVATAR_DOWNLAODED",
                                    gidOrSessionId);
                        } else {
                            NotificationCenter.post("NEW_SESSION_AVATAR_DOWNLAODED",
                                    gidOrSessionId);
                        }
                    }
                }
            }
        });
    }

    @Override
    public AvatarInfo requestFileId(String avatarKey) {
        // Synchronous read of the avatar table, with no server query or download.
        return modelMgr.getDataManager().getAvatarSQLiteManager().requestFileId(avatarKey);
    }
}

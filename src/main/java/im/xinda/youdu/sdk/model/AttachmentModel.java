/*
 * Resolves message attachments (images, videos, audio, files, app logos and menu icons) to local
 * file paths, downloading through the attachment HTTP manager when the local copy fails
 * FileUtils.pathIsOK and the caller allows it. Attachment rows are read synchronously from the
 * attachment SQLite manager through requestFile, while writes and deletions are posted to the data
 * manager's other-DB update executor. List queries, album export, sharing and cache cleanup run on
 * the global executor, and most of them hand their results back through the main executor. Several
 * getters return the string FILE_NOT_IN_SERVER instead of a path when the stored state is
 * NOT_EXIST_IN_SVR. Storage accounting walks the file tree recursively, and an expiry cutoff of -1
 * makes every file count.
 */
package im.xinda.youdu.sdk.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;

import im.xinda.youdu.jgapi.CipherHttp;
import im.xinda.youdu.sdk.datastructure.tables.Attachment;
import im.xinda.youdu.sdk.datastructure.tables.MessageAttachmentInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.ChatImageInfo;
import im.xinda.youdu.sdk.item.UIImageInfo;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.loader.ImageInfoLoader;
import im.xinda.youdu.sdk.segment.AudioSegment;
import im.xinda.youdu.sdk.segment.FileSegment;
import im.xinda.youdu.sdk.segment.ImageSegment;
import im.xinda.youdu.sdk.segment.MsgSegmentBase;
import im.xinda.youdu.sdk.segment.VideoSegment;
import im.xinda.youdu.sdk.storage.AttachmentHttpManager;
import im.xinda.youdu.sdk.utils.ACache;
import im.xinda.youdu.sdk.utils.OperationManager.OperationTask;
import im.xinda.youdu.sdk.utils.OperationManager.YDCallable;
import im.xinda.youdu.sdk.utils.TaskCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Concrete attachment model whose only state is the injected ModelManager; every database, HTTP
 * and directory access goes through it.
 */
public final class AttachmentModel extends YDAttachmentModel {

    /**
     * Supplies the data manager, the upload model and the per-account directories, and is read
     * from the background tasks that this class posts.
     */
    private final ModelManager modelMgr;

    protected AttachmentModel(ModelManager modelMgr) {
        this.modelMgr = modelMgr;
    }


    /**
     * Copies one local file into FileUtils.SAVE_ALBUM and registers it with the media store,
     * returning true only when the copy or decryption succeeded. It returns false straight away
     * when the source is missing or is a directory. It does blocking file I/O, so callers in this
     * class run it on the global executor.
     */
    public static boolean copyFileToYouduAlbum(String srcFilePath, boolean isVideo) {
        File origin = new File(srcFilePath);
        boolean ret = false;
        if (!origin.exists() || !origin.isFile()) {
            return false;
        }
        FileUtils.mkdirs(FileUtils.SAVE_ALBUM);

        // Picks the first free name built from the source's lastModified value. For example, with
        // lastModified 1234 it tries youdu1234.jpg, then youdu1234-1.jpg, then youdu1234-2.jpg, so
        // an existing album file is never overwritten.
        File f = null;
        int id = 0;
        do {
            String extString = id == 0 ? "" : "-" + id;
            f = new File(FileUtils.SAVE_ALBUM + "/youdu" + origin.lastModified() + extString + (isVideo ? ".mp4" : ".jpg"));
            id++;
        } while (f.exists());

        try {
            // Encrypted sources are decrypted with the current key straight into the album file,
            // so the exported copy is readable by other apps; plain sources are byte-copied.
            if (FileUtils.isEncryptionFile(srcFilePath)) {
                ret = CipherHttp.DecryptFile(srcFilePath, FileUtils.getCurrentKey(),
                        f.getPath());
            } else {
                FileUtils.copy(origin.getPath(), f.getPath());
                ret = true;
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        // Registration happens only after a successful write, so a failed or thrown copy leaves
        // the media store untouched.
        if (ret) {
            if (!isVideo) {
                ImageInfoLoader imageInfoLoader = new ImageInfoLoader(YDApiClient.INSTANCE.getContext());
                imageInfoLoader.insertImage(f.getPath());
            } else {
                File mp4File = new File(f.getPath());
                ContentResolver localContentResolver = YDApiClient.INSTANCE.getContext().getContentResolver();
                ContentValues localContentValues = getVideoContentValues(mp4File, System.currentTimeMillis());
                // Inserts the video row so it shows up in galleries, then broadcasts a scan of the
                // returned URI so the media store fills in the remaining metadata.
                Uri localuri = localContentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, localContentValues);
                YDApiClient.INSTANCE.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, localuri));
            }
        }
        return ret;
    }

    /**
     * Builds the media-store row for a video file: the given timestamp is used for the taken,
     * modified and added columns, the DATA column gets the absolute path, and the size is read
     * from the file at call time.
     */
    public static ContentValues getVideoContentValues(File paramFile, long paramLong) {
        ContentValues localContentValues = new ContentValues();
        localContentValues.put("title", paramFile.getName());
        localContentValues.put("_display_name", paramFile.getName());
        localContentValues.put("mime_type", "video/3gp");
        localContentValues.put("datetaken", Long.valueOf(paramLong));
        localContentValues.put("date_modified", Long.valueOf(paramLong));
        localContentValues.put("date_added", Long.valueOf(paramLong));
        localContentValues.put(MediaStore.Images.Media.DATA, paramFile.getAbsolutePath());
        localContentValues.put("_size", Long.valueOf(paramFile.length()));
        return localContentValues;
    }


    /**
     * Requests size tier 0 from getImagePath; the Pair's second value reports the tier the
     * returned path actually holds, which may be larger than requested.
     */
    @Override
    public Pair<String, Integer> getPreviewPath(String fileId, boolean BlockedDownloadImage) {
        return getImagePath(fileId, 0, BlockedDownloadImage);
    }


    /**
     * Requests tier 1 and drops the tier, so the caller may receive a larger local copy when one
     * already exists.
     */
    @Override
    public String getResizePath(String fileId, boolean BlockedDownloadImage) {
        return getImagePath(fileId, 1, BlockedDownloadImage).first;
    }

    /**
     * Requests tier 2; only a local copy already stored at tier 2 avoids a download when
     * downloading is allowed.
     */
    @Override
    public String getOriginalPath(String fileId, boolean BlockedDownloadImage) {
        return getImagePath(fileId, 2, BlockedDownloadImage).first;
    }

    /**
     * Synchronous read of the message-to-file link row on the caller's thread.
     */
    @Override
    public MessageAttachmentInfo getMessageAttachmentsByFileId(String fileId) {

        final MessageAttachmentInfo messageAttachmentInfo = modelMgr.getDataManager()
                .getAttachmentSQLiteManager().getMessageAttachmentsByFileId(fileId);
        return
                messageAttachmentInfo;
    }

    /**
     * Returns a local path together with the size tier it holds, or the pair (FILE_NOT_IN_SERVER,
     * -1). When BlockedDownloadImage is false it never downloads and reports whatever is stored
     * locally. When it is true it downloads only if the local path is invalid or the stored tier
     * is smaller than the requested one. The result is null whenever the final path fails
     * pathIsOK.
     */
    @Override
    public Pair<String, Integer> getImagePath(String fileId, int sizeType, boolean BlockedDownloadImage) {
        Attachment attachment = requestFile(fileId);
        // -1 is the tier that goes with the FILE_NOT_IN_SERVER sentinel, so callers can tell it
        // apart from a real tier.
        Integer ff = -1;
        // 服务器上不存在这个文件
        if (!BlockedDownloadImage && attachment.getFileState() == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue()) {
            Pair<String, Integer> ret = new Pair<>("FILE_NOT_IN_SERVER", ff);
            return ret;
        }
        String path = attachment.getFilePath();
        int localSizeState = attachment.getSizeType();
        // 不需要下载，或本地文件有效且尺寸足够时，直接使用本地文件
        if (!BlockedDownloadImage || (FileUtils.pathIsOK(path) && attachment.getSizeType() >= sizeType)) {
            sizeType = localSizeState;
        } else {
            ImageSegment imageSegment = new ImageSegment();
            imageSegment.setId(fileId);
            imageSegment.setName(fileId);
            // The download replaces the attachment, so the state and path checked next come from
            // the download result and not from the database row.
            attachment = downloadImage(imageSegment, sizeType);
            if (attachment != null) {
                int state = attachment.getFileState();
                if (state == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue()) {
                    Pair<String, Integer> ret = new Pair<>("FILE_NOT_IN_SERVER", ff);
                    return ret;
                }
                path = attachment.getFilePath();
            } else {
                // When the download returns null, the old local path is kept and its stored tier
                // is reported, which the check below may still turn into null.
                sizeType = localSizeState;
            }
        }
        // Turning an invalid path into null means callers never receive a path that pathIsOK
        // rejected.
        if (!FileUtils.pathIsOK(path)) {
            path = null;
        }

        Pair<String, Integer> ret = new Pair<>(path, sizeType);
        return ret;
    }

    /**
     * Returns the local path of an app logo, downloading it when allowed and the local file is
     * invalid. An empty or null id gives null. A failed or null download gives null, and a
     * server-side miss gives FILE_NOT_IN_SERVER.
     */
    @Override
    public String getAppLogo(String fileID, boolean BlockedDownloadImage) {
        if (StringUtils.isEmptyOrNull(fileID)) {
            return  null;
        }
        Attachment attachment = requestFile(fileID);
        if (!BlockedDownloadImage && attachment.getFileState() == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue()) {
            String ret = "FILE_NOT_IN_SERVER";
            return ret;
        }
        String path = attachment.getFilePath();
        if (BlockedDownloadImage && !FileUtils.pathIsOK(path)) {
            attachment = downloadLogoImage(fileID);
            // A non-null result in the FAILED state is treated like a null download, so only
            // usable results replace the path.
            if (attachment != null && attachment.getFileState() != Attachment.AttachmentState.FAILED.getValue()) {
                int state = attachment.getFileState();
                if (state == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue()) {
                    return  "FILE_NOT_IN_SERVER";
                }
                path = attachment.getFilePath();
            } else {
                Logger.error("file down fail");
                path = null;
            }
        }
        return path;
    }

   /**
    * Returns the attachment record rather than a path, downloading the file when allowed and the
    * local copy is invalid. The content type and display name are passed on so the download can
    * store the file correctly.
    */
   @Override
   public Attachment getFilePath(String fileId, String name, boolean isQinniu, MsgSegmentBase.ContentType type,boolean BlockedDownloadImage) {
      Attachment attachment = requestFile(fileId);
      String path = attachment.getFilePath();
      FileSegment file;
      // 本地文件无效时需要下载
      if (BlockedDownloadImage && !FileUtils.pathIsOK(path)) {
         file = new FileSegment();
         file.setContentType(type);

         file.setId(fileId);
         file.setName(name);
         // isQinniu selects the download route in downloadFile.
         attachment = downloadFile(file, isQinniu);
         if (attachment == null) {
            // A null download result falls back to re-reading the database, so the caller still
            // gets the stored record and can inspect its state.
            attachment = requestFile(fileId);
         }
      }
      return attachment;
   }
    /**
     * The preview is looked up under an id derived by AttachmentHttpManager.toVideoPreviewFileId,
     * but it is downloaded with the original video id, which the HTTP manager converts itself.
     * Unlike getImagePath, a path that fails pathIsOK is returned as is when no download replaces
     * it.
     */
    @Override
    public String getVideoPreviewPath(String fileId, boolean BlockedDownloadImage) {
        Attachment attachment = requestFile(AttachmentHttpManager.toVideoPreviewFileId(fileId));
        String path = attachment.getFilePath();
        if (!BlockedDownloadImage && attachment.getFileState() == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue()) {
            String ret = "FILE_NOT_IN_SERVER";
            return ret;
        }
        // 本地预览图无效时需要下载
        if (BlockedDownloadImage && !FileUtils.pathIsOK(path)) {
            attachment = downloadVideoPreviewImage(fileId);
            if (attachment != null) {
                int state = attachment.getFileState();
                if (state == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue()) {
                    return "FILE_NOT_IN_SERVER";
                }
                path = attachment.getFilePath();
            }
        }
        return path;
    }

    /**
     * Queries image attachment rows for a session up to maxMsgId on the global executor. The
     * callback runs on that worker thread, not on the main executor.
     */
    @Override
    public void findImageMessageAttachmentInfo(final String sessionId, final long maxMsgId, final TaskCallback<List<MessageAttachmentInfo>> cb) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                final List<MessageAttachmentInfo> messageAttachmentInfoList = modelMgr.getDataManager()
                        .getAttachmentSQLiteManager().findMessageAttachmentInfo(sessionId, maxMsgId, MsgSegmentBase.ContentType.IMAGE);
                if (cb != null) {
                    cb.onFinished(messageAttachmentInfoList);
                }
            }
        });
    }

    /**
     * Same as the image query but matches both IMAGE and VIDEO content types; the callback again
     * runs on the worker thread.
     */
    @Override
    public void findImageAndVideoMessageAttachmentInfo(final String sessionId, final long maxMsgId, final TaskCallback<List<MessageAttachmentInfo>> cb) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                List<Integer> contentTypes = new ArrayList<>();
                contentTypes.add(MsgSegmentBase.ContentType.IMAGE.getValue());
                contentTypes.add(MsgSegmentBase.ContentType.VIDEO.getValue());
                final List<MessageAttachmentInfo> messageAttachmentInfoList = modelMgr.getDataManager()
                        .getAttachmentSQLiteManager().findMessageAttachmentInfoByTypes(sessionId, maxMsgId, contentTypes);
                if (cb != null) {
                    cb.onFinished(messageAttachmentInfoList);
                }
            }
        });
    }


    /**
     * Always downloads when the local audio path is invalid, since there is no flag to block it,
     * and returns null if the download returns null. The segment name gets an .amr suffix so the
     * stored file has that extension.
     */
    public String getAudioPathAndDownload(String fileId) {
        String path = requestFile(fileId).getFilePath();
        if (!FileUtils.pathIsOK(path)) {
            AudioSegment fileSegment = new AudioSegment();
            fileSegment.setId(fileId);
            fileSegment.setName(fileId + ".amr");
            Attachment attachment = downloadFile(fileSegment, false);
            if (attachment == null) {
                return null;
            }
            path = attachment.getFilePath();
        }
        return path;
    }

    /**
     * Downloads the video whenever the local copy is invalid and, on a null result, re-reads the
     * database so a record is still returned.
     */
    public Attachment getVideoPathAndDownload(String fileId, String fileName) {
        Attachment attachment = requestFile(fileId);
        String path = attachment.getFilePath();
        // 本地文件无效时需要下载
        if (!FileUtils.pathIsOK(path)) {
            VideoSegment file = new VideoSegment();
            file.setContentType(MsgSegmentBase.ContentType.VIDEO);
            file.setId(fileId);
            file.setName(fileName);
            attachment = downloadFile(file, false);
            if (attachment == null) {
                attachment = requestFile(fileId);
            }
        }
        return attachment;
    }


    /**
     * Pushes the attachment into the SQLite manager's cache first, so lookups made right away can
     * see it, then posts the persistent save to the DB update executor. It returns true without
     * waiting for that write, so the result says nothing about whether the save succeeded.
     */
    public boolean saveAttachment(final Attachment attachment) {
        modelMgr.getDataManager().getAttachmentSQLiteManager().pushToCach(attachment);
        OperationTask<Boolean> task = new OperationTask<>(
                new YDCallable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return modelMgr.getDataManager().getAttachmentSQLiteManager()
                                .saveOrUpdateAttachment(attachment);
                    }
                });
        modelMgr.getDataManager().getOtherDBUpdateExecutor().post(task);

        return true;
    }


    /**
     * Plain database lookup by file id with no download; every getter in this class starts here.
     */
    @Override
    public Attachment requestFile(final String fileId) {
        Attachment attachment = modelMgr.getDataManager().getAttachmentSQLiteManager()
                .getAttachmentByFileId(fileId);
        return attachment;
    }


    /**
     * With isQinniu set, the download URL and key come from the upload model and the Qiniu path of
     * the HTTP manager is used; otherwise the standard attachment download is used. The segment
     * must be a FileSegment on the isQinniu route because of the cast.
     */
    public Attachment downloadFile(MsgSegmentBase fileSegment, boolean isQinniu) {
        if (isQinniu) {
            Attachment attachment = new Attachment();
            Pair<String, String> keyPair = modelMgr.getUploadModel().getDownloadUrlAndKey(((FileSegment) fileSegment).getId());
            // When no URL and key can be obtained, a fresh FAILED attachment with no path is
            // returned instead of null, so the caller sees a failure state.
            if (keyPair == null) {
                attachment.setFileState(Attachment.AttachmentState.FAILED.getValue());
                return attachment;
            }
            return modelMgr.getDataManager().getAttachmentHttpManager().downloadQiniuAttachment(fileSegment, keyPair);
        }
        return modelMgr.getDataManager().getAttachmentHttpManager().downloadAttachment(fileSegment);
    }

    /**
     * Thin wrappers that delegate each download kind to the data manager's AttachmentHttpManager
     * and return its result unchanged.
     */
    public Attachment downloadImage(ImageSegment imageSegment, int sizeType) {
        return modelMgr.getDataManager().getAttachmentHttpManager().downloadImage(imageSegment, sizeType);
    }

    public Attachment downloadLogoImage(String fileID) {
        return modelMgr.getDataManager().getAttachmentHttpManager().downloadLogoImage(fileID);
    }

    public Attachment downloadVideoPreviewImage(String fileID) {
        return modelMgr.getDataManager().getAttachmentHttpManager().downloadVideoPreviewImage(fileID);
    }

    /**
     * Builds the image gallery list on the global executor and delivers it on the main executor.
     * Rows whose attachment has no existing local file are left out.
     */
    @Override
    public void fetchImageAttachments(final TaskCallback<List<ChatImageInfo>> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                List<MessageAttachmentInfo> all = modelMgr.getDataManager().getAttachmentSQLiteManager().getImageFileMessageAttachments();
                // A null query result returns without ever calling the callback, so callers should
                // not wait on it in that case.
                if (all == null) {
                    return;
                }
                // Deduplicates by local path, so several messages that share one stored image give
                // a single entry, the first one in query order.
                final Set<String> exsistPath = new HashSet<>();
                final List<ChatImageInfo> chatImageInfoList = new ArrayList<>();
                for (MessageAttachmentInfo messageAttachmentInfo : all) {
                    String fileId = messageAttachmentInfo.getFileId();
                    if (StringUtils.isEmptyOrNull(fileId)) {
                        continue;
                    }
                    Attachment attachment =
                            modelMgr.getDataManager().getAttachmentSQLiteManager().getAttachmentByFileId(fileId);
                    if (attachment != null) {
                        String path = attachment.getFilePath();
                        if (!StringUtils.isEmptyOrNull(path) && FileUtils.isFileExists(path)) {
                            if (!exsistPath.contains(path)) {
                                exsistPath.add(path);
                                ChatImageInfo chatImageInfo = new ChatImageInfo();
                                chatImageInfo.setSessionId(messageAttachmentInfo.getSessionId());
                                chatImageInfo.setMsgId(messageAttachmentInfo.getMsgId());
                                chatImageInfo.setTime(messageAttachmentInfo.getMsgTime());
                                chatImageInfo.setUiImageInfo(new UIImageInfo());
                                chatImageInfo.getUiImageInfo().setId(attachment.getFileId());
                                chatImageInfo.getUiImageInfo().setPath(attachment.getFilePath());
                                chatImageInfo.getUiImageInfo().setName(attachment.getName());
                                long messageTime = messageAttachmentInfo.getMsgTime();
                                chatImageInfo.setTime(messageTime);
                                chatImageInfo.setType(UIModel.getType(messageTime));
                                chatImageInfoList.add(chatImageInfo);
                            }
                        }
                    }
                }
                // Hands over on the main executor so the callback can touch UI state.
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    public void run() throws Exception {
                        callback.onFinished(chatImageInfoList);
                    }
                });
            }
        });
    }

    /**
     * Lists non-image file attachments for the given sessions on the global executor and delivers
     * them on the main executor. Unlike the image list, entries are kept even when the local file
     * is missing, and each entry carries the stored file state.
     */
    @Override
    public void fetchNoneImageAttachments(final TaskCallback<List<im.xinda.youdu.sdk.utils.File>> callback, final String... sessionIds) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                Set<String> exsist = new HashSet<>();
                List<MessageAttachmentInfo> all = modelMgr.getDataManager().getAttachmentSQLiteManager()
                        .getOtherFileMessageAttachments(sessionIds);
                // As with images, a null query result ends the task without calling the callback.
                if (all == null) {
                    return;
                }
                List<im.xinda.youdu.sdk.utils.File> fileList = new ArrayList<>();
                for (MessageAttachmentInfo info : all) {
                    String fileId = info.getFileId();
                    if (StringUtils.isEmptyOrNull(fileId)) {
                        continue;
                    }
                    if (exsist.contains(info.getFileId())) {
                        continue;
                    }
                    // The id is recorded before the session check, so once a file id has been
                    // seen, any later row with the same id is skipped too, whichever session it
                    // belongs to.
                    exsist.add(info.getFileId());
                    // 去掉助手消息
                    if ("assistant-10000".equals(info.getSessionId())) {
                        continue;
                    }
                    Attachment att = modelMgr.getDataManager().getAttachmentSQLiteManager().getAttachmentByFileId(fileId);
                    if (att != null) {
                        String filePath = att.getFilePath();
                        im.xinda.youdu.sdk.utils.File child = new im.xinda.youdu.sdk.utils.File(0L, filePath, info.getFileLength(), 0L);
                        child.isFile = true;
                        child.setName(info.getDisplayName());
                        child.setMessageAttachmentId(info.getId());
                        child.setSessionId(info.getSessionId());
                        child.setMsgId(info.getMsgId());
                        child.setFileId(info.getFileId());
                        child.setFileState(att.getFileState());
                        long time = info.getMsgTime();
                        child.time = time;
                        child.setTimeType(UIModel.getType(time));
                        child.setSender(UIModel.getUserName(info.getSenderId()));
                        fileList.add(child);
                    }
                }
                // fileList is effectively final, so the anonymous task can capture it directly.
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    public void run() throws Exception {
                        callback.onFinished(fileList);
                    }
                });
            }
        });
    }

    /**
     * Deletes the local files and attachment rows of one message and returns the number of bytes
     * freed.
     */
    public long removeFilesByMessageInfo(String sessionId, long msgId) {
        List<MessageAttachmentInfo> infos = modelMgr.getDataManager().getAttachmentSQLiteManager()
                .getMessageAttachmentInfosByMsg(sessionId, msgId);
        return removeFileByAttachmentInfos(infos, null);
    }

    /**
     * Same cleanup for every attachment row that the SQLite manager returns for the session and
     * message id bound.
     */
    public long removeFilesBySessionIdAndMaxMsgId(String sessionId, long msgId) {
        List<MessageAttachmentInfo> infos = modelMgr.getDataManager().getAttachmentSQLiteManager()
                .getMessageAttachmentInfosBySessionIdAndMaxMsgId(sessionId, msgId);
        return removeFileByAttachmentInfos(infos, null);
    }

    /**
     * Measures the size of the whole file root on the global executor, then posts the total to the
     * main executor only when a callback is given.
     */
    @Override
    public void countYouduUsable(final TaskCallback<Long> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                final long t = countYouduUsable();
                if (callback != null) {
                    TaskManager.getMainExecutor().post(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onFinished(t);
                        }
                    });
                }
            }
        });
    }


    /**
     * Progress hook for batch deletion: it receives the running byte total and whether the current
     * item is the last one.
     */
    private interface DeleteFileProgress {
        void onProgress(long deletedLength, boolean completed);
    }

    /**
     * Deletes each info in order and sums the bytes freed. For example, three infos freeing 10, 0
     * and 5 bytes report 10, 10 and 15, and only the last report has completed set to true. An
     * empty or null list reports (0, true) once. Both callers in this class pass a null callback.
     */
    private long removeFileByAttachmentInfos(List<MessageAttachmentInfo> infos, DeleteFileProgress callback) {
        long totalLength = 0L;
        if (infos != null && !infos.isEmpty()) {
            int length = infos.size();
            for (int i = 0; i < length; i++) {
                MessageAttachmentInfo info = infos.get(i);
                final long deletedLength = deleteFileByMessageAttachmentInfo(info);
                totalLength += deletedLength;
                if (callback != null) {
                    callback.onProgress(totalLength, i == length - 1);
                }
            }
        } else {
            if (callback != null) {
                callback.onProgress(0L, true);
            }
        }
        return totalLength;
    }

    /**
     * 应该在异步线程运行
     */
    private long deleteFileByMessageAttachmentInfo(final MessageAttachmentInfo messageAttachmentInfo) {
        // Should run on a background thread, since it does blocking database reads and file
        // deletion before it returns.
        long deletedLength = 0L;
        String fileId = messageAttachmentInfo.getFileId();
        // A file shared by other messages must survive, so the physical file and its attachment
        // row are removed only when this message is the last one that refers to the file id.
        boolean otherAttachmentExist = modelMgr.getDataManager().getAttachmentSQLiteManager().existOtherMessageAttachmentsByFileId(fileId, messageAttachmentInfo.getSessionId(), messageAttachmentInfo.getMsgId());
        Attachment attachment = null;
        if (!otherAttachmentExist) {
            // 只存在当前信息才有效
            attachment = modelMgr.getDataManager().getAttachmentSQLiteManager().getAttachmentByFileId(fileId);
            if (attachment != null && !StringUtils.isEmptyOrNull(attachment.getFilePath())) {
                String path = attachment.getFilePath();
                // Files outside the Youdu root are never deleted here, even when a row points to
                // them.
                if (FileUtils.isPathUnderYouduRoot(path)) {
                    if (FileUtils.deleteFileForMessageDeleted(path)) {
                        // The freed size comes from the recorded message file length, not from
                        // measuring the file, and it is counted only when deletion reports
                        // success.
                        deletedLength += messageAttachmentInfo.getFileLength();
                    }
                }
            }
        }
        final Attachment finalAttachment = attachment;
        // Row deletion is posted to the DB update executor, so it may finish after this method
        // returns; the link row is always removed, but the attachment row only when it was looked
        // up above.
        modelMgr.getDataManager().getOtherDBUpdateExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                if (finalAttachment != null) {
                    modelMgr.getDataManager().getAttachmentSQLiteManager().deleteAttachment(finalAttachment);
                }
                modelMgr.getDataManager().getAttachmentSQLiteManager().deleteMessageAttachmentInfo(messageAttachmentInfo);
            }
        });
        return deletedLength;
    }

    /**
     * Exports each image to the album one after another on the global executor. The callback
     * always receives true, whatever each copy returned; the results only reach the debug log.
     */
    @Override
    public void saveImageToAlbum(final List<String> fileIds, final TaskCallback<Boolean> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                for (String fileId : fileIds) {
                    Attachment attachment = requestFile(fileId);
                    String filePath = attachment.getFilePath();
                    // A null path is skipped; copyFileToYouduAlbum itself returns false for paths
                    // that do not exist.
                    if (filePath != null) {
                        boolean ret = copyFileToYouduAlbum(filePath, false);
                        if (Logger.DEBUG) {
                            Logger.debug("path:" + filePath + "," + ret);
                        }
                    }
                }
                if (callback != null) {
                    TaskManager.getMainExecutor().post(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onFinished(true);
                        }
                    });
                }
            }
        });
    }

    /**
     * Exports one video through copyFileToYouduAlbum on the global executor; as with images, the
     * callback gets true even when the copy failed.
     */
    @Override
    public void saveVideoToAlbum(final String srcFilePath, final TaskCallback<Boolean> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                boolean ret = copyFileToYouduAlbum(srcFilePath, true);
                if (Logger.DEBUG) {
                    Logger.debug("path:" + srcFilePath + "," + ret);
                }
                if (callback != null) {
                    TaskManager.getMainExecutor().post(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onFinished(true);
                        }
                    });
                }
            }
        });
    }

    /**
     * Collects shareable paths for the given file ids on the global executor. Missing files are
     * skipped, and encrypted files are first decrypted into the Decryption directory under share
     * with a .jpg suffix so other apps can read them.
     */
    @Override
    public void shareImageToExternalApp(final HashSet<String> fileIds, final TaskCallback<ArrayList<String>> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                ArrayList<String> paths = new ArrayList<>();
                for (String fileId : fileIds) {
                    Attachment attachment = requestFile(fileId);
                    String filePath = attachment.getFilePath();
                    if (filePath != null) {
                        File child = new File(filePath);
                        if (child.exists() == false) {
                            continue;
                        }
                        // When decryption returns null, the encrypted original path is shared
                        // instead, so the entry is not lost from the list.
                        if (FileUtils.isEncryptionFile(filePath)) {
                            String dst = FileUtils.decryptFile(filePath,
                                    modelMgr.getDataManager().getFileDirectory(FileUtils.PathType.Decryption) + "/share",
                                    child.getName() + ".jpg");
                            // 如果解密失败，使用分享原图
                            if (dst != null) {
                                filePath = dst;
                            }
                        }
                        paths.add(filePath);
                    }
                }
                if (callback != null) {
                    TaskManager.getMainExecutor().post(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onFinished(paths);
                        }
                    });
                }
            }
        });
    }

    /**
     * Re-encrypts a decrypted file that was edited outside the app and records its new file id.
     * Only paths under the account's Decryption directory plus /file are accepted; null or other
     * paths report false at once on the caller's thread. Accepted paths run on the DB update
     * executor and report true there, whether or not anything changed.
     */
    @Override
    public void recoverFileIfModified(final String decryptionPath, final TaskCallback<Boolean> callback) {
        if (decryptionPath == null) {
            if (callback != null) {
                callback.onFinished(false);
            }
            return;
        }
        if (!decryptionPath.startsWith(FileUtils.getCurrentAccountDirectory(FileUtils.PathType.Decryption) + "/file")) {
            if (callback != null) {
                callback.onFinished(false);
            }
            return;
        }
        modelMgr.getDataManager().getOtherDBUpdateExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                final String path = FileUtils.getCurrentAccountDirectory(FileUtils.PathType.File);
                String name = FileUtils.getName(decryptionPath);
                // The encrypted counterpart is expected in the account's File directory under the
                // same file name, and its rows are looked up by that path.
                List<Attachment> byFilePath = modelMgr.getDataManager().getAttachmentSQLiteManager()
                        .getAttachmentByPath(path + "/" + name);
                // 检查文件在数据库中的记录是否存在
                if (byFilePath != null) {
                    // The file id is computed from the decrypted content, so an unchanged file
                    // matches one of the stored ids and leaves the stored file alone.
                    String fileId = CipherHttp.FileId(decryptionPath);
                    boolean same = false;
                    for (Attachment item : byFilePath) {
                        if (item.getFileId().equals(fileId)) {
                            same = true;
                            break;
                        }
                    }
                    if (!same && fileId != null) {
                        Logger.info(name + " file is changed");
                        // 加密文件
                        String result = FileUtils.encryptFile(decryptionPath,
                                FileUtils.getCurrentAccountDirectory(FileUtils.PathType.Tmp) + "/file", name);
                        if (result != null) {
                            File original = new File(path, name);
                            File recovered = new File(result);
                            // The original is deleted before the rename; if either step fails, no
                            // new row is written.
                            if (original.delete() && recovered.renameTo(original)) {
                                // 存储新的附件信息
                                Attachment ret = new Attachment();
                                ret.setFilePath(original.getPath());
                                ret.setFileId(fileId);
                                // The new row is stored at size tier 2 as a FILE attachment in the
                                // READY state, pointing at the replaced encrypted file.
                                ret.setSizeType(2);
                                ret.setAttachmenType(MsgSegmentBase.ContentType.FILE.getValue());
                                ret.setFileState(Attachment.AttachmentState.READY.getValue());
                                modelMgr.getDataManager().getAttachmentSQLiteManager().saveOrUpdateAttachment(ret);
                            }
                        }
                    }
                }
                if (callback != null) {
                    callback.onFinished(true);
                }
            }
        });
    }

    /**
     * Looks up attachments for a list of ids on the global executor and returns them in input
     * order on the main executor. A null list yields an empty list.
     */
    @Override
    public void requestFiles(final List<String> fileIds, final TaskCallback<List<Attachment>> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                if (fileIds == null) {
                    TaskManager.getMainExecutor().post(new Task() {
                        @Override
                        protected void run() throws Exception {
                            callback.onFinished(new ArrayList<Attachment>());
                        }
                    });
                    return;
                }
                final List<Attachment> result = new ArrayList<>();
                for (String fileId : fileIds) {
                    Attachment attachment = requestFile(fileId);
                    result.add(attachment);
                }
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    protected void run() throws Exception {
                        callback.onFinished(result);
                    }
                });
            }
        });
    }

    /**
     * Like requestFiles, but each result is a new Attachment that takes its type, path and state
     * from the stored row and its name from the pair's second value, so the stored row is left
     * unchanged.
     */
    @Override
    public void requestFilesWithName(final ArrayList<Pair<String, String>> fileIds, final TaskCallback<List<Attachment>> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                if (fileIds == null) {
                    TaskManager.getMainExecutor().post(new Task() {
                        @Override
                        protected void run() throws Exception {
                            callback.onFinished(new ArrayList<Attachment>());
                        }
                    });
                    return;
                }
                final List<Attachment> result = new ArrayList<>();
                for (Pair<String, String> item : fileIds) {
                    Attachment attachment = requestFile(item.first);
                    Attachment att = new Attachment();
                    att.setFileId(item.first);
                    att.setName(item.second);
                    att.setAttachmenType(attachment.getAttachmenType());
                    att.setFilePath(attachment.getFilePath());
                    att.setFileState(attachment.getFileState());
                    result.add(att);
                }
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    protected void run() throws Exception {
                        callback.onFinished(result);
                    }
                });
            }
        });
    }

    /**
     * Same database lookup as requestFile.
     */
    @Override
    public Attachment findAttachmentByFileId(String fileId) {
        return modelMgr.getDataManager().getAttachmentSQLiteManager().getAttachmentByFileId(fileId);
    }

    // get menu

    @Override
    public String getMenuLogo(final String logoId, boolean isDownload) {
        // Returns the cached path of a menu logo from ACache, keyed by the logo id. With
        // isDownload set, an empty cache entry is downloaded synchronously, while an existing
        // entry is returned at once and refreshed by a background download. Without isDownload,
        // the cached value, possibly null, is returned as is.
        if (StringUtils.isEmptyOrNull(logoId)) {
            return null;
        }
        String path = ACache.get(YDApiClient.INSTANCE.getContext()).getAsString(logoId);
        if (isDownload) {
            if (StringUtils.isEmptyOrNull(path)) {
                path = downloadMenuImage(logoId);
            } else {
                TaskManager.getGlobalExecutor().post(new Task() {
                    @Override
                    protected void run() throws Exception {
                        downloadMenuImage(logoId);
                    }
                });
            }
        }
        return path;
    }

    /**
     * Returns whatever string the HTTP manager's menu image download gives.
     */
    private String downloadMenuImage(String logoId) {
        return modelMgr.getDataManager().getAttachmentHttpManager().downloadMenuImage(logoId);
    }

    /**
     * Deletes expired files from the thumbnail, Tmp, APK and log folders on the global executor. A
     * first pass sums the expired bytes, and a second pass deletes them while reporting progress.
     * The callback runs on the worker thread and receives pairs of a progress value and a byte
     * count.
     */
    @Override
    public void clearTemporaryFile(final TaskCallback<Pair<Integer, Long>> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                // 三天前 / 两小时前
                long containThumbExpireDate = System.currentTimeMillis() - 259200000L;
                long noThumbExpireDate = System.currentTimeMillis() - 7200000L;
                String[] paths = {
                        modelMgr.getFileDirectory(FileUtils.PathType.Thumbnail),
                        modelMgr.getFileDirectory(FileUtils.PathType.Tmp),
                        FileUtils.APK_PATH,
                        FileUtils.LOG_ROOT
                };
                // Cutoffs line up with the paths array by index: Tmp uses the two-hour cutoff, and
                // the other three folders use the three-day one (259200000 ms is 72 hours).
                Long[] expireDates = {containThumbExpireDate, noThumbExpireDate, containThumbExpireDate, containThumbExpireDate};
                long totalLength = 0L;
                long deleteLength = 0L;
                for (int i = 0; i < paths.length; i++) {
                    String path = paths[i];
                    long expireDate = expireDates[i];
                    File folder = new File(path);
                    if (!folder.exists() || !folder.isDirectory()) {
                        // A missing folder is created and not scanned, so it adds nothing to the
                        // expired total.
                        folder.mkdirs();
                    } else {
                        // 统计过期文件的总大小
                        deleteLength += dfsPath(folder, expireDate);
                    }
                }
                // 当文件总数为0时，回调0
                if (deleteLength == 0) {
                    if (callback != null) {
                        // Nothing expired reports (100, 0) once, as finished with no bytes freed.
                        callback.onFinished(new Pair<>(100, totalLength));
                    }
                } else {
                    final Long finalDeleteLength = deleteLength;
                    int progress = 0;
                    for (int i = 0; i < paths.length; i++) {
                        String path = paths[i];
                        long expireDate = expireDates[i];
                        File folder = new File(path);
                        long finalTotalLength = totalLength;
                        // Each file deleted reports a percentage of the first-pass total. For
                        // example, with 400 expired bytes, 100 bytes from earlier folders and 100
                        // bytes counted so far in this deleteAllFile call, the value is 100 * 200
                        // / 400 = 50.
                        Pair<Integer, Long> ret = deleteAllFile(folder, expireDate, new TaskCallback<Long>() {
                            @Override
                            public void onFinished(Long deleteLength) {
                                long total = finalTotalLength + deleteLength;
                                int progressValue = (int) (100 * total / finalDeleteLength);
                                if (callback != null) {
                                    callback.onFinished(new Pair<>(progressValue, total));
                                }
                            }
                        });
                        progress += ret.first; // There is file num in first.
                        totalLength += ret.second;
                    }
                    if (callback != null) {
                        // The final report carries the count of deleted entries and the first-pass
                        // byte total, not a percentage.
                        callback.onFinished(new Pair<>(progress, deleteLength));
                    }
                }
            }
        });
    }

    /**
     * Deletes every entry older than expireDate below folder, or every entry when expireDate is
     * -1, and returns the count and the bytes of deleted entries. A folder that cannot be listed
     * returns (0, 0).
     */
    private Pair<Integer, Long> deleteAllFile(File folder, long expireDate, TaskCallback<Long> callback) {
        File[] files = folder.listFiles();
        if (files == null) {
            return new Pair<>(0, 0L);
        }
        int progress = 0;
        long totalLength = 0L;
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isDirectory()) {
                // Subdirectories are emptied first, so the directory itself can then be removed by
                // the same age check in this loop.
                Pair<Integer, Long> tmp = deleteAllFile(file, expireDate, callback);
                progress += tmp.first;
                totalLength += tmp.second;
            }

            if (expireDate == -1L || files[i].lastModified() < expireDate) {
                long length = files[i].length();
                files[i].delete();
                totalLength += length;
                progress++;
                // The callback receives the bytes counted so far in this call only; nested calls
                // start their own count from zero.
                callback.onFinished(totalLength);
            }
        }
        return new Pair<>(progress, totalLength);
    }

    /**
     * Total bytes under FileUtils.FILE_ROOT with no age cutoff, computed synchronously on the
     * caller's thread.
     */
    public long countYouduUsable() {
        return dfsPath(new File(FileUtils.FILE_ROOT));
    }

    private long dfsPath(File folder) {
        return dfsPath(folder, -1L);
    }

    /**
     * Same walk as deleteAllFile but only sums lengths of entries older than expireDate, or of all
     * entries when it is -1, recursing into every subdirectory regardless of the directory's own
     * age.
     */
    private long dfsPath(File folder, long expireDate) {
        File[] files = folder.listFiles();
        if (files == null) {
            return 0;
        }
        long totalLength = 0L;
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isDirectory()) {
                totalLength += dfsPath(file, expireDate);
            }
            if (expireDate == -1L || files[i].lastModified() < expireDate) {
                totalLength += files[i].length();
            }
        }
        return totalLength;
    }

    /**
     * Synchronous lookup of the message attachment row for a file id on the caller's thread.
     */
    @Override
    public MessageAttachmentInfo findMessageAttachmentInfo(final String fileId) {
        final MessageAttachmentInfo messageAttachmentInfo = modelMgr.getDataManager()
                .getAttachmentSQLiteManager().findMessageAttachmentInfo(fileId);
        return
                messageAttachmentInfo;
    }


}

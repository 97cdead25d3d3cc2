/*
 * Downloads message attachments, images, avatars, app logos and video previews, stores each one
 * encrypted under the data manager's key, and records the outcome in the attachment store. Each
 * public download method builds an Attachment with id, name and type, picks a URL and a local
 * path, and calls YDCipherHttp.downloadAndEncrypt. That call's success and failure callbacks set
 * the attachment's state, and the method reads that state as soon as the call returns to decide
 * what to persist. Progress percentages are tracked per file id in a shared map, which is cleared
 * when a download finishes.
 */
package im.xinda.youdu.sdk.storage;

import android.util.Pair;

import im.xinda.youdu.jgapi.CipherHttp;
import im.xinda.youdu.jgapi.CipherHttpCallback;
import im.xinda.youdu.sdk.datastructure.tables.Attachment;
import im.xinda.youdu.sdk.datastructure.tables.MessageAttachmentInfo;
import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.model.ApiWrapper;
import im.xinda.youdu.sdk.model.YDCipherHttp;
import im.xinda.youdu.sdk.model.YDHttpCallback;
import im.xinda.youdu.sdk.model.YDHttpResponse;
import im.xinda.youdu.sdk.model.YDURL;
import im.xinda.youdu.sdk.presenter.ImagePresenter;
import im.xinda.youdu.sdk.segment.AudioSegment;
import im.xinda.youdu.sdk.segment.FileSegment;
import im.xinda.youdu.sdk.segment.ImageSegment;
import im.xinda.youdu.sdk.segment.MsgSegmentBase;
import im.xinda.youdu.sdk.segment.VideoSegment;
import im.xinda.youdu.sdk.utils.ACache;
import im.xinda.youdu.sdk.utils.TaskCallback;
import im.xinda.youdu.sdk.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AttachmentHttpManager
{
    private final DataManager mDataManager;
    /**
     * Last progress percentage posted for each file id, used to skip repeated values; an entry is
     * removed when that file's download finishes.
     */
    private HashMap<String, Integer> attachmentProgressMap = new HashMap<>();


    /**
     * Protected, so instances come from this package or subclasses, which supply the DataManager
     * that gives directories, keys and the SQLite managers.
     */
    protected AttachmentHttpManager(DataManager dataManager)
    {
        mDataManager = dataManager;
    }

    /**
     * Suffix that turns a video file id into the id of its preview attachment; downloadImage
     * strips it again before requesting the file.
     */
    public static String getVideoPreviewSuffix()
    {
        return "_preview";
    }

    /**
     * For example "abc" becomes "abc_preview".
     */
    public static String toVideoPreviewFileId(String videoFileId)
    {
        return videoFileId + getVideoPreviewSuffix();
    }

    /**
     * Joins directory and name, but returns the joined path only when its canonical form lies
     * strictly inside the directory. Returns null on null input or an IOException. For example,
     * directory "/data/a" with name "../b" resolves to "/data/b", which does not start with
     * "/data/a/", so the result is null. An empty name resolves to the directory itself and fails
     * the length check. The returned path is the joined string, not the canonical one.
     */
    private static String pathInDirectory(String directory, String name)
    {
        if (directory == null || name == null)
            return null;
        String path = directory + "/" + name;
        try {
            // An empty directory string is treated as the filesystem root.
            String basePath = new File(directory.isEmpty() ? File.separator : directory).getCanonicalPath();
            // Forcing a trailing separator stops a sibling such as "/data/ab" from matching the
            // base "/data/a".
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            String target = new File(path).getCanonicalPath();
            return target.startsWith(prefix) && target.length() > prefix.length() ? path : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * True only when a message attachment record exists for the id and its session is found and is
     * inter; callers use this to choose between two download endpoints.
     */
    public boolean isInterFile(String fileid)
    {
        MessageAttachmentInfo fileinfo = mDataManager.getAttachmentSQLiteManager().getMessageAttachmentsByFileId(fileid);
        if (fileinfo == null) {
            return false;
        }
        SessionInfo info = mDataManager.getSessionSQLiteManager().getSessionInfo(fileinfo.getSessionId(), true);
        return info != null && info.isInter();
    }

    /**
     * Fills id and name from the segment according to its content type, downloads and encrypts the
     * file to its mapped path, persists the result and returns the attachment. Returns null when
     * the type is not handled (the id stays null) or when no path is mapped.
     */
    public Attachment downloadAttachment(MsgSegmentBase segment)
    {
        Attachment attachment = new Attachment();
        final String filePath = Utils.getFilepath(mDataManager.getFileDirectoryMap(), segment);
        attachment.setAttachmenType(segment.getContentType().getValue());
        switch (segment.getContentType()) {
            case IMAGE: {
                ImageSegment imgSegment = (ImageSegment) segment;
                attachment.setFileId(imgSegment.getId());
                attachment.setName(imgSegment.getName());
            }
            break;
            case FILE:
            case SESSION_SPACE_FILE:
            case NET_DISK_FILE: {
                FileSegment fileSegment = (FileSegment) segment;
                attachment.setFileId(fileSegment.getId());
                attachment.setName(fileSegment.getName());
            }
            break;
            case AUDIO: {
                AudioSegment audioSegment = (AudioSegment) segment;
                attachment.setFileId(audioSegment.getId());
                attachment.setName(audioSegment.getName());
            }
            break;
            case VIDEO: {
                VideoSegment videoSegment = (VideoSegment) segment;
                attachment.setFileId(videoSegment.getId());
                attachment.setName(videoSegment.getName());
            }
            break;
            default:
                break;
        }

        if (attachment.getFileId() == null || filePath == null) {
            return null;
        }

        if (Logger.DEBUG) {
            Logger.debug("download file: " + attachment.getFileId());
        }
        // The endpoint depends on both the content type and whether the file belongs to an inter
        // session.
        final String url = Utils.getDownloadUrl(isInterFile(attachment.getFileId()), segment.getContentType());
        YDCipherHttp.downloadAndEncrypt(new YDURL.ID()
        {
            @Override
            public String getUrl()
            {
                return url;
            }
        }, attachment.getFileId(), mDataManager.getKey(), filePath, new YDHttpCallback<Boolean>()
        {
            @Override
            public Boolean onSuccess(YDHttpResponse result)
            {
                attachment.setFilePath(filePath);
                attachment.setFileState(Attachment.AttachmentState.READY.getValue());
                return true;
            }

            @Override
            public Boolean onFailure(YDHttpResponse result)
            {
                // Statuses 1000 and 1 mean the file is missing on the server; the path is cleared
                // so no stale path gets stored with that state.
                int errorCode = result.getJsonStatus();
                switch (errorCode) {
                    case 1000:
                    case 1:
                        attachment.setFilePath(null);
                        attachment.setFileState(Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue());
                        break;
                    default:
                        attachment.setFileState(Attachment.AttachmentState.FAILED.getValue());
                        Logger.error("download attachment failed，error code" + errorCode);
                        break;
                }
                return false;
            }
        }, segment.getContentType() == MsgSegmentBase.ContentType.AUDIO ? null : new CipherHttpCallback()
        {
            @Override
            public void OnProgress(double dltotal, double dlnow, double ultotal, double ulnow)
            {
                notifyAttachmentDownloadProgress(attachment.getFileId(), dltotal, dlnow);
            }
        });

        // Both READY and NOT_EXIST_IN_SVR are saved, so a missing file is remembered too. On
        // FAILED nothing is saved; only the state of the record returned by getAttachmentByFileId
        // is changed.
        if (attachment.getFileState() == Attachment.AttachmentState.READY.getValue() || attachment.getFileState() == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue()) {
            mDataManager.getAttachmentSQLiteManager().pushToCach(attachment);
            mDataManager.getAttachmentSQLiteManager().saveOrUpdateAttachment(attachment);
            // A finished video also gets a preview attachment generated from the downloaded file.
            if (segment.getContentType().equals(MsgSegmentBase.ContentType.VIDEO)) {
                saveVideoPreview(attachment.getFileId(), filePath);
            }
            // Session space and net disk files also get a message attachment record typed as FILE,
            // stamped with the current time and the downloaded length.
            if (segment.getContentType().equals(MsgSegmentBase.ContentType.SESSION_SPACE_FILE) || segment.getContentType().equals(MsgSegmentBase.ContentType.NET_DISK_FILE)) {
                MessageAttachmentInfo info = new MessageAttachmentInfo();
                info.setMsgTime(System.currentTimeMillis());
                info.setDisplayName(attachment.getName());
                info.setFileId(attachment.getFileId());
                info.setFileLength(FileUtils.getFileLength(filePath));
                info.setFileType(MsgSegmentBase.ContentType.FILE.getValue());
                List<MessageAttachmentInfo> list = new ArrayList<>();
                list.add(info);
                mDataManager.getAttachmentSQLiteManager().saveMessageAttachmentInfo(list);
            }
        } else if (attachment.getFileState() == Attachment.AttachmentState.FAILED.getValue()) {
            Attachment cachedattach = mDataManager.getAttachmentSQLiteManager().getAttachmentByFileId(attachment.getFileId());
            cachedattach.setFileState(attachment.getFileState());
        }
        // With notify false this only clears the progress entry and posts no finished
        // notification.
        notifyAttachmentDownloadFinished(attachment, false);
        return attachment;
    }

    /**
     * Converts bytes to a percentage clamped to 0..100: a total of 2048 with 512 done gives 25. A
     * zero total gives NaN when nothing is done, which casts to 0, and Infinity otherwise, which
     * casts to Integer.MAX_VALUE and clamps to 100. A notification is posted only when the value
     * differs from the last one for that id.
     */
    private void notifyAttachmentDownloadProgress(String fileId, double total, double now)
    {
        int progress = Math.max(0,(int)(100*now/total));
        progress = Math.min(100, progress);
        if(attachmentProgressMap == null)
            attachmentProgressMap = new HashMap<>();
        Integer lastProgress = attachmentProgressMap.get(fileId);
        if(lastProgress != null && progress == lastProgress)
            return;
        attachmentProgressMap.put(fileId, progress);
        NotificationCenter.post("DOWNLOAD_ATTACHMENT_PROGRESS", new Object[]{fileId, progress});
    }
    /**
     * When notify is true, posts the file id with the local path for READY, the marker
     * "FILE_NOT_IN_SERVER" for a missing file, or an empty string for any other state.
     */
    private void notifyAttachmentDownloadFinished(Attachment attachment, boolean notify){
        if(attachmentProgressMap != null)
            attachmentProgressMap.remove(attachment.getFileId());
        if(notify) {
            String filepath = "";
            if (attachment.getFileState() == Attachment.AttachmentState.READY.getValue())
                filepath = attachment.getFilePath();
            else if (attachment.getFileState() == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue())
                filepath = "FILE_NOT_IN_SERVER";
            NotificationCenter.post("DOWNLOAD_ATTACHMENT_FINISHED", new Object[]{attachment.getFileId(), filepath});
        }
    }

    /**
     * Downloads a message image at the given resolution; the resolution also becomes the
     * attachment's size type and picks the URL.
     */
    public Attachment downloadImage(ImageSegment imgSegment, int resolution)
    {
        final String url = Utils.getImageDownloadUrl(isInterFile(imgSegment.getId()), resolution);
        final String filePath = Utils.getFilepath(mDataManager.getFileDirectoryMap(), imgSegment);
        Attachment attachment = new Attachment();
        attachment.setSizeType(resolution);
        attachment.setFileId(imgSegment.getId());
        attachment.setAttachmenType(MsgSegmentBase.ContentType.IMAGE.getValue());
        attachment.setName(imgSegment.getName());
        return downloadImage(url, attachment, resolution, filePath);
    }

    /**
     * HD uses the large avatar endpoint and size type 1, otherwise the small one and 0. Neither
     * value is 2, so avatar downloads post no progress or finished notifications. Returns null
     * when the image id would resolve outside the avatar directory.
     */
    public Attachment downloadHead(ImageSegment imgSegment, boolean isHD)
    {
        String url = isHD ? YDURL.Avatar.DownloadLarge.getUrl() : YDURL.Avatar.DownloadSmall.getUrl();
        String filePath = pathInDirectory(mDataManager.getFileDirectory(FileUtils.PathType.Avatar), imgSegment.getId());
        if (filePath == null)
            return null;
        Attachment attachment = new Attachment();
        attachment.setSizeType(isHD ? 1 : 0);
        attachment.setFileId(imgSegment.getId());
        attachment.setAttachmenType(MsgSegmentBase.ContentType.HEAD.getValue());
        attachment.setName(imgSegment.getName());
        return downloadImage(url, attachment, isHD ? 1 : 0, filePath);
    }

    /**
     * Shared image download path. Returns null without touching state when the id is null or
     * ApiWrapper cannot create a cipher HTTP object for the URL.
     */
    public Attachment downloadImage(final String url, final Attachment attachment, final int resolution, final String filePath)
    {
        if (attachment.getFileId() == null)
            return null;

        // The parent directories of the target path are created before the download writes to it.
        FileUtils.makeDirectoryForFullPath(filePath);

        if (ApiWrapper.getInstance().createCipherHttp(url) == null)
            return null;

        // progress is only reported for the largest size
        CipherHttpCallback callback = null;
        // Resolution 2 is the only value that gets a progress callback; it is also the only one
        // that posts a finished notification below, so the two stay paired.
        if(resolution == 2)
            callback = new CipherHttpCallback()
        {
            @Override
            public void OnProgress(double dltotal, double dlnow, double ultotal, double ulnow)
            {
                notifyAttachmentDownloadProgress(attachment.getFileId(), dltotal, dlnow);
            }
        };

        YDCipherHttp.downloadAndEncrypt(new YDURL.ID()
        {
            @Override
            public String getUrl()
            {
                return url;
            }
        },
                attachment.getFileId().endsWith(getVideoPreviewSuffix()) ?
                        attachment.getFileId().substring(0, attachment.getFileId().length() - getVideoPreviewSuffix().length()) : attachment.getFileId(),
                mDataManager.getKey(), filePath, new YDHttpCallback<Boolean>()
                {
                    @Override
                    public Boolean onSuccess(YDHttpResponse result)
                    {
                        attachment.setFilePath(filePath);
                        attachment.setFileState(Attachment.AttachmentState.READY.getValue());
                        // Drops the thumbnail cached for this path and resolution so it is rebuilt
                        // from the new file.
                        ImagePresenter.deleteThumbnailFor(filePath, resolution);
                        return true;
                    }

                    @Override
                    public Boolean onFailure(YDHttpResponse result)
                    {
                        int errorCode = result.getJsonStatus();
                        switch (errorCode) {
                            case 1000:
                            case 1:
                                attachment.setFilePath(null);
                                attachment.setFileState(Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue());
                                break;
                            default:
                                attachment.setFileState(Attachment.AttachmentState.FAILED.getValue());
                                Logger.error("unkonw code " + errorCode);
                                break;
                        }
                        return null;
                    }
                }, callback);

        // Unlike downloadAttachment, a FAILED result here is neither saved nor written to an
        // existing cached record.
        if (attachment.getFileState() == Attachment.AttachmentState.READY.getValue() || attachment.getFileState() == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue()) {
            mDataManager.getAttachmentSQLiteManager().pushToCach(attachment);
            mDataManager.getAttachmentSQLiteManager().saveOrUpdateAttachment(attachment);
        }
        if(resolution == 2)
            notifyAttachmentDownloadFinished(attachment, true);
        return attachment;
    }

    /**
     * The pair holds the download URL first and the decryption key second, and the segment is cast
     * to FileSegment. The file is fetched into the Tmp directory, decrypted and unzipped with that
     * key into "<id>_qiniu", re-encrypted with the DataManager key to the final path, and then
     * both temporary files are deleted.
     */
    public Attachment downloadQiniuAttachment(MsgSegmentBase segment, Pair<String,String> downloadUrlAndKey)
    {
        final String downloadUrl = downloadUrlAndKey.first;
        final String downloadKey = downloadUrlAndKey.second;

        Attachment attachment = new Attachment();
        final String filePath = Utils.getFilepath(mDataManager.getFileDirectoryMap(), segment);
        FileSegment fileSegment = (FileSegment) segment;

        attachment.setFileId(fileSegment.getId());
        attachment.setAttachmenType(MsgSegmentBase.ContentType.QINIUFILE.getValue());
        attachment.setName(fileSegment.getName());

        if (attachment.getFileId() == null || filePath == null) {
            return null;
        }

        // The decrypted temporary path must lie inside the Tmp directory; otherwise the method
        // returns null before any download starts.
        final String decryptedfile = pathInDirectory(mDataManager.getFileDirectory(FileUtils.PathType.Tmp), fileSegment.getId() + "_qiniu");
        if (decryptedfile == null) {
            return null;
        }

        if (Logger.DEBUG) {
            Logger.debug("download file: " + attachment.getFileId());
        }
        final CipherHttpCallback callback = new CipherHttpCallback()
        {
            @Override
            public void OnProgress(double dltotal, double dlnow, double ultotal, double ulnow)
            {
                notifyAttachmentDownloadProgress(attachment.getFileId(), dltotal, dlnow);
            }
        };

        String result = Utils.downloadFile(downloadUrl, mDataManager.getFileDirectory(FileUtils.PathType.Tmp),
                fileSegment.getId(), new TaskCallback<Integer>()
                {
                    @Override
                    public void onFinished(Integer count)
                    {
                        // The count is passed against a total of 100, so it is read as a
                        // percentage: 40 posts 40, and anything above 100 posts 100.
                        callback.OnProgress(100, count, 100, 100);
                    }
                });
        if(StringUtils.isEmptyOrNull(result))
            attachment.setFileState(Attachment.AttachmentState.FAILED.getValue());
        else {
            // The && skips encryption when decryption fails; READY is set only when both steps
            // succeed.
            if(    CipherHttp.DecryptAndUnzipFile(result, downloadKey, decryptedfile)
                && CipherHttp.EncryptFile(decryptedfile, mDataManager.getKey(), filePath)
                ) {
                attachment.setFilePath(filePath);
                attachment.setFileState(Attachment.AttachmentState.READY.getValue());
            }
            // Both temporary files are deleted whether or not decryption and encryption succeeded.
            FileUtils.deleteFile(result);
            FileUtils.deleteFile(decryptedfile);
        }

        if (attachment.getFileState() == Attachment.AttachmentState.READY.getValue() || attachment.getFileState() == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue()) {
            mDataManager.getAttachmentSQLiteManager().pushToCach(attachment);
            mDataManager.getAttachmentSQLiteManager().saveOrUpdateAttachment(attachment);
        } else if (attachment.getFileState() == Attachment.AttachmentState.FAILED.getValue()) {
            Attachment cachedattach = mDataManager.getAttachmentSQLiteManager().getAttachmentByFileId(attachment.getFileId());
            cachedattach.setFileState(attachment.getFileState());
        }
        notifyAttachmentDownloadFinished(attachment, false);
        return attachment;
    }

    /**
     * Downloads an app logo from a fixed endpoint into the AppLogo directory. It uses resolution
     * 1, so no notifications are posted, and no name is set. Returns null when the id would
     * resolve outside that directory.
     */
    public Attachment downloadLogoImage(String logo_id)
    {
        String filePath = pathInDirectory(mDataManager.getFileDirectory(FileUtils.PathType.AppLogo), logo_id);
        if (filePath == null)
            return null;
        Attachment attachment = new Attachment();
        attachment.setSizeType(1);
        attachment.setFileId(logo_id);
        attachment.setAttachmenType(MsgSegmentBase.ContentType.LOGO.getValue());
        return downloadImage("/v3/api/jgapp/get.logo", attachment, 1, filePath);
    }

    /**
     * Generates the preview image from the downloaded video and records it as a READY
     * VIDEO_PREVIEW attachment. The attachment is keyed by the suffixed id, while its path in the
     * VideoPreview directory uses the plain video id.
     */
    public void saveVideoPreview(String fileid, String videopath)
    {
        ImagePresenter.createVideoPreview(videopath);
        Attachment attachment = new Attachment();
        attachment.setSizeType(2);
        attachment.setName(fileid);
        attachment.setFileId(toVideoPreviewFileId(fileid));
        attachment.setAttachmenType(MsgSegmentBase.ContentType.VIDEO_PREVIEW.getValue());
        attachment.setFilePath(mDataManager.getFileDirectory(FileUtils.PathType.VideoPreview) + "/" + fileid);
        attachment.setFileState(Attachment.AttachmentState.READY.getValue());
        mDataManager.getAttachmentSQLiteManager().pushToCach(attachment);
        mDataManager.getAttachmentSQLiteManager().saveOrUpdateAttachment(attachment);
    }

    /**
     * Picks the preview endpoint from the inter flag and stores the file under the plain video id,
     * keyed by the suffixed id that downloadImage strips back. It passes resolution 1 even though
     * the size type is 2, so no progress notifications are posted.
     */
    public Attachment downloadVideoPreviewImage(String vid_fileid)
    {
        String url = isInterFile(vid_fileid)? "/v3/api/jgfile/rca.download.video.pre" : "/v3/api/jgfile/download.video.preview";
        String filePath = pathInDirectory(mDataManager.getFileDirectory(FileUtils.PathType.VideoPreview), vid_fileid);
        if (filePath == null)
            return null;
        Attachment attachment = new Attachment();
        attachment.setSizeType(2);
        attachment.setName(vid_fileid);
        attachment.setFileId(toVideoPreviewFileId(vid_fileid));
        attachment.setAttachmenType(MsgSegmentBase.ContentType.VIDEO_PREVIEW.getValue());
        return downloadImage(url, attachment, 1, filePath);
    }

    /**
     * Posts the logo id with type custom_menu_logo and returns the "logo_str" string from the
     * response, or null on failure. A non-empty result is also cached in ACache under the logo id.
     */
    public String downloadMenuImage(final String logo_id)
    {
        String req = String.format("{\"logo_id\":\"%s\",\"logo_type\":\"custom_menu_logo\"}", logo_id);
        return YDCipherHttp.post(YDURL.Menu.MENU_LOGO, req, new YDHttpCallback<String>()
        {
            @Override
            public String onSuccess(YDHttpResponse result)
            {
                String logo_str = result.getJsonResult().getString("logo_str");
                if (!StringUtils.isEmptyOrNull(logo_str))
                    ACache.get(YDApiClient.INSTANCE.getContext()).put(logo_id, logo_str);
                return logo_str;
            }

            @Override
            public String onFailure(YDHttpResponse result)
            {
                return null;
            }
        });
    }
}

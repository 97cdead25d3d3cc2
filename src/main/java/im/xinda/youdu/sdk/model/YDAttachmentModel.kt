/*
 * Declares the abstract contract for chat attachments. It looks up cached or downloaded
 * attachments by file id and resolves local paths for images, previews, video covers and logos,
 * each with a download flag. It also saves images and videos to the album, clears temporary files
 * and reports how much space can be cleaned. Methods that take a TaskCallback hand back their
 * result through it. The others return at once, with a nullable result where nothing may be found.
 * The companion holds the notification keys for download progress, download completion and
 * month-old file cleanup.
 */
package im.xinda.youdu.sdk.model

import android.util.Pair

import im.xinda.youdu.sdk.datastructure.tables.Attachment
import im.xinda.youdu.sdk.datastructure.tables.MessageAttachmentInfo
import im.xinda.youdu.sdk.item.ChatImageInfo
import im.xinda.youdu.sdk.segment.MsgSegmentBase
import im.xinda.youdu.sdk.utils.File
import im.xinda.youdu.sdk.utils.TaskCallback

import java.util.ArrayList
import java.util.HashSet

/**
 * Attachment Model
 */

abstract class YDAttachmentModel {

    /**
     * 这个方法将会把/temp/下所有和数据库无关的文件清除掉
     */
    abstract fun clearTemporaryFile(callback: TaskCallback<Pair<Int, Long>>)

    /**
     * 获取已被缓存或下载的有效附件信息，这些附件都是目前还在有效时间内的
     */
    abstract fun requestFiles(fileIds: List<String>, callback: TaskCallback<List<Attachment>>)

    /**
     * 获取带名称的已被缓存或下载的有效附件信息。这些附件都是目前还在有效时间内的
     */
    abstract fun requestFilesWithName(fileIds: ArrayList<Pair<String, String>>, callback: TaskCallback<List<Attachment>>)

    /**
     * 同上，不过是只获取单个的附件
     */
    abstract fun requestFile(fileId: String): Attachment?

    /**
     * 获取所有可用的图片文件
     */
    abstract fun fetchImageAttachments(callback: TaskCallback<List<ChatImageInfo>>)

    /**
     * 获取所有可用的非图片文件，排除掉已经删除的文件
     */
    abstract fun fetchNoneImageAttachments(callback: TaskCallback<List<File>>, vararg sessionIds: String)

    /**
     * 返回差不多peer当月32天之前可清理掉的文件长度之和
     * 不会考虑不在软链目录中的文件，也不会考虑不可用的文件
     */
    abstract fun countYouduUsable(callback: TaskCallback<Long>)


    /**
     * 获取图片的状态
     * pair.first 是图片的路径
     * pair.second 是图片的状态
     */
    abstract fun getImagePath(fileId: String, sizeType: Int, download: Boolean): Pair<String, Int>?


    /**
     * 获取预览图
     * 与getImagePath类似
     */
    abstract fun getPreviewPath(fileId: String, download: Boolean): Pair<String, Int>?

    /**
     * 获取图片的预览路径，在已知图片的路径的情况下
     */
    abstract fun getResizePath(fileId: String, download: Boolean): String?

    /**
     * 获取图片的原图路径
     */
    abstract fun getOriginalPath(fileId: String, download: Boolean): String?

    /**
     * 获取普通文件状态
     */
    abstract fun getFilePath(fileId: String, fileName: String, isQiniuFile: Boolean, contentType: MsgSegmentBase.ContentType, download: Boolean): Attachment?

    /**
     * 获取视频封面
     */
    abstract fun getVideoPreviewPath(videoFileId: String, download: Boolean): String?



    /**
     * 离线预览，获取应用图标
     */
    abstract fun getAppLogo(logoId: String, download: Boolean): String?

    /**
     * 离线预览，获取Menu图标
     */
    abstract fun getMenuLogo(logoId: String, download: Boolean): String?

    /**
     * 保存图片到安卓相册
     */
    abstract fun saveImageToAlbum(fileIds: List<String>, callback: TaskCallback<Boolean>)

    /**
     * 保存视频到安卓相册
     */
    abstract fun saveVideoToAlbum(videoPath: String, callback: TaskCallback<Boolean>)

    /**
     * Takes the ids as a HashSet, so each id is passed at most once. The outcome arrives through
     * the callback as a list of strings.
     */
    abstract fun shareImageToExternalApp(fileIds: HashSet<String>, callback: TaskCallback<ArrayList<String>>)

    /**
     * Takes a decryption path and reports a single Boolean through the callback.
     */
    abstract fun recoverFileIfModified(decryptionPath: String, callback: TaskCallback<Boolean>)

    /**
     * Takes the session id and maxMsgId with the same shape as the next method. This one covers
     * both images and videos, while the next covers images only.
     */
    abstract fun findImageAndVideoMessageAttachmentInfo(sessionId: String, maxMsgId: Long, callback: TaskCallback<List<MessageAttachmentInfo>>)

    /**
     * Images-only counterpart of the method above. It has the same parameters and the same
     * callback result type.
     */
    abstract fun findImageMessageAttachmentInfo(sessionId: String, maxMsgId: Long, callback:TaskCallback<List<MessageAttachmentInfo>>)

    /**
     * These three lookups by file id are synchronous. Their return types are nullable, so callers
     * must handle a missing record.
     */
    abstract fun getMessageAttachmentsByFileId(fileId: String): MessageAttachmentInfo?
    abstract fun findMessageAttachmentInfo(fileId: String): MessageAttachmentInfo?
    abstract fun findAttachmentByFileId(fileId: String): Attachment?


    companion object {

        /**
         * 当文件不在服务器上的时候会发出这个通知
         */
        const val NOT_IN_SERVER = "FILE_NOT_IN_SERVER"

        /**
         * 下载文件进度回调
         */
        const val DOWNLOAD_ATTACHMENT_PROGRESS = "DOWNLOAD_ATTACHMENT_PROGRESS"

        /**
         * 下载文件完成回调 包括下载成功和失败状况
         */
        const val DOWNLOAD_ATTACHMENT_FINISHED = "DOWNLOAD_ATTACHMENT_FINISHED"

        /**
         * NOTIFICATION_TOTAL_FILE_LENGTH_OF_ONE_MONTH_EARLIEAR 返回清理一月前的文件的大小
         * NOTIFICATION_COLLECTED_FILEIDS 返回所有一月前的文件的 id
         */
        const val NOTIFICATION_TOTAL_FILE_LENGTH_OF_ONE_MONTH_EARLIEAR = "NOTIFICATION_TOTAL_FILE_LENGTH_OF_ONE_MONTH_EARLIEAR"
        /**
         * 回传当前的文件的删除进度
         */
        const val NOTIFICATION_DELETE_FILE__OF_ONE_MONTH_EARLIEAR_PROGRESS = "NOTIFICATION_DELETE_FILE__OF_ONE_MONTH_EARLIEAR_PROGRESS"

        /**
         * 删除文件完毕
         */
        const val NOTIFICATION_ONE_MONTH_EARLIEAR_FILE_DELETE_FINISHED = "NOTIFICATION_ONE_MONTH_EARLIEAR_FILE_DELETE_FINISHED"

        // Described together with NOTIFICATION_TOTAL_FILE_LENGTH_OF_ONE_MONTH_EARLIEAR in the
        // comment above. Like every key in this companion, its string value equals its own name.
        const val NOTIFICATION_COLLECTED_FILEIDS = "NOTIFICATION_COLLECTED_FILEIDS"


    }
}

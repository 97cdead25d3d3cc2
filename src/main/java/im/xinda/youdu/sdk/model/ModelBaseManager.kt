/*
 * Declares the contract for a manager that stores error codes per request, reports whether the
 * databases exist, and exposes the account info. It also provides one accessor per feature model
 * and file directories by path type. Every accessor returns a nullable value, so callers must
 * handle a missing model or account.
 */
package im.xinda.youdu.sdk.model

import im.xinda.youdu.sdk.lib.utils.FileUtils
import im.xinda.youdu.sdk.storage.YDAccountInfo

abstract class ModelBaseManager {

    /**
     * Records an error code keyed by request id, which getErrorCode later reads back.
     */
    abstract fun setErrorCode(requestId: String, errorCode: Int)
    abstract fun getErrorCode(requestId: String): Int

    abstract fun dbsIsCreated(): Boolean

    /**
     * Returns null when no account info is available.
     */
    abstract fun getYdAccountInfo(): YDAccountInfo?
    abstract fun getStateModel(): YDStateModel?
    abstract fun getChannelModel(): YDChannelModel?
    abstract fun getOtherModel(): YDOtherModel?
    abstract fun getAvatarModel(): YDAvatarModel?
    abstract fun getMsgModel(): YDMessageModel?
    abstract fun getOrgModel(): YDOrgModel?
    abstract fun getSessionModel(): YDSessionModel?
    abstract fun getSearchModel(): YDSearchModel?
    abstract fun getSelectModel(): YDSelectModel?
    abstract fun getAttachmentModel(): YDAttachmentModel?
    abstract fun getReactionModel(): YDReactionModel?
    abstract fun getMonitorModel(): YDMonitorModel?
    abstract fun getUploadModel(): YDUploadModel?
    abstract fun getSpeechModel(): YDSpeechRecognitionModel?
    abstract fun getTranslateModel(): YDTranslateModel?
    abstract fun getMeetingModel(): YDMeetingModel?
    abstract fun getSettingModel(): YDSettingModel?
    abstract fun getCollectionModel(): YDCollectionModel?
    abstract fun getOpenViduModel(): YDOpenViduModel?
    abstract fun getAssistantModel(): YDAssistantModel?
    abstract fun getUpgradeModel(): YDUpgradeModel?
    abstract fun getApplicationSessionModel(): YDApplicationSessionModel?
    abstract fun getAgoraModel(): AgoraModel?
    abstract fun getGroupTalkieModel(): YDGroupTalkieModel?

    abstract fun getFileDirectory(pathType:FileUtils.PathType):String?
}

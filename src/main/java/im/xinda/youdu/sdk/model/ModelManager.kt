package im.xinda.youdu.sdk.model

import im.xinda.youdu.sdk.lib.utils.FileUtils
import im.xinda.youdu.sdk.storage.DataManager
import im.xinda.youdu.sdk.storage.YDAccountInfo
import java.util.concurrent.ConcurrentHashMap

class ModelManager internal constructor(accountInfo: YDAccountInfo) : ModelBaseManager() {
    private var meetingModel: YDMeetingModel? = null

    private var msgModel: YDMessageModel? = null

    private var upgradeModel: YDUpgradeModel? = null

    private var searchModel: YDSearchModel? = null

    private var collectionModel: YDCollectionModel? = null

    private var orgModel: YDOrgModel? = null

    private var sessionModel: YDSessionModel? = null

    private var stateModel: YDStateModel? = null

    private var selectModel: YDSelectModel? = null

    private var settingModel: YDSettingModel? = null

    private var attachmentModel: AttachmentModel? = null

    private var otherModel: YDOtherModel? = null

    private var avatarModel: YDAvatarModel? = null

    private var reactionModel: YDReactionModel? = null
    private var uploadModel: YDUploadModel? = null

    private var speechRecognitionModel: YDSpeechRecognitionModel? = null

    private var assistantModel: YDAssistantModel? = null

    private var channelModel: YDChannelModel? = null

    private var applicationSessionModel: YDApplicationSessionModel? = null

    private var agoraModel: AgoraModel? = null

    private var groupTalkieModel: YDGroupTalkieModel? = null

    private var monitorModel: MonitorModel? = null

    private var openViduModel: YDOpenViduModel? = null

    private var translateModel: YDTranslateModel? = null

    var accountInfo: YDAccountInfo = accountInfo
        private set
    private val errorCodeMap = ConcurrentHashMap<String, Int>()
    val dataManager: DataManager
    override fun getOrgModel(): YDOrgModel {
        if (orgModel == null) {
            synchronized(this) {
                if (orgModel == null) {
                    orgModel = OrgModel(this)
                }
            }
        }
        return orgModel!!
    }

    override fun getSessionModel(): YDSessionModel {
        if (sessionModel == null) {
            synchronized(this) {
                if (sessionModel == null) {
                    sessionModel = SessionModel(this)
                }
            }
        }
        return sessionModel!!
    }

    override fun getStateModel(): YDStateModel {
        if (stateModel == null) {
            synchronized(this) {
                if (stateModel == null) {
                    stateModel = StateModel(this)
                }
            }
        }
        return stateModel!!
    }

    override fun getMsgModel(): YDMessageModel {
        if (msgModel == null) {
            synchronized(this) {
                if (msgModel == null) {
                    msgModel = MsgModel(this)
                }
            }
        }
        return msgModel!!
    }

    override fun getUpgradeModel(): YDUpgradeModel {
        if (upgradeModel == null) {
            synchronized(this) {
                if (upgradeModel == null) {
                    upgradeModel = UpgradeModel(this)
                }
            }
        }
        return upgradeModel!!
    }

    override fun getSearchModel(): YDSearchModel {
        if (searchModel == null) {
            synchronized(this) {
                if (searchModel == null) {
                    searchModel = SearchModel(this)
                }
            }
        }
        return searchModel!!
    }

    override fun getCollectionModel(): YDCollectionModel {
        if (collectionModel == null) {
            synchronized(this) {
                if (collectionModel == null) {
                    collectionModel = CollectionModel(this)
                }
            }
        }
        return collectionModel!!
    }

    override fun getSelectModel(): YDSelectModel {
        if (selectModel == null) {
            synchronized(this) {
                if (selectModel == null) {
                    selectModel = SelectModel(this)
                }
            }
        }
        return selectModel!!
    }

    override fun getSettingModel(): YDSettingModel {
        if (settingModel == null) {
            synchronized(this) {
                if (settingModel == null) {
                    settingModel = SettingModel(this)
                }
            }
        }
        return settingModel!!
    }



    override fun getAttachmentModel(): AttachmentModel {
        if (attachmentModel == null) {
            synchronized(this) {
                if (attachmentModel == null) {
                    attachmentModel = AttachmentModel(this)
                }
            }
        }
        return attachmentModel!!
    }

    override fun getOtherModel(): YDOtherModel {
        if (otherModel == null) {
            synchronized(this) {
                if (otherModel == null) {
                    otherModel = OtherModel(this)
                }
            }
        }
        return otherModel!!
    }

    override fun getAvatarModel(): YDAvatarModel {
        if (avatarModel == null) {
            synchronized(this) {
                if (avatarModel == null) {
                    avatarModel = AvatarModel(this)
                }
            }
        }
        return avatarModel!!
    }

    override fun getUploadModel(): YDUploadModel {
        if (uploadModel == null) {
            synchronized(this) {
                if (uploadModel == null) {
                    uploadModel = UploadModel(this)
                }
            }
        }
        return uploadModel!!
    }

    override fun getAssistantModel(): YDAssistantModel {
        if (assistantModel == null) {
            synchronized(this) {
                if (assistantModel == null) {
                    assistantModel = AssistantModel(this)
                }
            }
        }
        return assistantModel!!
    }

    override fun getApplicationSessionModel(): YDApplicationSessionModel {
        if (applicationSessionModel == null) {
            synchronized(this) {
                if (applicationSessionModel == null) {
                    applicationSessionModel = ApplicationSessionModel(this)
                }
            }
        }
        return applicationSessionModel!!
    }

    override fun getAgoraModel(): AgoraModel {
        if (agoraModel == null) {
            synchronized(this) {
                if (agoraModel == null) {
                    agoraModel = AgoraModel(this)
                }
            }
        }
        return agoraModel!!
    }


    override fun getOpenViduModel(): YDOpenViduModel {
        if (openViduModel == null) {
            synchronized(this) {
                if (openViduModel == null) {
                    openViduModel = OpenViduModel(this)
                }
            }
        }
        return openViduModel!!
    }

    override fun getMonitorModel(): MonitorModel {
        if (monitorModel == null) {
            synchronized(this) {
                if (monitorModel == null) {
                    monitorModel = MonitorModel(this)
                }
            }
        }
        return monitorModel!!
    }

    override fun getFileDirectory(pathType: FileUtils.PathType): String {
        return dataManager.getFileDirectory(pathType)
    }

    override fun getYdAccountInfo(): YDAccountInfo {
        return accountInfo
    }

    override fun dbsIsCreated(): Boolean {
        val dataManager = AppModel.getModelMgr().dataManager
        return dataManager.sessionSQLiteManager.isCreated && dataManager.messageSQLiteManager.isCreated
                && dataManager.orgDataSQLiteManager.isCreated && dataManager.orgDataSQLiteManager.isLocalOrgCreated
    }

    override fun setErrorCode(requestId: String, errorCode: Int) {
        errorCodeMap[requestId] = errorCode

    }

    override fun getErrorCode(requestId: String): Int {
        return if (errorCodeMap[requestId] != null) errorCodeMap[requestId]!! else -1
    }

    override fun getTranslateModel(): YDTranslateModel {
        if (translateModel == null) {
            synchronized(this) {
                if (translateModel == null) {
                    translateModel = when (YDTranslateModel.USE_TRANSLATE_TYPE) {
                        2 ->
                            TranslateModel2(this)
                        else -> {
                            TranslateModel(this)
                        }
                    }
                }
            }
        }
        return translateModel!!
    }

    override fun getGroupTalkieModel(): YDGroupTalkieModel {
        if (groupTalkieModel == null) {
            synchronized(this) {
                if (groupTalkieModel == null) {
                    groupTalkieModel = GroupTalkieModel(this)
                }
            }
        }
        return groupTalkieModel!!
    }

    override fun getReactionModel(): YDReactionModel {
        if (reactionModel == null) {
            synchronized(this) {
                if (reactionModel == null) {
                    reactionModel = ReactionModel(this)
                }
            }
        }
        return reactionModel!!
    }

    override fun getChannelModel(): YDChannelModel {
        if (channelModel == null) {
            synchronized(this) {
                if (channelModel == null) {
                    channelModel = ChannelModel(this)
                }
            }
        }
        return channelModel!!
    }

    override fun getMeetingModel(): YDMeetingModel {
        if (meetingModel == null) {
            synchronized(this) {
                if (meetingModel == null) {
                    meetingModel = MeetingModel(this)
                }
            }
        }
        return meetingModel!!
    }

    override fun getSpeechModel(): YDSpeechRecognitionModel {
        if (speechRecognitionModel == null) {
            synchronized(this) {
                if (speechRecognitionModel == null) {
                    speechRecognitionModel = SpeechRecognitionModel(this)
                }
            }
        }
        return speechRecognitionModel!!
    }

    fun setYdAccountInfo(accountInfo: YDAccountInfo) {
        this.accountInfo = YDAccountInfo(accountInfo)
        dataManager.setYdAccountInfo(accountInfo)
    }

    init {
        this.accountInfo = YDAccountInfo(accountInfo)
        this.dataManager = DataManager(this.accountInfo)
    }
}

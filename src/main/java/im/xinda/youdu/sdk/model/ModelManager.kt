/*
 * Holds one account's data manager and builds each feature model on first request, passing itself
 * to the model's constructor so models can reach each other and the shared storage through it.
 * Each getter checks its nullable field, then locks on this manager and checks again before
 * constructing, so a model is built once per manager and later calls return that same instance.
 * The read-only properties forward to those getters. The account info and data manager are set up
 * in init, and a concurrent map keeps integer error codes keyed by request id.
 */
package im.xinda.youdu.sdk.model

import im.xinda.youdu.sdk.lib.utils.FileUtils
import im.xinda.youdu.sdk.storage.DataManager
import im.xinda.youdu.sdk.storage.YDAccountInfo
import java.util.concurrent.ConcurrentHashMap

/**
 * The constructor is internal, so only code in this module can create a manager; init replaces the
 * account info it receives with a new YDAccountInfo built from it.
 */
class ModelManager internal constructor(accountInfo: YDAccountInfo) : ModelBaseManager() {
    /**
     * Each nullable model field below stays null until its getter is first called; nothing in this
     * class sets one back to null, so a built model lives as long as this manager.
     */
    private var mMeetingModel: YDMeetingModel? = null

    private var mMsgModel: YDMessageModel? = null

    private var mUpgradeModel: YDUpgradeModel? = null

    private var mSearchModel: YDSearchModel? = null

    private var mCollectionModel: YDCollectionModel? = null

    private var mOrgModel: YDOrgModel? = null

    private var mSessionModel: YDSessionModel? = null

    private var mStateModel: YDStateModel? = null

    private var mSelectModel: YDSelectModel? = null

    private var mSettingModel: YDSettingModel? = null

    private var mAttachmentModel: AttachmentModel? = null

    private var mOtherModel: YDOtherModel? = null

    private var mAvatarModel: YDAvatarModel? = null

    private var mReactionModel: YDReactionModel? = null
    private var mUploadModel: YDUploadModel? = null

    private var mSpeechRecognitionModel: YDSpeechRecognitionModel? = null

    private var mAssistantModel: YDAssistantModel? = null

    private var mChannelModel: YDChannelModel? = null

    private var mApplicationSessionModel: YDApplicationSessionModel? = null

    private var mAgoraModel: AgoraModel? = null

    private var mGroupTalkieModel: YDGroupTalkieModel? = null

    private var mMonitorModel: MonitorModel? = null

    private var mOpenViduModel: YDOpenViduModel? = null

    private var mTranslateModel: YDTranslateModel? = null

    /**
     * Starts as the constructor argument and is overwritten in init; other code can read it, but
     * after construction only setYdAccountInfo changes it.
     */
    var accountInfo: YDAccountInfo = accountInfo
        private set
    // Kotlin callers read these as properties (modelManager.orgModel), Java and others call the getters.
    @get:JvmName("orgModelProperty") val orgModel: YDOrgModel get() = getOrgModel()
    @get:JvmName("sessionModelProperty") val sessionModel: YDSessionModel get() = getSessionModel()
    @get:JvmName("stateModelProperty") val stateModel: YDStateModel get() = getStateModel()
    @get:JvmName("msgModelProperty") val msgModel: YDMessageModel get() = getMsgModel()
    @get:JvmName("upgradeModelProperty") val upgradeModel: YDUpgradeModel get() = getUpgradeModel()
    @get:JvmName("searchModelProperty") val searchModel: YDSearchModel get() = getSearchModel()
    @get:JvmName("collectionModelProperty") val collectionModel: YDCollectionModel get() = getCollectionModel()
    @get:JvmName("selectModelProperty") val selectModel: YDSelectModel get() = getSelectModel()
    @get:JvmName("settingModelProperty") val settingModel: YDSettingModel get() = getSettingModel()
    @get:JvmName("attachmentModelProperty") val attachmentModel: AttachmentModel get() = getAttachmentModel()
    @get:JvmName("otherModelProperty") val otherModel: YDOtherModel get() = getOtherModel()
    @get:JvmName("avatarModelProperty") val avatarModel: YDAvatarModel get() = getAvatarModel()
    @get:JvmName("uploadModelProperty") val uploadModel: YDUploadModel get() = getUploadModel()
    @get:JvmName("assistantModelProperty") val assistantModel: YDAssistantModel get() = getAssistantModel()
    @get:JvmName("applicationSessionModelProperty") val applicationSessionModel: YDApplicationSessionModel get() = getApplicationSessionModel()
    @get:JvmName("agoraModelProperty") val agoraModel: AgoraModel get() = getAgoraModel()
    @get:JvmName("openViduModelProperty") val openViduModel: YDOpenViduModel get() = getOpenViduModel()
    @get:JvmName("monitorModelProperty") val monitorModel: MonitorModel get() = getMonitorModel()
    /**
     * Returns the same object as accountInfo, since getYdAccountInfo just hands back that
     * property.
     */
    @get:JvmName("ydAccountInfoProperty") val ydAccountInfo: YDAccountInfo get() = getYdAccountInfo()
    @get:JvmName("translateModelProperty") val translateModel: YDTranslateModel get() = getTranslateModel()
    @get:JvmName("groupTalkieModelProperty") val groupTalkieModel: YDGroupTalkieModel get() = getGroupTalkieModel()
    @get:JvmName("reactionModelProperty") val reactionModel: YDReactionModel get() = getReactionModel()
    @get:JvmName("channelModelProperty") val channelModel: YDChannelModel get() = getChannelModel()
    @get:JvmName("meetingModelProperty") val meetingModel: YDMeetingModel get() = getMeetingModel()
    @get:JvmName("speechModelProperty") val speechModel: YDSpeechRecognitionModel get() = getSpeechModel()
    /**
     * A concurrent map, so setErrorCode and getErrorCode can run on different threads without this
     * class taking a lock.
     */
    private val errorCodeMap = ConcurrentHashMap<String, Int>()
    /**
     * Assigned only in init, from the account info built there; getFileDirectory and
     * setYdAccountInfo go through it.
     */
    val dataManager: DataManager
    override fun getOrgModel(): YDOrgModel {
        // The first check skips the lock once the model exists; the second check inside
        // synchronized(this) stops a thread that also saw null, and waited for the lock, from
        // building a second OrgModel.
        if (mOrgModel == null) {
            synchronized(this) {
                if (mOrgModel == null) {
                    mOrgModel = OrgModel(this)
                }
            }
        }
        // The !! holds because, if the field was null, it was set inside the lock just above.
        return mOrgModel!!
    }

    override fun getSessionModel(): YDSessionModel {
        if (mSessionModel == null) {
            synchronized(this) {
                if (mSessionModel == null) {
                    mSessionModel = SessionModel(this)
                }
            }
        }
        return mSessionModel!!
    }

    override fun getStateModel(): YDStateModel {
        if (mStateModel == null) {
            synchronized(this) {
                if (mStateModel == null) {
                    mStateModel = StateModel(this)
                }
            }
        }
        return mStateModel!!
    }

    override fun getMsgModel(): YDMessageModel {
        // Same two-check pattern as getOrgModel; every model getter in this class locks on the
        // manager itself, so two different models being built at once still take turns.
        if (mMsgModel == null) {
            synchronized(this) {
                if (mMsgModel == null) {
                    mMsgModel = MsgModel(this)
                }
            }
        }
        return mMsgModel!!
    }

    override fun getUpgradeModel(): YDUpgradeModel {
        if (mUpgradeModel == null) {
            synchronized(this) {
                if (mUpgradeModel == null) {
                    mUpgradeModel = UpgradeModel(this)
                }
            }
        }
        return mUpgradeModel!!
    }

    override fun getSearchModel(): YDSearchModel {
        if (mSearchModel == null) {
            synchronized(this) {
                if (mSearchModel == null) {
                    mSearchModel = SearchModel(this)
                }
            }
        }
        return mSearchModel!!
    }

    override fun getCollectionModel(): YDCollectionModel {
        if (mCollectionModel == null) {
            synchronized(this) {
                if (mCollectionModel == null) {
                    mCollectionModel = CollectionModel(this)
                }
            }
        }
        return mCollectionModel!!
    }

    override fun getSelectModel(): YDSelectModel {
        if (mSelectModel == null) {
            synchronized(this) {
                if (mSelectModel == null) {
                    mSelectModel = SelectModel(this)
                }
            }
        }
        return mSelectModel!!
    }

    override fun getSettingModel(): YDSettingModel {
        if (mSettingModel == null) {
            synchronized(this) {
                if (mSettingModel == null) {
                    mSettingModel = SettingModel(this)
                }
            }
        }
        return mSettingModel!!
    }



    /**
     * Unlike most getters here, the field and the return type are the concrete AttachmentModel
     * class rather than an interface type.
     */
    override fun getAttachmentModel(): AttachmentModel {
        if (mAttachmentModel == null) {
            synchronized(this) {
                if (mAttachmentModel == null) {
                    mAttachmentModel = AttachmentModel(this)
                }
            }
        }
        return mAttachmentModel!!
    }

    override fun getOtherModel(): YDOtherModel {
        if (mOtherModel == null) {
            synchronized(this) {
                if (mOtherModel == null) {
                    mOtherModel = OtherModel(this)
                }
            }
        }
        return mOtherModel!!
    }

    override fun getAvatarModel(): YDAvatarModel {
        if (mAvatarModel == null) {
            synchronized(this) {
                if (mAvatarModel == null) {
                    mAvatarModel = AvatarModel(this)
                }
            }
        }
        return mAvatarModel!!
    }

    override fun getUploadModel(): YDUploadModel {
        if (mUploadModel == null) {
            synchronized(this) {
                if (mUploadModel == null) {
                    mUploadModel = UploadModel(this)
                }
            }
        }
        return mUploadModel!!
    }

    override fun getAssistantModel(): YDAssistantModel {
        if (mAssistantModel == null) {
            synchronized(this) {
                if (mAssistantModel == null) {
                    mAssistantModel = AssistantModel(this)
                }
            }
        }
        return mAssistantModel!!
    }

    override fun getApplicationSessionModel(): YDApplicationSessionModel {
        if (mApplicationSessionModel == null) {
            synchronized(this) {
                if (mApplicationSessionModel == null) {
                    mApplicationSessionModel = ApplicationSessionModel(this)
                }
            }
        }
        return mApplicationSessionModel!!
    }

    /**
     * Like the attachment getter, this returns the concrete AgoraModel class.
     */
    override fun getAgoraModel(): AgoraModel {
        if (mAgoraModel == null) {
            synchronized(this) {
                if (mAgoraModel == null) {
                    mAgoraModel = AgoraModel(this)
                }
            }
        }
        return mAgoraModel!!
    }


    override fun getOpenViduModel(): YDOpenViduModel {
        if (mOpenViduModel == null) {
            synchronized(this) {
                if (mOpenViduModel == null) {
                    mOpenViduModel = OpenViduModel(this)
                }
            }
        }
        return mOpenViduModel!!
    }

    override fun getMonitorModel(): MonitorModel {
        if (mMonitorModel == null) {
            synchronized(this) {
                if (mMonitorModel == null) {
                    mMonitorModel = MonitorModel(this)
                }
            }
        }
        return mMonitorModel!!
    }

    override fun getFileDirectory(pathType: FileUtils.PathType): String {
        // The returned path depends only on pathType and on how the data manager resolves it for
        // this account.
        return dataManager.getFileDirectory(pathType)
    }

    override fun getYdAccountInfo(): YDAccountInfo {
        return accountInfo
    }

    override fun dbsIsCreated(): Boolean {
        // Reads the data manager through AppModel.getModelMgr() instead of this instance's field.
        // Returns true only when the session, message and org databases report created and the
        // local org data does too; && short-circuits, so the first false flag ends the check.
        val dataManager = AppModel.getModelMgr().dataManager
        return dataManager.sessionSQLiteManager.isCreated && dataManager.messageSQLiteManager.isCreated
                && dataManager.orgDataSQLiteManager.isCreated && dataManager.orgDataSQLiteManager.isLocalOrgCreated
    }

    override fun setErrorCode(requestId: String, errorCode: Int) {
        // A second call with the same requestId overwrites the earlier code.
        errorCodeMap[requestId] = errorCode

    }

    override fun getErrorCode(requestId: String): Int {
        // -1 means no code was stored for this id; after setErrorCode("r1", 5), getErrorCode("r1")
        // is 5, while an id never set, such as "r2", gives -1.
        return if (errorCodeMap[requestId] != null) errorCodeMap[requestId]!! else -1
    }

    override fun getTranslateModel(): YDTranslateModel {
        if (mTranslateModel == null) {
            synchronized(this) {
                if (mTranslateModel == null) {
                    // The variant is chosen once, at the first call: USE_TRANSLATE_TYPE of 2
                    // builds TranslateModel2, any other value builds TranslateModel. Changing the
                    // value later does not swap the instance already stored.
                    mTranslateModel = when (YDTranslateModel.USE_TRANSLATE_TYPE) {
                        2 ->
                            TranslateModel2(this)
                        else -> {
                            TranslateModel(this)
                        }
                    }
                }
            }
        }
        return mTranslateModel!!
    }

    override fun getGroupTalkieModel(): YDGroupTalkieModel {
        if (mGroupTalkieModel == null) {
            synchronized(this) {
                if (mGroupTalkieModel == null) {
                    mGroupTalkieModel = GroupTalkieModel(this)
                }
            }
        }
        return mGroupTalkieModel!!
    }

    override fun getReactionModel(): YDReactionModel {
        if (mReactionModel == null) {
            synchronized(this) {
                if (mReactionModel == null) {
                    mReactionModel = ReactionModel(this)
                }
            }
        }
        return mReactionModel!!
    }

    override fun getChannelModel(): YDChannelModel {
        if (mChannelModel == null) {
            synchronized(this) {
                if (mChannelModel == null) {
                    mChannelModel = ChannelModel(this)
                }
            }
        }
        return mChannelModel!!
    }

    /**
     * Same pattern; MeetingModel is constructed only when this getter or the meetingModel property
     * is first used.
     */
    override fun getMeetingModel(): YDMeetingModel {
        if (mMeetingModel == null) {
            synchronized(this) {
                if (mMeetingModel == null) {
                    mMeetingModel = MeetingModel(this)
                }
            }
        }
        return mMeetingModel!!
    }

    override fun getSpeechModel(): YDSpeechRecognitionModel {
        if (mSpeechRecognitionModel == null) {
            synchronized(this) {
                if (mSpeechRecognitionModel == null) {
                    mSpeechRecognitionModel = SpeechRecognitionModel(this)
                }
            }
        }
        return mSpeechRecognitionModel!!
    }

    fun setYdAccountInfo(accountInfo: YDAccountInfo) {
        // The property receives a newly built YDAccountInfo, while the data manager is given the
        // caller's argument itself, so the two hold different objects after this call.
        this.accountInfo = YDAccountInfo(accountInfo)
        dataManager.setYdAccountInfo(accountInfo)
    }

    init {
        // init runs after the property initializers above, so errorCodeMap already exists here;
        // the data manager is built from the new account info object, and it and accountInfo refer
        // to that same object until setYdAccountInfo is called.
        this.accountInfo = YDAccountInfo(accountInfo)
        this.dataManager = DataManager(this.accountInfo)
    }
}

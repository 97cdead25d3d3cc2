/*
 * Keeps the list of user gids watched for online status in step with the server, and turns pushed
 * immediate-event payloads into updates on the other models. Add and remove requests run on the
 * global executor. Each one asks the server first, and only if the server accepts does it copy the
 * cached list, change it and save it again. onImmediateEvent decodes a UTF-8 JSON payload and
 * reads its integer type and its content object. It hands each known type to the matching model in
 * modelManager and ignores unknown types. pullAndSaveAttentionUserList is the only public method
 * here that runs on the caller's thread.
 */
package im.xinda.youdu.sdk.model

import com.alibaba.fastjson.JSONObject
import im.xinda.youdu.sdk.R
import im.xinda.youdu.sdk.datastructure.tables.SessionInfo
import im.xinda.youdu.sdk.datastructure.tables.UserInfo
import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.sdk.item.AgoraInfo
import im.xinda.youdu.sdk.item.ImmediateEventInfo
import im.xinda.youdu.sdk.lib.log.Logger
import im.xinda.youdu.sdk.lib.notification.NotificationCenter
import im.xinda.youdu.sdk.lib.task.Task
import im.xinda.youdu.sdk.lib.task.TaskManager
import im.xinda.youdu.sdk.lib.utils.DeviceUtils
import im.xinda.youdu.sdk.utils.getString

/**
 * 监控对象变化
 */
class MonitorModel(val modelManager: ModelManager) : YDMonitorModel() {
    /**
     * Scans the cached gid list one by one and returns false when the list is empty. It reflects
     * whatever list was last saved, not a fresh server answer.
     */
    override fun isOnlineNoticeUser(gid: Long): Boolean {
        for (item in modelManager.dataManager.monitorDataManager.onlineAttentionMember) {
            if (gid == item)
                return true
        }
        return false
    }

    override fun addMemberForOnline(gid: Long) {
        memberChangeForOnlineNotice(gid, true)
    }

    override fun removeMemberForOnline(gid: Long) {
        memberChangeForOnlineNotice(gid, false)
    }

    /**
     * isAdd picks the direction: true appends the gid, false removes it. Both paths share the same
     * server-first, then save, then notify sequence.
     */
    private fun memberChangeForOnlineNotice(gid: Long, isAdd: Boolean) {
        TaskManager.getGlobalExecutor().post(object : Task() {
            override fun run() {
                // When pushAddAttentionUser reports failure, the cached list is left untouched.
                // Listeners are still notified below, so they refresh either way.
                if (modelManager.dataManager.monitorDataManager.pushAddAttentionUser(gid, isAdd)) {
                    // The stored list is copied into a mutable list because
                    // saveOnlineAttentionMember replaces the saved list as a whole. remove drops
                    // only the first element equal to gid.
                    val gids = modelManager.dataManager.monitorDataManager.onlineAttentionMember.toMutableList()
                    if (isAdd) {
                        gids.add(gid)
                    } else {
                        gids.remove(gid)
                    }
                    modelManager.dataManager.monitorDataManager.saveOnlineAttentionMember(gids)
                }
                NotificationCenter.post("kUserOnlineListChanged")
            }
        })
    }

    /**
     * Blocks while it pulls the full list, passing 0 as the argument, and then overwrites the
     * cache. A null result leaves the previous list in place. Type 8 calls it from the executor.
     */
    fun pullAndSaveAttentionUserList() {
        val gids = modelManager.dataManager.monitorDataManager.pullAttentionUserList(0)
        if (gids != null) {
            modelManager.dataManager.monitorDataManager.saveOnlineAttentionMember(gids)
        }
    }

    fun onImmediateEvent(content: ByteArray) {
        TaskManager.getGlobalExecutor().post(object : Task() {
            override fun run() {

                // A null parse result makes every later read null-safe, so type becomes -1 and no
                // branch runs.
                val json = JSONObject.parseObject(String(content, Charsets.UTF_8))
                Logger.info("onNotice" + json?.toJSONString())
                val jsonContent = json?.getJSONObject("content")
                val type = json?.getIntValue("type") ?: -1
                when (type) {
                    0 -> { //上线
                        // getLongValue yields 0 for a missing key. A missing gid, zero or a
                        // negative value therefore ends handling without a notice.
                        val gid = jsonContent?.getLongValue("gid") ?: 0
                        if (gid <= 0)
                            return
                        // The user lookup and session creation happen before the name check. So an
                        // online event can create a single session even when no notice is shown.
                        val contact: UserInfo = modelManager.orgModel.findUserInfo(gid, true)
                        val info: SessionInfo? = modelManager.sessionModel.createSingleSessionIfNotExist(gid, null)
                        val name = UIModel.getOrgDisplayName(contact)
                        if (info == null)
                            return
                        if (name.isEmpty())
                            return
                        val timerInfo = ImmediateEventInfo()
                        timerInfo.gid = contact.gid
                        timerInfo.content = getString(R.string.fs_is_online, name)
                        timerInfo.type = ImmediateEventInfo.Type.Online
                        timerInfo.sessionId = info.sessionId
                        // The elvis return fires only when no notification handler is registered.
                        // Nothing follows it either way.
                        YDApiClient.getNotificationImpl()?.onImmediateEvent(timerInfo) ?: return
                    }
                    1 -> { //更新组织架构
                        Logger.info("org update")
                        val devId = jsonContent?.getString("devId")
                        val key = jsonContent?.getString("fileId")
                        val version = jsonContent?.getLongValue("version") ?: -1
                        // The org sync runs only when a version was present and devId equals this
                        // device's IMEI. For example, version 12 with a matching devId calls
                        // syncAndSwitchOrg(fileId, 12); any other devId ignores the event.
                        if (version != -1L && DeviceUtils.getImei(YDApiClient.getContext()) == devId) {
                            modelManager.orgModel.syncAndSwitchOrg(key, version)
                        }
                    }
                    2 -> { //辞职用户
                        modelManager.stateModel.resignRcaUser()
                    }
                    3 -> { //删除客户端远程控制命令
                        modelManager.stateModel.clearRcaState()
                    }
                    4 -> { //声网证书
                        val appId = jsonContent?.getString("appId")
                        val cert = jsonContent?.getString("cert")

                        modelManager.agoraModel.onNewAgoraInfo(AgoraInfo(appId, cert))
                    }
                    5 -> {
                        val signature = jsonContent?.getString("sign")
                        // A missing version reads as 0 and is passed on unchanged along with a
                        // possibly null signature.
                        val version = jsonContent?.getLongValue("version") ?: 0
                        modelManager.orgModel.saveMySignature(signature, version)
                    }
                    6 -> {
                        val sendSessionId = jsonContent?.getString("sessionId")
                        val msgId = jsonContent?.getLongValue("msgId") ?: 0
                        val partyId = jsonContent?.getLongValue("gid") ?: 0
                        val msgDate = jsonContent?.getLongValue("version") ?: 0
                        // The read receipt is applied only when all four fields are present and
                        // non-zero. The version field is passed as the message date.
                        if (sendSessionId != null && msgId != 0L && partyId != 0L && msgDate != 0L) {
                            modelManager.msgModel.onReceiveReadReceipt(msgDate, sendSessionId, msgId, partyId)
                        }
                    }
                    8 -> { //用户状态是否上线等,直接拉去
                        // Runs as a separate task. The change notice is sent only after the
                        // blocking pull returns, whether or not it produced a list.
                        TaskManager.getGlobalExecutor().post(object : Task() {
                            override fun run() {
                                modelManager.monitorModel.pullAndSaveAttentionUserList()
                                NotificationCenter.post("kUserOnlineListChanged")
                            }
                        })
                    }
                    9 -> { //踢出
                        // Forwards the raw content JSON, with code 317, on the login-failure
                        // notification channel.
                        NotificationCenter.post("kLoginFailNotification", 317, jsonContent?.toJSONString())
                    }
                    10 -> { //对讲
                        val talkieIds = jsonContent?.getJSONArray("talkieIds")
                        modelManager.groupTalkieModel.onTalkieEvent(talkieIds)
                    }
                    11 -> { //消息表态
                        val sendSessionId = jsonContent?.getString("sessId")
                        // Unlike the other branches, these values stay nullable when content is
                        // missing and are passed as they are to messageReactionsChange.
                        val msgId = jsonContent?.getLongValue("msgId")
                        val reactionMnrs = jsonContent?.getString("content")
                        val reactionType = jsonContent?.getIntValue("type")
                        val reactionSender = jsonContent?.getLongValue("sender")
                        modelManager.reactionModel.messageReactionsChange(sendSessionId, msgId, reactionSender, reactionMnrs, reactionType)
                    }
                }
            }
        })
    }

    companion object
}

package im.xinda.youdu.ui.activities

import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import im.xinda.youdu.sdk.datastructure.tables.SessionInfo
import im.xinda.youdu.sdk.lib.task.Task
import im.xinda.youdu.sdk.lib.task.TaskManager
import im.xinda.youdu.sdk.loader.ImageLoader
import im.xinda.youdu.sdk.model.AgoraModel
import im.xinda.youdu.sdk.model.UIModel
import im.xinda.youdu.sdk.model.YDLoginModel
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.service.NotificationService
import im.xinda.youdu.ui.widget.HeadPortraitView

/**
 * 单人语音/视频通话：对方画面铺满，自己的画面在右上角；来电时可接听或拒绝
 */
class DoubleMeetingActivity : VoipBaseActivity(), View.OnClickListener {

    private lateinit var remoteFl: FrameLayout
    private lateinit var localFl: FrameLayout
    private lateinit var headView: HeadPortraitView
    private lateinit var nameTV: TextView
    private lateinit var tipTV: TextView
    private lateinit var opLl: View
    private lateinit var muteButton: Button
    private lateinit var speakerButton: Button
    private lateinit var cameraButton: Button
    private lateinit var hangupButton: Button
    private lateinit var acceptButton: Button

    private val otherGid: Long
        get() = SessionInfo.getOtherGid(sessionId) ?: 0L

    override fun getContentViewId() = R.layout.activity_double_meeting

    override fun findViewsId() {
        remoteFl = findViewById(R.id.double_meeting_remote_fl)
        localFl = findViewById(R.id.double_meeting_local_fl)
        headView = findViewById(R.id.double_meeting_head_iv)
        nameTV = findViewById(R.id.double_meeting_name_tv)
        tipTV = findViewById(R.id.double_meeting_tip_tv)
        opLl = findViewById(R.id.double_meeting_op_ll)
        muteButton = findViewById(R.id.double_meeting_mute_button)
        speakerButton = findViewById(R.id.double_meeting_speaker_button)
        cameraButton = findViewById(R.id.double_meeting_camera_button)
        hangupButton = findViewById(R.id.double_meeting_hangup_button)
        acceptButton = findViewById(R.id.double_meeting_accept_button)
    }

    override fun loadDataAndBindListeners() {
        toolbar?.visibility = View.GONE
        nameTV.text = UIModel.getOrgDisplayName(otherGid)
        ImageLoader.getInstance().loadHead(headView, otherGid)
        acceptButton.setText(R.string.act_accept)
        for (v in arrayOf(muteButton, speakerButton, cameraButton, hangupButton, acceptButton)) {
            v.setOnClickListener(this)
        }
    }

    override fun onClick(v: View) {
        if (finished) return
        when (v.id) {
            R.id.double_meeting_hangup_button -> {
                when {
                    showIncoming() -> leave(AgoraModel.Reason.Refuse, R.string.rejected_call_end)
                    agoraModel.mediaChatInfo.isConversational -> leave(AgoraModel.Reason.Leave, R.string.conversation_end)
                    else -> leave(AgoraModel.Reason.Cancel, R.string.conversation_end)
                }
            }
            R.id.double_meeting_accept_button -> joinRoomAndInit()
            R.id.double_meeting_mute_button -> mutedAudio()
            R.id.double_meeting_speaker_button -> switchSpeaker()
            R.id.double_meeting_camera_button -> openCamera()
        }
        updateUI()
    }

    /** 来电且尚未接通 */
    private fun showIncoming() = called && !connected && inviter != -1L

    override fun createRoomAndInitMode() {
        if (finished) return
        agoraModel.createSingleRoom(sessionId!!, otherGid, isVideo) { result ->
            if (result == null || result != 0) {
                if (result == 1104) {
                    finishForMessage(getString(R.string.video_chating_please_try_again))
                } else {
                    finishForMessage(getString(if (isVideo) R.string.start_video_call_failed else R.string.start_voice_call_failed) +
                            "，" + getString(R.string.fs_error_code, result.toString()))
                }
            } else {
                initLocalMedia()
                callStartTime = System.currentTimeMillis()
                waitCalling()
            }
        }
    }

    override fun joinRoomAndInit(externalJoin: Boolean) {
        if (finished || joinRoomTime > 0) return
        joinRoomTime = System.currentTimeMillis()
        tipTV.setText(R.string.connecting)
        agoraModel.joinRoom(sessionId!!) { joined ->
            joinRoomTime = 0
            if (joined) {
                initLocalMedia()
                joinChannel()
            } else {
                val message = getString(if (isVideo) R.string.join_video_call_failed else R.string.join_voice_call_failed)
                if (externalJoin) finishForMessage(message) else showAlterDialog(message)
            }
            updateUI()
        }
    }

    /** 呼出后 60 秒无人接听则结束 */
    private fun waitCalling() {
        if (isFinishing || connected || finished) return
        if (System.currentTimeMillis() - callStartTime > 60 * 1000) {
            leave(AgoraModel.Reason.Cancel, R.string.no_response)
            return
        }
        TaskManager.getMainExecutor().postDelayed(object : Task() {
            override fun run() {
                waitCalling()
            }
        }, 5 * 1000L)
    }

    override fun initLocalVideo() {
        if (!isVideo) return
        agoraModel.setRtcState(true, false)
        showSurface(localFl, agoraModel.workerThread.renderLocalView())
    }

    override fun initLocalAudio() {
        if (isVideo) return
        agoraModel.setRtcState(false, false)
    }

    private fun showSurface(container: FrameLayout, surface: SurfaceView?) {
        container.removeAllViews()
        if (surface == null) return
        (surface.parent as ViewGroup?)?.removeView(surface)
        if (container === localFl) {
            surface.setZOrderMediaOverlay(true)
        }
        container.addView(surface)
    }

    override fun renderRemoteView(uid: Int, surfaceView: SurfaceView) {
        if (!agoraModel.isMutedVideo(otherGid, defaultVideo)) {
            showSurface(remoteFl, surfaceView)
        }
        updateUI()
    }

    override fun updateForConnected(uid: Int) {
        updateUI()
    }

    override fun updateForUserJoined(uid: Int) {
        updateUI()
    }

    override fun updateForUserOffline(uid: Int) {
        // 对方离开，通话结束
        TaskManager.getMainExecutor().post(object : Task() {
            override fun run() {
                leave(AgoraModel.Reason.Leave, R.string.conversation_end)
            }
        })
    }

    override fun updateForMutedVideo(uid: Long, muted: Boolean) {
        if (uid == YDLoginModel.getGid()) {
            if (muted) localFl.removeAllViews() else showSurface(localFl, agoraModel.workerThread.renderLocalView())
        } else if (muted) {
            remoteFl.removeAllViews()
        } else {
            renderRemoteUi(uid.toInt())
        }
        updateUI()
    }

    override fun updateForFinished(msg: String) {
        tipTV.text = msg
    }

    override fun onRecover() {
        // 从悬浮窗回来：重新放上本地和对方的画面
        if (isVideo) {
            showSurface(localFl, agoraModel.workerThread.renderLocalView())
        }
        if (!agoraModel.isMutedVideo(otherGid, defaultVideo)) {
            showSurface(remoteFl, agoraModel.workerThread.getRenderView(otherGid.toInt()))
        }
    }

    override fun updateTimeTextView(timeString: String) {
        tipTV.text = timeString
    }

    override fun updateUI() {
        val incoming = showIncoming()
        acceptButton.visibility = if (incoming) View.VISIBLE else View.GONE
        opLl.visibility = if (incoming) View.GONE else View.VISIBLE
        hangupButton.setText(if (!connected && !called) R.string.cancel else R.string.hang_up)
        muteButton.setText(if (audioMuted) R.string.act_unmute else R.string.act_mute)
        speakerButton.setText(if (audioSpeaker) R.string.play_with_earpices else R.string.play_with_speaker)
        cameraButton.setText(if (isVideo) R.string.act_camera_off else R.string.act_camera_on)
        // 接通且对方开着视频时隐藏头像
        val remoteVideo = connected && remoteFl.childCount > 0
        headView.visibility = if (remoteVideo) View.GONE else View.VISIBLE
        nameTV.visibility = headView.visibility
        if (!connected && !finished) {
            tipTV.text = when {
                incoming -> getString(if (isVideo) R.string.invite_you_to_video_call else R.string.invite_you_to_voice_call)
                !called -> getString(R.string.waiting_for_call)
                else -> getString(R.string.connecting)
            }
        }
        NotificationService.getInstance().hideFloatView()
    }
}

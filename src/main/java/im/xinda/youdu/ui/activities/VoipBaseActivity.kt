/*
 * Runs the screen for a voice or video call in a session. It reads the call setup from the
 * launching intent, sets up the shared call engine, and then does one of three things: restores a
 * call already in progress, starts an outgoing call, or handles an incoming one. View work from
 * engine callbacks is posted to the main executor, and subclasses draw everything through the
 * abstract update hooks. Mute, speaker, camera and video state is copied into the model's media
 * chat info so that a recreated screen can read it back. The proximity sensor and wake lock follow
 * onResume and onPause, and are used only for audio-only double meetings.
 */
package im.xinda.youdu.ui.activities

import agora.openvcall.model.AGEventHandler
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.PowerManager
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.WindowManager
import im.xinda.youdu.sdk.datastructure.tables.SessionInfo
import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.sdk.item.MediaChatInfo
import im.xinda.youdu.sdk.lib.log.Logger
import im.xinda.youdu.sdk.lib.notification.NotificationCenter
import im.xinda.youdu.sdk.lib.task.Task
import im.xinda.youdu.sdk.lib.task.TaskManager
import im.xinda.youdu.sdk.model.AgoraModel
import im.xinda.youdu.sdk.model.UIModel
import im.xinda.youdu.sdk.model.YDLoginModel
import im.xinda.youdu.sdk.utils.Utils
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.dialog.DialogButtonClick
import im.xinda.youdu.ui.dialog.TextDialog
import im.xinda.youdu.ui.presenter.PermissionPresenter
import im.xinda.youdu.ui.service.NotificationService
import io.agora.rtc.video.VideoEncoderConfiguration
import java.text.DecimalFormat
import java.util.Collections
import permissions.dispatcher.PermissionUtils

/**
 * This class keeps the call flags and passes engine events on to abstract hooks. Subclasses supply
 * the layout, room creation or joining, and every view update.
 */
abstract class VoipBaseActivity : BaseActivity(), AGEventHandler {
    lateinit var agoraModel: AgoraModel

    var sessionId: String? = null

    lateinit var members: MutableList<Long>


    /**
     * Comes from the intent with 0 as the default. A value of -1 makes an incoming-call screen
     * join at once instead of ringing.
     */
    var inviter: Long = 0

    /**
     * Set to true once initLocalMedia starts local audio or video.
     */
    var joining: Boolean = false
    /**
     * Set by finishForMessage. Once true, later join and user-joined callbacks are ignored and
     * leave() returns without doing anything.
     */
    var finished: Boolean = false
    var audioSpeaker: Boolean = false
    var audioMuted: Boolean = false
    var isVideo: Boolean = false

    /**
     * Holds the last value delivered by extra callback type 18. switchSpeaker reads it.
     */
    private var rounteId: Int = 0


    var connected: Boolean = false
    var joinRoomTime: Long = 0
    var callStartTime: Long = 0

    /**
     * True between onPause and onResume. While it is set, turnOnSensor returns early, so a join
     * callback that arrives in the background does not register the sensor.
     */
    var pause = false

    /**
     * Does its work only when the proximity wake lock level is unsupported. It dims the window to
     * brightness 0 while something is near and restores the system default (-1) otherwise.
     */
    private val sensorListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            if (supportProximity) {
                return
            }
            // A reading at the sensor's maximum range counts as far and anything below it counts
            // as near. For example, with a maximum of 5.0, a reading of 0.0 sets earClose and a
            // reading of 5.0 clears it.
            if (event.values[0] >= sensor!!.maximumRange) {
                earClose = false
            } else {
                earClose = true
            }

            // darken the screen while the phone is held to the ear
            val brightness = if (earClose) 0f else -1f
            // Writing the attributes back only when the value differs avoids pushing a window
            // update on every sensor event.
            if (brightness != window.attributes.screenBrightness) {
                val param = window.attributes
                param.screenBrightness = brightness
                window.attributes = param
            }
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {

        }
    }

    var earClose = false
    var sensorManager: SensorManager? = null
    var sensor: Sensor? = null

    var wakeLock: PowerManager.WakeLock? = null
    var called = false
    /**
     * turnOnSensor fills this in from the power manager on API 21 and later. On older versions it
     * stays false, which leaves the brightness listener in charge.
     */
    var supportProximity: Boolean = false
    var sessionInfo: SessionInfo? = null

    /**
     * This intent flag seeds both isVideo and audioSpeaker, so a video call starts on the
     * loudspeaker and an audio call on the earpiece.
     */
    var defaultVideo: Boolean = false
    var turnOnSensor = false

    final override fun initSetting(setting: BaseActivity.Setting) {

    }

    /**
     * Returns true early, without configuring the engine or setting the chat type, when there are
     * no members, no session info, or the session is inter. The normal path returns false.
     */
    final override fun handleIntent(intent: Intent): Boolean {
        sessionId = intent.getStringExtra("sessionId")
        called = intent.getBooleanExtra("called", false)
        members = intent.getSerializableExtra("members") as MutableList<Long>
        // updateMembers sorts this same list object and moves the user's own gid to its end, so
        // the intent's list is reordered in place.
        updateMembers(members)
        defaultVideo = intent.getBooleanExtra("defaultVideo", false)
        inviter = intent.getLongExtra("inviter", 0)

        agoraModel = YDApiClient.getModelManager().agoraModel
        audioSpeaker = defaultVideo
        isVideo = audioSpeaker

        sessionInfo = YDApiClient.getModelManager().sessionModel.findSessionInfo(sessionId)
        if (members.size == 0 || sessionInfo == null || sessionInfo!!.isInter) {
            return true
        }

        if (Logger.DEBUG) {
            Logger.debug("member size: " + members.size + "," + sessionId + "," + agoraModel.mediaChatInfo.sessionId)
        }
        // A group session gets the lighter 360x360 profile at 15 fps. A one-to-one session gets
        // 1280x720 at 24 fps.
        val multi = !sessionInfo!!.isUser
        val encryptionKey = ""
        // The first entry of the encryption mode array is always the one used.
        val encryptionMode = resources.getStringArray(R.array.encryption_mode_values)[0]
        configEngine(multi, encryptionKey, encryptionMode)

        agoraModel.mediaChatInfo.type = if (sessionInfo!!.isUser) MediaChatInfo.Type.DoubleMeeting else MediaChatInfo.Type.VideoConference
        return false
    }

    abstract override fun getContentViewId(): Int

    /**
     * If the model already holds a conversation, the screen rejoins it when it is for the same
     * session, or shows a toast and closes when it is for another session. Otherwise a caller
     * rings and, on mobile data, asks before creating the room. A callee records the incoming call
     * and then either joins at once (inviter -1) or rings, vibrates and posts a call notification.
     */
    override fun initSecondaryIfOvermuch() {
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sensor = sensorManager!!.getDefaultSensor(Sensor.TYPE_PROXIMITY)

        // Registered here and removed in onDestroy. Every engine callback below reaches this
        // screen only while it is registered.
        agoraModel.addEventHandler(this)
        // initDevice unmutes local and remote video, and switches the camera when the model
        // records that the back camera is in use.
        initDevice()
        if (agoraModel.mediaChatInfo.isConversational) {
            if (sessionId != agoraModel.mediaChatInfo.sessionId) {
                showToast(getString(R.string.video_chating_please_try_again))
                finish()
                return
            }
            connected = true
            // This instance starts with fresh flags, so the mute, video and speaker state of the
            // running call is read back from media chat info.
            isVideo = !agoraModel.mediaChatInfo.isMutedVideo
            audioMuted = agoraModel.mediaChatInfo.isMutedAudio
            audioSpeaker = agoraModel.mediaChatInfo.isSpeaker
            onRecover()
            refreshTimeTextView()
        } else {
            if (!called) {
                NotificationService.getInstance().ring()
                if (Utils.isMobileAvailable()) {
                    // On mobile data the room is created only after Proceed. Cancel ends the call
                    // with the conversation-end message.
                    val alertDialog = TextDialog(this).setContent(getString(R.string.video_call_quality_prompt))
                            .setFirstButton(getString(R.string.proceed)).setSecondButton(getString(R.string.cancel))
                            .setDialogButtonClick(object : DialogButtonClick { override fun onClick(s: String) {
                                if (getString(R.string.cancel) == s) {
                                    finishForMessage(getString(R.string.conversation_end))
                                } else if (getString(R.string.proceed) == s) {
                                    createRoomAndInitMode()
                                }
                            } })
                    alertDialog.setCancelable(false)
                    alertDialog.show()
                } else {
                    createRoomAndInitMode()
                }
                // initCalling runs straight away, without waiting for the dialog's answer.
                agoraModel.mediaChatInfo.initCalling(sessionId, !isVideo)
            } else {
                agoraModel.mediaChatInfo.initCalled(sessionId, !isVideo)
                if (inviter == -1L) {
                    isVideo = !agoraModel.mediaChatInfo.isMutedVideo
                    joinRoomAndInit(true)
                } else {
                    NotificationService.getInstance().ringAndVibrate()
                    NotificationService.getInstance().showVideoCallMessage(sessionId, inviter, isVideo)
                }

                // An incoming call on a locked device turns the screen on and shows this activity
                // above the lock screen.
                if (Utils.isScreenLocked()) {
                    window.addFlags(
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    )
                }
            }
        }

        updateUI()
        NotificationService.getInstance().hideFloatView()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        overridePendingTransition(R.anim.in_from_top, R.anim.none_animation)
        Logger.info("on voip:" + sessionId)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start. A missing microphone permission, or a missing camera permission
        // when one is needed, ends the call as a refusal with a toast.
        if (!checkPermission()) {
            leave(AgoraModel.Reason.Refuse, R.string.rejected_call_end)
        }
    }

    override fun onResume() {
        super.onResume()
        earClose = false
        pause = false
        turnOnSensor()
    }

    override fun onPause() {
        super.onPause()
        turnOffSensor()

        pause = true
    }

    /**
     * An existing wake lock also acts as a guard: once one is acquired, later calls return early
     * until turnOffSensor clears it.
     */
    fun turnOnSensor() {
        if (pause) {
            return
        }
        if (!isVideo && this is DoubleMeetingActivity) {
            if (wakeLock != null) {
                return
            }
            sensorManager?.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_UI)

            val manager = getSystemService(Context.POWER_SERVICE) as PowerManager
            // isWakeLockLevelSupported exists only from API 21, so earlier devices keep
            // supportProximity false and rely on the listener.
            if (Build.VERSION.SDK_INT >= 21) {
                supportProximity = manager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)
            }
            if (supportProximity) {
                wakeLock = manager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "VoipAT")
                wakeLock?.acquire()
            }
        }
    }

    fun turnOffSensor() {
        sensorManager?.unregisterListener(sensorListener)
        // Clearing wakeLock afterwards lets the next turnOnSensor acquire a fresh lock.
        wakeLock?.release()
        wakeLock = null
    }

    abstract override fun loadDataAndBindListeners()

    /**
     * The view work is posted to the main executor rather than run inside the engine callback.
     */
    override fun onFirstRemoteVideoDecoded(uid: Int, width: Int, height: Int, elapsed: Int) {
        TaskManager.getMainExecutor().post(object : Task() {
            override fun run() {
                renderRemoteUi(uid)
            }
        })

    }

    override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
        TaskManager.getMainExecutor().post(object : Task() {
            override fun run() {
                // Skipped if the call has already ended, so a late join does not restart the
                // sensor, the ringing state or the timer.
                if (finished || isFinishing) {
                    return
                }
                turnOnSensor()
                connected = true
                agoraModel.mediaChatInfo.connected()
                updateForConnected(uid)
                NotificationService.getInstance().cancelVideoAudioCall()
                NotificationService.getInstance().pauseRingAndVibrate()
                refreshTimeTextView()
                // Observers of kVoipInfoChanged receive the session id.
                NotificationCenter.post("kVoipInfoChanged", sessionId)
            }
        })
    }

    /**
     * Unlike the other callbacks, this one calls the subclass hook directly on the callback's own
     * thread.
     */
    override fun onUserOffline(uid: Int, reason: Int) {
        updateForUserOffline(uid)
    }

    override fun onUserJoined(uid: Int, elapsed: Int) {
        TaskManager.getMainExecutor().post(object : Task() {
            public override fun run() {
                if (finished) {
                    return
                }
                updateForUserJoined(uid)
            }
        })

    }

    /**
     * Each handled type reads its arguments by position and casts them. Types that are not listed
     * are ignored.
     */
    override fun onExtraCallback(type: Int, vararg data: Any) {
        when (type) {
            6 -> {
                val uid = data[0] as Int
                val muted = data[1] as Boolean
                TaskManager.getMainExecutor().post(object : Task() {
                    override fun run() {
                        updateForMutedVideo(uid.toLong(), muted)
                    }
                })
            }

            9 -> {
                val error = data[0] as Int
                val description = data[1] as String
                Logger.error("$description:$error")
                // Every error is logged, but only code 101 makes the screen leave the call and
                // finish.
                if (error != 101) {
                    return
                }
                agoraModel.leave(AgoraModel.Reason.Leave)
                finish()
            }

            18 -> {
                rounteId = data[0] as Int
            }
        }
    }

    fun renderRemoteUi(uid: Int) {
        // Skipped while finishing, so no remote surface is created for a closing screen.
        if (isFinishing) {
            return
        }
        val surfaceView = agoraModel.workerThread.renderRemoteViewFor(uid)
        renderRemoteView(uid, surfaceView)
    }

    abstract override fun findViewsId()

    abstract fun createRoomAndInitMode()

    abstract fun joinRoomAndInit(externalJoin: Boolean = false)


    abstract fun initLocalVideo()

    abstract fun initLocalAudio()


    abstract fun updateUI()


    abstract fun updateForMutedVideo(uid: Long, muted: Boolean)


    abstract fun updateForFinished(msg: String)

    abstract fun onRecover()


    abstract fun renderRemoteView(uid: Int, surfaceView: SurfaceView)


    abstract fun updateForConnected(uid: Int)

    abstract fun updateForUserOffline(uid: Int)

    abstract fun updateForUserJoined(uid: Int)

    /**
     * Sorts ascending and then moves the user's own gid to the end, appending it even if it was
     * absent. For example, [30, 10, 20] with gid 20 becomes [10, 30, 20], and with gid 40 becomes
     * [10, 20, 30, 40].
     */
    fun updateMembers(newMembers: MutableList<Long>) {
        this.members = newMembers
        Collections.sort(this.members)
        val gid = YDApiClient.getModelManager().ydAccountInfo.getGid()
        this.members.remove(gid)
        this.members.add(gid)
    }

    private fun configEngine(multi: Boolean, encryptionKey: String, encryptionMode: String) {
        val configuration: VideoEncoderConfiguration
        if (multi) {
            configuration = VideoEncoderConfiguration(VideoEncoderConfiguration.VD_360x360, VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15, 0, VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT)
        } else {
            configuration = VideoEncoderConfiguration(VideoEncoderConfiguration.VD_1280x720, VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_24, 0, VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT)
        }
        YDApiClient.getModelManager().agoraModel.configEngine(configuration, encryptionKey, encryptionMode)
    }

    private fun initDevice() {
        agoraModel.rtcEngine.muteLocalVideoStream(false)
        agoraModel.rtcEngine.muteAllRemoteVideoStreams(false)
        // Brings the camera in line with the back-camera state that media chat info remembers.
        if (agoraModel.mediaChatInfo.isBackCamera) {
            switchCamera()
        }
    }

    abstract fun updateTimeTextView(timeString: String)

    /**
     * Reschedules itself every second while the conversation lasts and the screen is not
     * finishing. connectTime is split into minutes and seconds, so 125 shows 02:05 and 6000 shows
     * 100:00.
     */
    fun refreshTimeTextView() {
        if (isFinishing) {
            return
        }
        if (agoraModel.mediaChatInfo.isConversational) {
            val time = agoraModel.mediaChatInfo.connectTime
            val format = DecimalFormat("00")
            val str = format.format(time / 60) + ":" + format.format(time % 60)
            updateTimeTextView(str)
            TaskManager.getMainExecutor().postDelayed(object : Task() {
                override fun run() {
                    refreshTimeTextView()
                }
            }, 1000)
        }
    }

    /**
     * Shows the message through the subclass, marks the call finished, leaves with a null reason,
     * and keeps the message on screen for one second before finish.
     */
    fun finishForMessage(msg: String) {
        updateForFinished(msg)
        finished = true
        YDApiClient.getModelManager().agoraModel.leave(null)

        TaskManager.getMainExecutor().postDelayed(object : Task() {
            override fun run() {
                finish()
            }
        }, 1000L)
    }

    /**
     * Audio permission is always required. The camera check is skipped only for an audio-only
     * double meeting.
     */
    fun checkPermission(): Boolean {
        if (!PermissionUtils.hasSelfPermissions(this, *PermissionPresenter.permissionsAudio)) {
            showToast(getString(R.string.no_access_to_recorder))
            return false
        }
        if (this is DoubleMeetingActivity && !isVideo) {

        } else {
            if (PermissionUtils.hasSelfPermissions(this, *PermissionPresenter.permissionsCamera)) {

            } else {
                showToast(getString(R.string.no_access_to_cammer))
                return false
            }
        }
        return true
    }

    /**
     * Once finished, this does nothing. If the activity is already finishing, the engine is still
     * left but no message is shown.
     */
    fun leave(reason: AgoraModel.Reason, id: Int) {
        if (finished) {
            return
        }
        agoraModel.leave(reason)
        if (isFinishing) {
            return
        }
        finishForMessage(getString(id))
    }

    /**
     * Flips the mute flag and pushes it to both the engine and media chat info, so a recovered
     * screen restores it.
     */
    fun mutedAudio() {
        audioMuted = !audioMuted
        agoraModel.rtcEngine.muteLocalAudioStream(audioMuted)
        agoraModel.mediaChatInfo.setMutedAudio(audioMuted)
    }

    fun switchSpeaker() {
        // the speaker is toggled against the current audio route
        audioSpeaker = rounteId != 3
        agoraModel.rtcEngine.setEnableSpeakerphone(audioSpeaker)
        agoraModel.mediaChatInfo.setSpeaker(audioSpeaker)
    }

    fun switchCamera() {
        agoraModel.rtcEngine.switchCamera()
        agoraModel.mediaChatInfo.toggleCamera()
    }

    fun openCamera() {
        // Toggles local video and stores the muted-video state. The subclass then updates the
        // user's own tile using the login gid.
        isVideo = !isVideo
        agoraModel.mediaChatInfo.setMutedVideo(!isVideo)
        if (isVideo) {
            agoraModel.rtcEngine.muteLocalVideoStream(false)
        } else {
            agoraModel.rtcEngine.muteLocalVideoStream(true)
        }
        updateForMutedVideo(YDLoginModel.getGid(), agoraModel.mediaChatInfo.isMutedVideo)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back is consumed, so pressing it neither finishes nor backgrounds the call screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    fun initLocalMedia() {
        joining = true
        if (isVideo) {
            initLocalVideo()
        } else {
            initLocalAudio()
        }
    }

    /**
     * The channel name is buin and session id joined by a dash. For example, buin 100 and session
     * s1 give 100-s1, so members of one session in the same buin meet in one channel.
     */
    fun joinChannel() {
        val buin = YDApiClient.getModelManager().ydAccountInfo.getBuin()
        agoraModel.workerThread.joinChannel(buin.toString() + "-" + sessionId, agoraModel.mediaChatInfo.uid)
    }

    /**
     * Also asks any open member selector screen to close, and plays the slide-out-to-top animation
     * that mirrors the slide-in used on entry.
     */
    override fun finish() {
        super.finish()
        val tag = UIModel.getTagByActivityClass(SessionMemberSelectorActivity::class.java)
        NotificationCenter.post("BaseActivity.CLOSE_ACTIVITY", tag)
        overridePendingTransition(R.anim.none_animation, R.anim.out_to_top)
    }

    override fun onDestroy() {
        super.onDestroy()
        YDApiClient.getModelManager().agoraModel.removeEventHandler(this)
    }

    /**
     * The request code matched in onActivityResult.
     */
    var AT_SYSTEM_SETTING = 1000
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // After returning from the system settings screen, the floating view is shown half a
        // second later. resultCode is not checked.
        if (requestCode == AT_SYSTEM_SETTING) {
            val activity = this
            TaskManager.getMainExecutor().postDelayed(object : Task() {
                override fun run() {
                    NotificationService.getInstance().showFloatView(activity, AT_SYSTEM_SETTING)
                }
            }, 500)
        }
    }
}

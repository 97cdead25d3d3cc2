/*
 * Runs a multi-party voice or video call screen. Each member gets a square tile in surfaceRl that
 * holds an avatar, a "waiting" overlay and, when allowed, a video SurfaceView. A called user who
 * has not connected yet also sees a waiting panel with the inviter and the other invitees.
 * Callbacks from VoipBaseActivity, button clicks and notification handlers all end in updateUI,
 * initView or updateWaitingView, which redraw from members and the agoraModel state. The views
 * cache, keyed by gid, must stay in step with members; updateViewSize prunes and refills it before
 * each grid rebuild.
 */
package im.xinda.youdu.ui.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.util.LongSparseArray
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.sdk.lib.notification.NotificationHandler
import im.xinda.youdu.sdk.lib.task.Task
import im.xinda.youdu.sdk.lib.task.TaskManager
import im.xinda.youdu.sdk.lib.utils.DeviceUtils
import im.xinda.youdu.sdk.lib.utils.StringUtils
import im.xinda.youdu.sdk.loader.ImageLoader
import im.xinda.youdu.sdk.model.AgoraModel
import im.xinda.youdu.sdk.model.LoginModel
import im.xinda.youdu.sdk.model.UIModel
import im.xinda.youdu.sdk.model.YDLoginModel
import im.xinda.youdu.sdk.presenter.ImagePresenter
import im.xinda.youdu.sdk.utils.TaskCallback
import im.xinda.youdu.sdk.utils.Utils
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.presenter.ActivityDispatcher
import im.xinda.youdu.ui.service.NotificationService
import im.xinda.youdu.ui.widget.AsyImageView
import im.xinda.youdu.ui.widget.HeadPortraitView
import im.xinda.youdu.ui.widget.LargeHeadPortraitView

/**
 * One onClick serves every control button, dispatching on the clicked view's id.
 */
class VideoConferenceActivity : VoipBaseActivity(), View.OnClickListener
{

    // View(ui)
    private lateinit var timeTV: TextView

    private lateinit var addMemberIV: ImageView
    private lateinit var suspendIV: ImageView
    private lateinit var hangupIV: ImageView
    private lateinit var handFreeIV: ImageView
    private lateinit var muteAudioIV: ImageView
    private lateinit var muteVideoIV: ImageView

    private lateinit var hangupTV: TextView
    lateinit var middleFloatTV: TextView

    // Per-member tile cache keyed by gid. getFrameView fills it lazily, and tiles are reused
    // across rebuilds, so a surface already added to a tile stays there.
    var views = LongSparseArray<FrameLayout>()
    private lateinit var surfaceRl: RelativeLayout

    // Head and tip
    private lateinit var headView: HeadPortraitView
    private lateinit var headNameTV: TextView
    private lateinit var headTipTV: TextView
    private lateinit var waitingBackgroundIV: AsyImageView
    private lateinit var memberLl: LinearLayout

    private lateinit var waitingMainRl: RelativeLayout
    private lateinit var waitingAcceptIV: ImageView
    private lateinit var waitingHangupIV: ImageView

    // Only one of initLocalVideo and initLocalAudio does any work for a given isVideo value, so
    // initConferenceMedia runs once with the matching mode.
    override fun initLocalVideo()
    {
        if (!isVideo)
        {
            return
        }
        initConferenceMedia(true)
    }

    override fun initLocalAudio()
    {
        if (isVideo)
        {
            return
        }
        initConferenceMedia(false)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the add-member picker result is handled here; the chosen gids arrive in the
        // "select" extra.
        if (resultCode == Activity.RESULT_OK && requestCode == AT_ADD_MEMBER)
        {
            val select = data?.getSerializableExtra("select") as ArrayList<Long>
            addMemberJoinRoom(select)
        }
    }

    override fun findViewsId()
    {
        suspendIV = findViewById(R.id.video_conference_suspend_imageview) as ImageView
        hangupIV = findViewById(R.id.video_conference_hang_up_imageview) as ImageView
        handFreeIV = findViewById(R.id.video_conference_hand_free_imageview) as ImageView
        muteAudioIV = findViewById(R.id.video_conference_audio_op_to_mute_imageview) as ImageView
        muteVideoIV = findViewById(R.id.video_conference_open_camera_imageview) as ImageView

        timeTV = findViewById(R.id.video_conference_time_textview) as TextView
        surfaceRl = findViewById(R.id.video_conference_surface_rl) as RelativeLayout
        addMemberIV = findViewById(R.id.video_conference_add_member_imageview) as ImageView

        hangupTV = findViewById(R.id.video_conference_hand_up_textview) as TextView
        middleFloatTV = findViewById(R.id.video_conference_middle_tip_textview) as TextView

        waitingMainRl = findViewById(R.id.video_call_waiting_main_rl) as RelativeLayout
        waitingHangupIV = findViewById(R.id.video_call_waiting_called_op_to_hang_up_imageview) as ImageView
        waitingAcceptIV = findViewById(R.id.video_call_waiting_called_op_accept_imageview) as ImageView
        headView = findViewById(R.id.video_call_waiting_head_middle_imageview) as HeadPortraitView
        headNameTV = findViewById(R.id.video_call_waiting_head_middle_name_textview) as TextView
        headTipTV = findViewById(R.id.video_call_waiting_head_middle_tip_textview) as TextView
        waitingBackgroundIV = findViewById(R.id.video_call_waiting_background_imageview) as AsyImageView

        // An alpha of 0xF3 out of 0xFF lays a nearly opaque dark tint over the inviter's avatar,
        // which is used as the waiting background.
        waitingBackgroundIV!!.setColorFilter(Color.argb(0xF3, 0x2B, 0x33, 0x3F))// black

        memberLl = findViewById(R.id.video_call_waiting_member_ll) as LinearLayout
    }

    override fun loadDataAndBindListeners()
    {
        // The toolbar is made transparent and hidden so the call layout fills the screen.
        toolbar.setBackgroundColor(Color.argb(0, 0, 0, 0))
        toolbar.visibility = View.GONE
        suspendIV.setOnClickListener(this)
        muteAudioIV.setOnClickListener(this)
        muteVideoIV.setOnClickListener(this)
        handFreeIV.setOnClickListener(this)
        hangupIV.setOnClickListener(this)
        addMemberIV.setOnClickListener(this)

        waitingHangupIV.setOnClickListener(this)
        waitingAcceptIV.setOnClickListener(this)
    }

    // The Int uid is widened to Long so it matches the gids stored in members.
    override fun renderRemoteView(uid: Int, surfaceView: SurfaceView)
    {
        initView(surfaceView, uid.toLong())
    }

    override fun updateForConnected(uid: Int)
    {
        updateUI()
    }

    override fun updateForUserJoined(uid: Int)
    {
        updateWaitingView(uid.toLong())
    }

    override fun updateTimeTextView(timeString: String)
    {
        timeTV!!.text = timeString
    }

    override fun updateForMutedVideo(uid: Long, muted: Boolean)
    {

        // The muted flag is not read here. updateItem rebuilds the tile and re-reads the muted
        // state through isMutedVideo. Uids that are not members are ignored.
        val index = members.indexOf(uid.toLong())
        if (index == -1)
        {
            return
        }
        val member = uid.toLong()
        updateItem(getFrameView(member), index)
    }

    override fun updateForUserOffline(uid: Int)
    {

    }

    override fun updateForFinished(msg: String)
    {
        middleFloatTV!!.visibility = View.VISIBLE
        middleFloatTV!!.text = msg
    }

    override fun onRecover()
    {

    }

    // The head, tip and buttons refresh even after the call has finished, so the final state stays
    // visible; only the grid rebuild is skipped.
    override fun updateUI()
    {
        updateHeadAndTip()
        updateOpButton()
        if (finished)
        {
            return
        }
        updateSurfaceRl()
    }

    override fun createRoomAndInitMode()
    {
        if (finished)
        {
            return
        }
        // On the caller side, 0 means the room was created. 1104 gets a "please try again"
        // message, and null or any other code ends the call with the code appended. On success,
        // callStartTime is recorded so waitCalling can time out, and the hang-up label becomes
        // "cancel".
        agoraModel!!.createMultiRoom(sessionId!!, members, isVideo) { result ->

            if (result == null || result != 0)
            {
                if (result != null && result == 1104)
                {
                    finishForMessage(getString(R.string.video_chating_please_try_again))
                } else
                {
                    finishForMessage(getString(if (isVideo)
                        R.string.start_video_call_failed
                    else
                        R.string.start_voice_call_failed) + "，" + getString(R.string.fs_error_code, result
                            .toString()))
                }
            } else
            {
                initLocalMedia()
                callStartTime = System.currentTimeMillis()
                hangupTV!!.text = getString(R.string.cancel)
                waitCalling()
            }
        }
    }

    override fun joinRoomAndInit(externalJoin: Boolean)
    {
        if (finished)
        {
            return
        }
        // showJoiningText returns false while an earlier join is still pending (joinRoomTime > 0),
        // so repeated taps on accept start only one join.
        if (!showJoiningText())
        {
            return
        }
        agoraModel!!.joinRoom(sessionId!!) { joined ->
            hideJoiningText {
                if (joined)
                {
                    initLocalMedia()
                    joinChannel()
                } else
                {
                    val message = getString(if (isVideo)
                        R.string.join_video_call_failed
                    else
                        R.string.join_voice_call_failed)
                    // An external join that fails closes the activity. A join from inside this
                    // screen only shows a dialog and keeps the activity open.
                    if (externalJoin)
                    {
                        finishForMessage(message)
                    } else
                    {
                        showAlterDialog(message)
                    }
                }
            }
        }
    }

    private fun showJoiningText(): Boolean
    {
        if (joinRoomTime > 0)
        {
            return false
        }
        joinRoomTime = System.currentTimeMillis()
        middleFloatTV!!.visibility = View.VISIBLE
        middleFloatTV!!.text = getString(R.string.connecting)
        return true
    }

    // The "connecting" text stays visible for at least 500 ms from joinRoomTime. If joinRoom
    // answers after 120 ms, the delay is 380 ms; if it answers after 700 ms, max(0, -200) gives 0.
    // Resetting joinRoomTime to 0 allows a later join.
    private fun hideJoiningText(callback: TaskCallback<Boolean>)
    {
        //防闪烁
        TaskManager.getMainExecutor().postDelayed(object : Task()
        {
            override fun run()
            {
                joinRoomTime = 0
                middleFloatTV!!.visibility = View.GONE
                callback.onFinished(true)
            }
        }, Math.max(0, 500 - (System.currentTimeMillis() - joinRoomTime)))
    }

    private fun addMemberJoinRoom(select: ArrayList<Long>)
    {
        if (finished)
        {
            return
        }
        // createMultiRoom is reused with only the selected gids and defaultVideo. A null or
        // non-zero result ends the whole call; success needs no action here.
        agoraModel!!.createMultiRoom(sessionId!!, select, defaultVideo) { result ->
            if (result == null || result != 0)
            {
                finishForMessage(getString(R.string.add_members_failed) + "，" + getString(R.string.fs_error_code, result.toString
                ()))
            }
        }
    }

    override fun onClick(v: View)
    {
        // Once finished, every button is ignored.
        if (finished)
        {
            return
        }

        val viewId = v.id
        if (viewId == R.id.video_conference_suspend_imageview)
        {
            val result = NotificationService.getInstance().showFloatView(this, AT_SYSTEM_SETTING)
            // When the float view is shown, finished is set, which blocks further clicks and grid
            // rebuilds.
            if (result)
            {
                finished = true
            }
        } else if (viewId == R.id.video_conference_add_member_imageview)
        {
            // A copy of members is passed to the picker, so the picker cannot change the live
            // list.
            val other = ArrayList<Long>()
            other.addAll(members)
            ActivityDispatcher.gotoSessionMemberWithSize(this, sessionId, getString(R.string.add_members), getString(R.string.determine), other, 7, AT_ADD_MEMBER)
        } else if (viewId == R.id.video_conference_hang_up_imageview)
        {
            // Hanging up during a conversation counts as Leave; before anyone connects it counts
            // as Cancel.
            val reason = if (agoraModel!!.mediaChatInfo.isConversational) AgoraModel.Reason.Leave else AgoraModel.Reason.Cancel
            leave(reason, R.string.conversation_end)
        } else if (viewId == R.id.video_call_waiting_called_op_to_hang_up_imageview)
        {
            leave(AgoraModel.Reason.Refuse, R.string.rejected_call_end)
        } else if (viewId == R.id.video_call_waiting_called_op_accept_imageview)
        {
            joinRoomAndInit()
        } else if (viewId == R.id.video_conference_hand_free_imageview)
        {
            // The handFreeIV button switches the camera.
            switchCamera()
        } else if (viewId == R.id.video_conference_audio_op_to_mute_imageview)
        {
            mutedAudio()
            updateOpButton()
        } else if (viewId == R.id.video_conference_open_camera_imageview)
        {
            openCamera()
            updateOpButton()
        }
    }

    override fun getContentViewId(): Int
    {
        return R.layout.activity_video_conference
    }


    // Sets the RTC state and the camera icon, then puts the local preview into the current user's
    // own tile.
    private fun initConferenceMedia(isVideo: Boolean)
    {
        agoraModel!!.setRtcState(isVideo, true)
        muteVideoIV!!.setImageDrawable(drawableOf(if (isVideo)
            R.drawable.a12300_038_002
        else
            R.drawable.a12300_038))

        initView(agoraModel!!.workerThread.renderLocalView(), YDLoginModel.getGid())
    }

    private fun getFrameView(gid: Long): FrameLayout
    {
        // Inflates a tile only on the first request for a gid, so every caller gets the same
        // FrameLayout for that member.
        var view = views.get(gid)
        if (view == null)
        {
            view = View.inflate(this, R.layout.video_conference_surface_item, null) as FrameLayout
            views.put(gid, view)
        }
        return view
    }

    // Gives a tile's top-left position in a grid of width/col squares, with 2 columns for up to 4
    // members and 3 for more. Example with 5 members: col is 3, maxRow is 1 and itemSize is
    // width/3. Position 4 is in row 1, so marginLeft is (3-2)*itemSize/2 = width/6, which centres
    // the short last row. marginTop is itemSize/2.
    private fun countPoint(position: Int): Point
    {
        val width = Utils.getDeviceWidth(this)
        var col = 2
        var marginLeft = 0
        var marginTop = 0
        if (members.size > 4)
        {
            col = 3
        }
        val maxRow = members.size / col
        val maxCol = col
        val itemSize = width / maxCol
        val rowPosition = position / maxCol
        val colPosition = position % maxCol
        // This row is reached only when the member count is not a multiple of col. With 4 members,
        // positions 0..3 fill rows 0 and 1 and never reach maxRow 2.
        if (rowPosition == maxRow)
        {// 最后一行
            marginLeft = (maxCol - getLastColSize(maxCol)) * itemSize / 2
        }
        // The whole grid moves down half a tile for 1, 2, 5 or 6 members. With 3, 4 or 7 or more
        // members it starts at the top.
        if (members.size >= 3 && 5 <= members.size && members.size < 7)
        {
            marginTop = itemSize / 2
        } else if (members.size < 3)
        {
            marginTop = itemSize / 2
        }
        return Point(colPosition * width / maxCol + marginLeft, rowPosition * width / maxCol + marginTop)
    }

    // Returns the number of tiles in the last row, or a full row when the count divides evenly.
    // For example, 7 members with 3 columns gives 1.
    private fun getLastColSize(maxCol: Int): Int
    {
        if (members.size % maxCol != 0)
        {
            return members.size % maxCol
        } else
        {
            return maxCol
        }
    }

    // Without voip info for the session, nobody counts as joined.
    private fun isJoin(gid: Long): Boolean
    {
        val info = agoraModel!!.getVoipInfo(sessionId!!)
        return info != null && info.isJoin(gid)
    }

    private fun updateWaitingView(gid: Long)
    {
        val index = members.indexOf(gid)
        if (index == -1)
        {
            return
        }
        val viewGroup = getFrameView(gid)
        val llHeadWaiting = viewGroup.findViewById(R.id.video_conference_head_waiting_ll) as LinearLayout
        // The overlay is shown only for other members who have not joined yet; it is always hidden
        // on the user's own tile.
        llHeadWaiting.visibility = if (YDLoginModel.getGid() != gid && !isJoin(gid)) View.VISIBLE else View.GONE
    }

    // Sizes and places a member's tile and (re)attaches its surface. Non-members are skipped.
    private fun initView(surface: SurfaceView?, gid: Long)
    {
        val index = members.indexOf(gid)
        if (index == -1)
        {
            return
        }
        val deviceWidth = Utils.getDeviceWidth(this)
        // Tiles are square, so the height uses the device width, matching countPoint's itemSize.
        val deviceHeight = deviceWidth

        var size: Int
        size = if (members.size > 4)
        {
            deviceHeight / 3
        } else
        {
            deviceHeight / 2
        }
        val point = countPoint(index)

        val frameView = getFrameView(gid)

        // Removes the view at index 2 once the tile has more than two children, clearing a surface
        // appended by an earlier pass before a new one may be added.
        if (frameView.childCount > 2)
        {
            frameView.removeViews(2, 1)
        }
        if (surface != null)
        {
            // A View can have only one parent, so the surface is detached before addView;
            // otherwise addView would throw.
            val parent = surface.parent
            if (parent != null)
            {
                (parent as ViewGroup).removeView(surface)
            }
            val currentUserGid = YDLoginModel.getGid()
            // Video is shown only when it is not muted and the member is the current user or has
            // joined.
            if (!isMutedVideo(gid) && (currentUserGid == gid || isJoin(gid)))
            {
                frameView.addView(surface)
            }
        }
        updateWaitingView(gid)

        // The cast assumes the tile already sits in surfaceRl. updateSurfaceRl adds each tile
        // before calling updateItem.
        val params = frameView.layoutParams as RelativeLayout.LayoutParams
        params.width = size
        params.height = size
        params.topMargin = point.y
        params.leftMargin = point.x
        frameView.layoutParams = params
    }

    private fun isMutedVideo(gid: Long): Boolean
    {
        return agoraModel!!.isMutedVideo(gid, defaultVideo)
    }

    private fun updateItem(view: View, position: Int)
    {

        val imageView = view.findViewById(R.id.video_conference_head_imageview) as LargeHeadPortraitView
        imageView.corner = false
        ImageLoader.getInstance().loadHead(imageView, members[position])

        // The render view is looked up by the gid narrowed to Int, the same uid form the RTC
        // callbacks use.
        initView(agoraModel!!.workerThread.getRenderView(members[position].toInt()), members[position])
    }

    private fun updateHeadAndTip()
    {
        if (showWaitingView())
        {
            waitingMainRl.visibility = View.VISIBLE
        } else
        {
            waitingMainRl.visibility = View.GONE
        }

        // Once connected, the tip texts and the waiting panel contents are left alone.
        if (connected)
        {
            return
        }
        if (!called)
        {
            timeTV!!.text = getString(R.string.waiting_for_call)
            return
        } else if (showWaitingView())
        {
            headNameTV.text = UIModel.getOrgDisplayName(inviter)
            ImageLoader.getInstance().loadHead(headView, inviter)
            ImageLoader.getInstance().loadHead(waitingBackgroundIV, inviter)
            headTipTV.text = getString(if (isVideo)
                R.string.invite_you_to_video_call
            else
                R.string.invite_you_to_voice_call)
            initMemberImageView()
        }
    }

    private fun showWaitingView(): Boolean
    {
        // An inviter of -1 keeps the waiting panel hidden even for a called user.
        return called && !connected && inviter != -1L
    }

    private fun initMemberImageView()
    {
        if (connected || !called || finished)
        {
            return
        }
        // The row is rebuilt from scratch each time, with 32dp heads and 4dp margins for every
        // member except the inviter.
        memberLl.removeAllViews()
        for (member in members)
        {
            if (member == inviter)
            {
                continue
            }
            val size = Utils.dip2px(this, 32f)
            val padding = Utils.dip2px(this, 4f)
            val imageView = HeadPortraitView(this)
            val llp = LinearLayout.LayoutParams(size, size)
            llp.setMargins(padding, padding, padding, padding)
            imageView.layoutParams = llp
            memberLl.addView(imageView)
            ImageLoader.getInstance().loadHead(imageView, member)
        }
    }


    private fun updateOpButton()
    {
        muteAudioIV!!.setImageDrawable(drawableOf(if (audioMuted)
            R.drawable.a12300_036_002
        else
            R.drawable.a12300_036))
        muteVideoIV!!.setImageDrawable(drawableOf(if (isVideo) R.drawable.a12300_038_002 else R.drawable.a12300_038))
        // Before any connection and for the caller (not called), the button reads "cancel";
        // otherwise it reads "hang up".
        hangupTV!!.text = getString(if (!connected && !called) R.string.cancel else R.string.hang_up)
    }

    // Polls every 5 s until connected or finishing. Counting from callStartTime, checks run at 0,
    // 5, …, 60 s; only at 65 s does the elapsed time exceed 60000 ms, and the call ends with "no
    // response".
    fun waitCalling()
    {
        if (isFinishing || connected)
        {
            return
        }
        val now = System.currentTimeMillis()
        if (now - callStartTime > 60 * 1000)
        {
            finishForMessage(getString(R.string.no_response))
            return
        } else if (now - callStartTime < 20 * 1000)
        {
            if (callStartTime > 0)
            {
            }
        }
        TaskManager.getMainExecutor().postDelayed(object : Task()
        {
            override fun run()
            {
                waitCalling()
            }
        }, 5 * 1000L)
    }

    private fun updateViewSize()
    {
        // Stale keys are collected first and removed afterwards, because removing inside the index
        // loop would shift keyAt positions.
        val deleteList = ArrayList<Long>(0)
        for (i in 0..views.size() - 1)
        {
            val view = views.keyAt(i)
            if (members.indexOf(view) == -1)
            {
                deleteList.add(view)
            }
        }
        for (remove in deleteList)
        {
            views.remove(remove)
        }
        // Makes sure every current member has a tile before the grid is rebuilt.
        for( remote in members)
        {
            getFrameView(remote)
        }
    }

    private fun updateSurfaceRl()
    {
        updateViewSize()

        // Every tile is cleared and re-added in members order, so each tile's position follows its
        // current index.
        surfaceRl.removeAllViews()
        for (i in 0..members.size - 1)
        {
            val frameLayout = getFrameView(members[i])
            val parent = frameLayout.parent as ViewGroup?
            if (parent != null)
            {
                parent.removeView(frameLayout)
            }
            surfaceRl.addView(frameLayout)

            updateItem(frameLayout, i)
            // Also warms the original-size avatar cache and may start a download for each member.
            createUserBitmap(members[i])
        }
    }

    @NotificationHandler(name = "kVoipInfoChanged")
    private fun onVoipInfoChanged(sessionId: String)
    {
        // Notifications for other sessions are ignored.
        if (sessionId != this.sessionId) {
            return
        }
        val info = agoraModel!!.getVoipInfo(sessionId)
        if (info == null)
        {
            return
        }
        // The user leaves when the session allows leaving or no longer lists the current user.
        // Otherwise members are refreshed, with null treated as an empty list, and the UI is
        // redrawn.
        if (info.canLeave() || !info.contain(YDLoginModel.getGid()))
        {
            leave(AgoraModel.Reason.Leave, R.string.conversation_end)
        } else
        {
            updateMembers(info.members?.toMutableList() ?: ArrayList<Long>(0))
            updateUI()
        }
    }

    @NotificationHandler(name = "kVoipUserJoin")
    private fun onUserJoin(sessionId: String, gid: Long)
    {
        // A join reported for the user's own media uid while this screen is not joining means
        // another device answered. Any other join just connects the channel.
        if (gid.toInt() == agoraModel!!.mediaChatInfo.uid && !joining)
        {
            finishForMessage(getString(R.string.answered_by_other_device))
        } else
        {
            joinChannel()
        }
    }

    @NotificationHandler(name = "kVoipUserReuse")
    private fun onUserRefuse(sessionId: String, gid: Long, deviceId: String)
    {
        if (sessionId != this.sessionId)
        {
            return
        }
        // The user's own refusal closes this screen only when it came from a different device. A
        // refusal by someone else is handled as a membership change.
        if (gid == LoginModel.getGid())
        {
            if (DeviceUtils.isOtherDevice(this, deviceId))
            {
                finishForMessage(getString(R.string.reject_by_other_device))
            }
        } else
        {
            onVoipInfoChanged(sessionId)
        }
    }

    // Builds the large avatar bitmap for a gid and caches it under "<gid>_original". Returns null
    // when there is no file id. When fileId is empty, theNewFileId is used instead.
    fun createUserBitmap(gid: Long): Bitmap?
    {
        var bitmap: Bitmap? = null
        val info = YDApiClient.getModelManager().avatarModel.requestFileId("" + gid)

        var fileId: String? = null
        if (info != null && info!!.fileId != null)
        {
            fileId = info!!.fileId
            if ("" == fileId)
            {
                fileId = info!!.theNewFileId
            }
        }
        if (StringUtils.isEmptyOrNull(fileId))
        {
            return null
        }
        val attachmentModel = YDApiClient.getModelManager().attachmentModel
        val attachment = attachmentModel.requestFile(fileId!!)!!
        val path = attachment.filePath
        try
        {
            bitmap = ImagePresenter.getLargeHeadBitmap(path)
            if (bitmap != null)
            {
                ImageLoader.getInstance().addHead(gid.toString() + "_original", bitmap)
            }
        } catch (error: OutOfMemoryError)
        {
            //ignore
        }
        // A sizeType below 1 starts a download of the original head. The bitmap decoded so far is
        // still returned.
        if (attachment.sizeType < 1)
        {
            downloadOriginalHead(gid)
        }
        return bitmap
    }

    private fun downloadOriginalHead(gid: Long)
    {
        YDApiClient.getModelManager().avatarModel.checkHeadAndDownload("" + gid, true, true)
    }


    // Once a new avatar has been downloaded, the entry under the plain gid key is dropped from the
    // head cache and the fresh bitmap is set straight into that member's tile.
    @NotificationHandler(name = "NEW_USER_AVATAR_DOWNLAODED")
    private fun onNewUserAvatarDownloaded(gid: String)
    {
        val bitmap = createUserBitmap(gid.toLong())
        if (bitmap != null)
        {
            ImageLoader.getInstance().removeHead(gid + "")
            val viewGroup = getFrameView(gid.toLong())
            val imageView = viewGroup.findViewById(R.id.video_conference_head_imageview) as LargeHeadPortraitView
            imageView.corner = false
            imageView.setImageBitmap(bitmap)
        }
    }

    companion object
    {
        // Request code that onActivityResult uses to recognise the add-member picker result.
        private val AT_ADD_MEMBER = 1
    }


}

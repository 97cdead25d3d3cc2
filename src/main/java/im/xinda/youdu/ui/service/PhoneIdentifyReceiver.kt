/*
 * Reacts to phone-state broadcasts. On ringing it looks up the calling number among colleagues. If
 * it finds matches while the call is still going, it shows their names and departments in an
 * overlay window at the top of the screen and in a notification; on idle it removes the overlay.
 * The overlay view and the in-call flag live in the companion, so every receiver instance shares
 * one overlay and one flag. Dragging moves the overlay up or down, and its last position is saved
 * for the next call.
 */
package im.xinda.youdu.ui.service

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.telephony.TelephonyManager
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import im.xinda.youdu.sdk.YouduSDK
import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.sdk.model.YDLoginModel
import im.xinda.youdu.ui.adapter.PhoneIdentifyAdapter

/**
 * 来电识别：开启后，同事来电时在悬浮窗（拖动可改位置）和通知栏显示其姓名、部门，通话结束时移除悬浮窗
 */
class PhoneIdentifyReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.getStringExtra(TelephonyManager.EXTRA_STATE)) {
            // Only a logged-in user with the feature switched on triggers a lookup.
            TelephonyManager.EXTRA_STATE_RINGING -> if (YDLoginModel.isAuthed() && YDApiClient.getModelManager().collectionModel.isOpenPhoneIdentify) {
                inCall = true
                YDApiClient.getModelManager().searchModel.searchUsersForPhone(intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)) { users ->
                    if (users.isNotEmpty() && inCall) {
                        show(users.map { Pair(it.chsName, it.getDisplayDepartment(it.entId)) })
                    }
                }
            }
            TelephonyManager.EXTRA_STATE_IDLE -> {
                inCall = false
                // Other states, such as off hook, leave the overlay up; only idle removes it.
                floatView?.let {
                    windowManager().removeView(it)
                    floatView = null
                }
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun show(datas: List<Pair<String, String?>>) {
        val context = YouduSDK.getContext()
        val view = RecyclerView(context)
        view.layoutManager = LinearLayoutManager(context)
        view.adapter = PhoneIdentifyAdapter(context, datas)
        val lp = WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT)
        lp.gravity = Gravity.TOP
        // The overlay starts at the offset saved after the last drag.
        lp.y = YDApiClient.getModelManager().collectionModel.phoneIdentifyFloatY
        view.setOnTouchListener { v: View, event: MotionEvent ->
            if (event.action == MotionEvent.ACTION_MOVE) {
                // The window's top edge follows the finger's Y position on the screen.
                lp.y = event.rawY.toInt()
                windowManager().updateViewLayout(v, lp)
            } else if (event.action == MotionEvent.ACTION_UP) {
                // The position is saved only on release, so the next overlay opens where this one
                // was left.
                YDApiClient.getModelManager().collectionModel.phoneIdentifyFloatY = lp.y
            }
            // Returning false leaves the events to the RecyclerView as well.
            false
        }
        // A previous overlay is removed first, so a second ringing does not stack windows.
        floatView?.let { windowManager().removeView(it) }
        windowManager().addView(view, lp)
        floatView = view
        // The notification names only the first match; the list was checked as non-empty before
        // show is called.
        NotificationService.getInstance().showPhoneIdentifyNotification(datas[0].first, datas[0].second)
    }

    companion object {
        private var floatView: View? = null
        private var inCall = false

        private fun windowManager() = YouduSDK.getContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }
}

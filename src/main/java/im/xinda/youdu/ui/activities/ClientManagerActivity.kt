/*
 * Lists the account's other active clients and lets the user mute mobile messages, open the
 * file-transfer session or kick a device out. An asynchronous fetch, plus a "FETCHACTIVECLIENTS"
 * notification, feeds resetClientItems, which shows a single-device panel for one client, a
 * RecyclerView for several, and closes the screen when there are none. Kick-outs and reminder
 * changes go to the model, whose results come back through the kOnDeviceKickout and
 * kMsgRemindNotification handlers that update the shared clientItems list and muteMobileMessage
 * flag. finish() plays a slide-down exit unless noAnimation was set by leaving for the
 * file-transfer session.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import im.xinda.youdu.sdk.datastructure.tables.SessionInfo
import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.sdk.item.ClientItem
import im.xinda.youdu.sdk.lib.notification.NotificationHandler
import im.xinda.youdu.sdk.lib.utils.StringUtils
import im.xinda.youdu.sdk.utils.LanguageUtil
import im.xinda.youdu.sdk.utils.UiUtils
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.adapter.ClientAdapter
import im.xinda.youdu.ui.adapter.OnItemClickListener
import im.xinda.youdu.ui.presenter.ActivityDispatcher

class ClientManagerActivity : BaseActivity(), View.OnClickListener {
    /**
     * Stays null until the first non-empty client list arrives; onDeviceKickOut finishes the
     * screen if a kick-out result comes while it is still null.
     */
    private var clientItems: MutableList<ClientItem>? = null
    private var adapter: ClientAdapter? = null
    /**
     * Holds the inverse of the message-reminder preference: true means the phone should not alert
     * on new messages.
     */
    private var muteMobileMessage = false
    /**
     * Set only just before opening the file-transfer session, so finish() skips the slide-down
     * exit.
     */
    private var noAnimation = false

    private lateinit var recyclerView: RecyclerView
    private lateinit var closeTV: TextView
    private lateinit var singleView: View
    private lateinit var multiView: View

    override fun getContentViewId(): Int {
        return R.layout.activity_client_manage
    }

    override fun findViewsId() {
        UiUtils.setStatusBarColorIfSupported(window, Color.WHITE)
        closeTV = findViewById(R.id.client_manage_close_text_view)
        recyclerView = findViewById(R.id.client_manage_recycler_view)
        singleView = findViewById(R.id.client_manage_single_view)
        multiView = findViewById(R.id.client_manage_multi_view)
    }

    override fun loadDataAndBindListeners() {
        YDApiClient.getModelManager().otherModel.fetchActiveClients(false) { items ->
            onFetchClients(items)
        }
        closeTV.setOnClickListener(this)
        // The local preference seeds the toggle; the server's answer later overrides it in
        // onMsgRemindNotification.
        muteMobileMessage = !YDApiClient.getModelManager().settingModel.msgRemindPreferenceLocal
    }

    public override fun initSetting(setting: Setting) {}
    /**
     * The slide-in-from-bottom entry here pairs with the out_to_bottom exit in finish().
     */
    override fun initSecondaryIfOvermuch() {
        overridePendingTransition(R.anim.in_from_bottom, R.anim.none_animation)
    }

    private fun resetClientItems(items: MutableList<ClientItem>?) {
        if (items.isNullOrEmpty())
            finish()
        else {
            // a list of its own: the model drops a kicked-out client from its list before this screen hears of it
            clientItems = items.toMutableList()
            // Two or more clients show the list, exactly one shows the single panel; an empty or
            // null list never gets here because the screen finishes instead.
            multiView.visibility = if (items.size > 1) View.VISIBLE else View.GONE
            singleView.visibility = if (items.size == 1) View.VISIBLE else View.GONE
            if (items.size == 1) {
                val clienItem = items[0]
                setSingleView(clienItem)
            } else {
                // The adapter is built once; later resets hand it the new list and redraw
                // everything.
                if (adapter == null) {
                    adapter = ClientAdapter(this, items)
                    recyclerView.layoutManager = LinearLayoutManager(this)
                    recyclerView.overScrollMode = View.OVER_SCROLL_NEVER
                    recyclerView.adapter = adapter
                } else {
                    adapter!!.items = items
                    adapter?.notifyDataSetChanged()
                }
                // The listener is rebound on each reset so that positions index the list passed to
                // this call.
                adapter!!.onItemClickListener = OnItemClickListener { position ->
                    val clientItem = items[position.toInt()]
                    kickOutDevice(clientItem)
                }
                val issueImageView = findViewById<ImageView>(R.id.multi_client_mute_mobile_image_view)
                val fileTransferImageView = findViewById<ImageView>(R.id.multi_client_file_transfer_image_view)
                // Refreshes the mute icons of both panels, whichever one is visible.
                updateForMuteMobile()
                issueImageView.setOnClickListener(this)
                fileTransferImageView.setOnClickListener(this)
            }
        }
    }

    private val isMuteMobileMessage: Boolean
        get() = muteMobileMessage

    private fun setSingleView(clienItem: ClientItem) {
        val clientIconIv = singleView.findViewById<ImageView>(R.id.single_client_icon_image_view)
        val clientTitleTv = singleView.findViewById<TextView>(R.id.single_client_title_text_view)
        val issueImageView = singleView.findViewById<ImageView>(R.id.single_client_mute_mobile_image_view)
        val fileTransferImageView = singleView.findViewById<ImageView>(R.id.single_client_file_transfer_image_view)
        val kickOutTv = singleView.findViewById<TextView>(R.id.single_client_kick_out_text_view)
        // Each client type code picks its own icon and "online" label; any unlisted code gets the
        // Windows icon with the unknown-device label.
        when (clienItem.clienType) {
            0 -> {
                clientIconIv.setImageResource(R.drawable.a12000_006)
                clientTitleTv.text = LanguageUtil.getString(R.string.windows_online)
            }
            6 -> {
                clientIconIv.setImageResource(R.drawable.a12000_007)
                clientTitleTv.text = LanguageUtil.getString(R.string.web_online)
            }
            5 -> {
                clientIconIv.setImageResource(R.drawable.a12000_014)
                clientTitleTv.text = LanguageUtil.getString(R.string.mac_online)
            }
            8 -> {
                clientIconIv.setImageResource(R.drawable.a12000_013)
                clientTitleTv.text = LanguageUtil.getString(R.string.rtx_online)
            }
            2 -> {
                clientIconIv.setImageResource(R.drawable.a12000_061)
                clientTitleTv.text = LanguageUtil.getString(R.string.ipad_online)
            }
            else -> {
                clientIconIv.setImageResource(R.drawable.a12000_006)
                clientTitleTv.text = LanguageUtil.getString(R.string.unknown_device_online)
            }
        }
        updateForMuteMobile()
        issueImageView.setOnClickListener(this)
        fileTransferImageView.setOnClickListener(this)
        kickOutTv.setOnClickListener(this)
    }

    /**
     * Touches the single and multi views alike, so it is safe to call from either layout; only the
     * single panel has the extra mute badge.
     */
    private fun updateForMuteMobile() {
        val muteIcon = singleView.findViewById<ImageView>(R.id.single_client_mute_icon_image_view)
        val muteImageView = singleView.findViewById<ImageView>(R.id.single_client_mute_mobile_image_view)
        val muteMobileMessage = isMuteMobileMessage
        muteIcon.visibility = if (muteMobileMessage) View.VISIBLE else View.GONE
        muteImageView.setImageResource(if (muteMobileMessage) R.drawable.a12000_015 else R.drawable.a12000_016)
        val issueImageView = findViewById<ImageView>(R.id.multi_client_mute_mobile_image_view)
        issueImageView.setImageResource(if (muteMobileMessage) R.drawable.a12000_015 else R.drawable.a12000_016)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.single_client_mute_mobile_image_view, R.id.multi_client_mute_mobile_image_view -> {
                // On servers without 3.0 support the toggle is refused with an alert and the flag
                // is left unchanged.
                if (!YDApiClient.getModelManager().settingModel.isServerSupport3_0) {
                    showAlterDialog(LanguageUtil.getString(R.string.server_too_old_please_contact_admin_to_upgrade))
                    return
                }
                // The flag and icons flip at once, before the server confirms; the
                // kMsgRemindNotification handler later sets them from the server's value.
                muteMobileMessage = !muteMobileMessage
                updateForMuteMobile()
                YDApiClient.getModelManager().settingModel.setMsgRemindPreference(!muteMobileMessage)
            }
            R.id.single_client_file_transfer_image_view, R.id.multi_client_file_transfer_image_view -> gotoFileTransferSession()
            R.id.single_client_kick_out_text_view -> {
                // Ignored while the screen is closing; the single panel always shows
                // clientItems[0].
                if (!isFinishing)
                    kickOutDevice(clientItems!![0])
            }
            R.id.client_manage_close_text_view -> finish()
        }
    }

    private fun gotoFileTransferSession() {
        // The callback's second value carries the SessionInfo on success; null means the session
        // could not be started.
        YDApiClient.getModelManager().sessionModel.createAppSession(SessionInfo.FILE_APP_ID) { result ->
            if (result.second != null) {
                noAnimation = true
                ActivityDispatcher.gotoAppSession(this@ClientManagerActivity, (result.second as SessionInfo).sessionId)
                finish()
            } else {
                showHint(LanguageUtil.getString(R.string.failed_to_start_app_session), false)
            }
        }
    }

    private fun kickOutDevice(clientItem: ClientItem) {
        // The loading dialog stays up until onDeviceKickOut dismisses it.
        showLoadingDialog(LanguageUtil.getString(R.string.logining_out))
        YDApiClient.getModelManager().otherModel.kickOutDevice(clientItem)
    }

    @NotificationHandler(name = "kOnDeviceKickout")
    private fun onDeviceKickOut(deviceId: String?) {
        dismissLoadingDialog()
        // An empty or null device id marks a failed kick-out, so the list is left as it is.
        if (StringUtils.isEmptyOrNull(deviceId)) {
            showHint(LanguageUtil.getString(R.string.failed_to_exit_try_again), false)
            return
        }
        if (clientItems == null) {
            finish()
            return
        }
        var index: Int
        var i = 0
        val size = clientItems!!.size
        index = -1
        while (i < size) {
            // The kicked device is found by a linear search on deviceId; an id that is not in the
            // list is ignored.
            if (clientItems!![i].deviceId == deviceId) {
                index = i
                break
            }
            ++i
        }
        if (index == -1) return
        clientItems!!.removeAt(index)
        // Example: with three clients, kicking the second removes index 1, and the remaining two
        // stay in the list with one row animated out. With two clients, one is left, so
        // resetClientItems switches to the single panel.
        if (clientItems!!.size <= 1) {
            resetClientItems(clientItems)
        } else
            adapter?.notifyItemRemoved(index)
    }

    // Only rebuild the list when the number of active clients changed
    @NotificationHandler(name = "FETCHACTIVECLIENTS")
    private fun onFetchClients(items: MutableList<ClientItem>) {
        // Example: holding 3 clients and receiving a fresh list of 3 leaves the screen untouched;
        // a list of 2 rebuilds it, and an empty list closes it.
        if (clientItems == null || items.size != clientItems!!.size)
            resetClientItems(items)
    }

    @NotificationHandler(name = "kMsgRemindNotification")
    private fun onMsgRemindNotification(result: Boolean, msgRemind: Boolean) {
        // The server-reported reminder state wins, which also undoes the optimistic toggle from
        // onClick if the server kept the old value.
        muteMobileMessage = !msgRemind
        updateForMuteMobile()
        // A false result means the change failed; the icons already show the state the server
        // reported.
        if (!result)
            showHint(LanguageUtil.getString(R.string.fs_please_check_network, LanguageUtil.getString(R.string.failed_to_setup)), false)
    }

    override fun finish() {
        super.finish()
        // The exit animation is skipped when leaving for the file-transfer session, so the next
        // screen opens without the slide-down.
        if (noAnimation)
            return
        overridePendingTransition(R.anim.none_animation, R.anim.out_to_bottom)
    }

    override fun handleIntent(intent: Intent): Boolean {
        // No intent is handled here, so false is always returned.
        return false
    }
}

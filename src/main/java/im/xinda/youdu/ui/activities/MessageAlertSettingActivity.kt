/*
 * Shows four message-alert switches (sound, vibration, notification content display and silent
 * mode) and keeps each one in step with the setting model. loadDataAndBindListeners reads the
 * stored values once into private flags, and those flags set the starting state of the button
 * items. A tap is routed by group and item index to an update method, which changes the flag,
 * copies it onto the item and writes it back to the model. Two notification handlers force a given
 * value onto the content and silent-mode switches, refresh the list and show a hint built from the
 * check-network and failed-to-turn resources.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.sdk.lib.notification.NotificationHandler
import im.xinda.youdu.sdk.utils.LanguageUtil
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.adapter.ListGroupAdapter
import im.xinda.youdu.ui.adapter.base.Group
import im.xinda.youdu.ui.adapter.base.OnGroupItemClickListener
import im.xinda.youdu.ui.adapter.items.ListButtonItem
import im.xinda.youdu.ui.decorations.ListGroupDecoration

class MessageAlertSettingActivity : BaseActivity() {

    /**
     * These mirror the stored settings. Each update method changes its flag first, then copies it
     * to the list item and to the setting model, so all three stay equal.
     */
    private var optionSound = false
    private var optionVibration = false
    private var optionShowContent = false
    private var optionSilentMode = false

    var adapter: ListGroupAdapter? = null
    /**
     * Group 0 holds sound, vibration and content display at positions 0 to 2, and group 1 holds
     * only silent mode. The click listener and both handlers hard-code these indices, so any
     * reordering here must be made there too.
     */
    lateinit var groups: List<Group>
    lateinit var recyclerView: RecyclerView
    var context: MessageAlertSettingActivity = this

    override fun getContentViewId(): Int {
        return R.layout.activity_setting
    }

    override fun initSetting(setting: Setting) {
        setting.apply {
            title = LanguageUtil.getString(R.string.new_msg_notification)
            navigationIcon = NavigationIcon.BACK
        }
    }

    override fun findViewsId() {
        recyclerView = findViewById(R.id.setting_recyclerview) as RecyclerView
    }

    override fun loadDataAndBindListeners() {
        // The flags are read before the groups are built because each button item takes its
        // initial on state from them.
        optionShowContent = YDApiClient.INSTANCE.getModelManager().getSettingModel().isNotificationShowMessageContent()
        optionSound = YDApiClient.INSTANCE.getModelManager().getSettingModel().haveSound()
        optionVibration = YDApiClient.INSTANCE.getModelManager().getSettingModel().haveVibration()
        optionSilentMode = YDApiClient.INSTANCE.getModelManager().getSettingModel().getGlobalSlientMode()

        groups = arrayListOf(
                Group().addButtonItem(LanguageUtil.getString(R.string.sound), optionSound)
                        .addButtonItem(LanguageUtil.getString(R.string.vibration), optionVibration)
                        .addButtonItem(LanguageUtil.getString(R.string.system_notification_content_display), optionShowContent),

                Group().addButtonItem(LanguageUtil.getString(R.string.silent_mode), optionSilentMode)
                        .setTips(LanguageUtil.getString(R.string.when_silent_mode_on_no_sound_or_vibration_notificaiton))
        )

        adapter = ListGroupAdapter(this, groups).apply {
            setOnGroupItemClick(object : OnGroupItemClickListener {
                override fun onGroupItemClick(view: View, row: Int, position: Int) {
                    // row is the group index and position is the index inside that group; for
                    // example, row 0, position 1 reaches vibration. Any position in group 1 goes
                    // to silent mode, which is that group's only item.
                    val item = groups[row].getButtonItem(position)
                    when (row) {
                        0 -> when (position) {
                            0 -> updateSound(item)
                            1 -> updateVibration(item)
                            2 -> updateShowContent(item)
                        }
                        1 -> updateSilentMode(item)
                    }
                }
            })
        }

        recyclerView.apply {
            layoutManager = LinearLayoutManager(this@MessageAlertSettingActivity)
            setHasFixedSize(true)
            addItemDecoration(ListGroupDecoration())
            adapter = this@MessageAlertSettingActivity.adapter
        }
    }

    @NotificationHandler(name = "kGlobalShowContent")
    private fun onGlobalShowContent(preference: Boolean) {
        // This sets the switch to the delivered preference rather than flipping it. groups is
        // lateinit, so this throws UninitializedPropertyAccessException if it runs before
        // loadDataAndBindListeners.
        updateShowContent(groups[0].getButtonItem(2), preference)
        adapter?.notifyDataSetChanged()
        // A true preference selects the failed-to-turn-off text and false selects the
        // failed-to-turn-on text; the choice is then inserted into the check-network format
        // string.
        showHint(LanguageUtil.getString(R.string.fs_please_check_network, if (preference) LanguageUtil.getString(R.string.failed_to_turn_off_notification) else LanguageUtil.getString(R.string.failed_to_turn_on_notificaiton)), false)
    }

    @NotificationHandler(name = "kGlobalSlient")
    private fun onGlobalSlient(preference: Boolean) {
        updateSilentMode(groups[1].getButtonItem(0), preference)
        adapter?.notifyDataSetChanged()
        showHint(LanguageUtil.getString(R.string.fs_please_check_network, if (preference) LanguageUtil.getString(R.string.failed_to_turn_off_silent_mode) else LanguageUtil.getString(R.string.failed_to_turn_on_silent_mode)), false)

    }

    /**
     * This always flips the value; unlike the content and silent-mode updates, it has no parameter
     * for forcing a value.
     */
    fun updateSound(item: ListButtonItem) {
        optionSound = !optionSound
        item.on = optionSound
        YDApiClient.INSTANCE.getModelManager().getSettingModel().setSoundMode(optionSound)
    }

    fun updateVibration(item: ListButtonItem) {
        optionVibration = !optionVibration
        item.on = optionVibration
        YDApiClient.INSTANCE.getModelManager().getSettingModel().setVibrationMode(optionVibration)
    }

    /**
     * The default is evaluated at each call, so a tap passing only the item toggles the value
     * (false becomes true), while the notification handler passes its preference to set the value
     * outright.
     */
    fun updateShowContent(item: ListButtonItem, preference: Boolean = !optionShowContent) {
        optionShowContent = preference
        item.on = optionShowContent
        YDApiClient.INSTANCE.getModelManager().getSettingModel().setNotificationShowMessageMode(optionShowContent)
    }

    fun updateSilentMode(item: ListButtonItem, preference: Boolean = !optionSilentMode) {
        optionSilentMode = preference
        item.on = optionSilentMode
        YDApiClient.INSTANCE.getModelManager().getSettingModel().setGlobalSlientMode(optionSilentMode)
    }

    override fun handleIntent(intent: Intent): Boolean {
        return false
    }

    override fun initSecondaryIfOvermuch() {

    }

}

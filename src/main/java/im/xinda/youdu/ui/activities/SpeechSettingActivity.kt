package im.xinda.youdu.ui.activities

import android.content.Intent
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.adapter.ListGroupAdapter
import im.xinda.youdu.ui.adapter.base.Group
import im.xinda.youdu.ui.adapter.base.OnGroupItemClickListener
import im.xinda.youdu.ui.decorations.ListGroupDecoration
import im.xinda.youdu.ui.widget.SwitchView

/**
 * 群发言权限：全员禁言（管理员和允许名单仍可发言）
 */
class SpeechSettingActivity : BaseActivity() {

    private var sessionId: String = ""
    private var allowed: List<Long> = ArrayList()
    private lateinit var recyclerView: RecyclerView
    private lateinit var groups: List<Group>
    private var adapter: ListGroupAdapter? = null

    override fun handleIntent(intent: Intent?): Boolean {
        sessionId = intent?.getStringExtra("sessionId") ?: ""
        return sessionId.isEmpty()
    }

    override fun getContentViewId() = R.layout.activity_setting

    override fun initSetting(setting: Setting) {
        setting.title = getString(R.string.msg_mute)
        setting.navigationIcon = NavigationIcon.BACK
    }

    override fun findViewsId() {
        recyclerView = findViewById(R.id.setting_recyclerview)
    }

    override fun loadDataAndBindListeners() {
        groups = arrayListOf(Group().addButtonItem(getString(R.string.msg_mute), false))
        adapter = ListGroupAdapter(this, groups)
        adapter!!.setOnGroupItemClick(object : OnGroupItemClickListener {
            override fun onGroupItemClick(view: View, group: Int, item: Int) {
                val on = (view as SwitchView).isOpened
                groups[0].getButtonItem(0).on = on
                YDApiClient.modelManager.settingModel.muteSession(sessionId, on, allowed)
                showHint(getString(if (on) R.string.msg_mute_on else R.string.msg_mute_off), true)
            }
        })
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(ListGroupDecoration())
        recyclerView.adapter = adapter
        YDApiClient.modelManager.settingModel.getSessionMuteInfo(sessionId) { info ->
            if (info != null) {
                groups[0].getButtonItem(0).on = info.first
                allowed = info.second ?: ArrayList()
                adapter?.notifyDataSetChanged()
            }
        }
    }

    override fun initSecondaryIfOvermuch() {}
}

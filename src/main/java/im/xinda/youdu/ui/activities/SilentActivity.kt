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
import im.xinda.youdu.ui.fragment.SessionFragment
import im.xinda.youdu.ui.widget.SwitchView

/**
 * 系统消息/广播会话的设置：消息免打扰、置顶
 */
class SilentActivity : BaseActivity() {

    private var sessionId: String = ""
    private lateinit var recyclerView: RecyclerView
    private lateinit var groups: List<Group>
    private var adapter: ListGroupAdapter? = null

    override fun handleIntent(intent: Intent?): Boolean {
        sessionId = intent?.getStringExtra("sessionId") ?: ""
        return sessionId.isEmpty()
    }

    override fun getContentViewId() = R.layout.activity_setting

    override fun initSetting(setting: Setting) {
        setting.title = getString(R.string.setting)
        setting.navigationIcon = NavigationIcon.BACK
    }

    override fun findViewsId() {
        recyclerView = findViewById(R.id.setting_recyclerview)
    }

    override fun loadDataAndBindListeners() {
        groups = arrayListOf(
                Group().addButtonItem(getString(R.string.silent_mode),
                        YDApiClient.modelManager.settingModel.isSlientSession(sessionId))
                        .setTips(getString(R.string.when_silent_mode_on_no_sound_or_vibration_notificaiton)),
                Group().addButtonItem(getString(R.string.sticky_session),
                        YDApiClient.modelManager.collectionModel.isStickySession(sessionId))
        )
        adapter = ListGroupAdapter(this, groups)
        adapter!!.setOnGroupItemClick(object : OnGroupItemClickListener {
            override fun onGroupItemClick(view: View, group: Int, item: Int) {
                val on = (view as SwitchView).isOpened
                groups[group].getButtonItem(0).on = on
                if (group == 0) {
                    YDApiClient.modelManager.settingModel.setSlientSession(sessionId, on) { result ->
                        if (result.first != 0) {
                            // 失败：恢复开关
                            runOnUiThread {
                                groups[0].getButtonItem(0).on = !on
                                adapter?.notifyDataSetChanged()
                                showHint(getString(if (on) R.string.failed_to_turn_on_silent_mode
                                        else R.string.failed_to_turn_off_silent_mode), false)
                            }
                        }
                    }
                } else {
                    YDApiClient.modelManager.collectionModel.updateStickySession(sessionId, on, SessionFragment.maxTimeForSticky)
                }
            }
        })
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(ListGroupDecoration())
        recyclerView.adapter = adapter
    }

    override fun initSecondaryIfOvermuch() {}
}

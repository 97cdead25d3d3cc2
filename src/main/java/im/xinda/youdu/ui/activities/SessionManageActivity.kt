package im.xinda.youdu.ui.activities

import android.content.Intent
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import im.xinda.youdu.sdk.datastructure.tables.SessionInfo
import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.adapter.ListGroupAdapter
import im.xinda.youdu.ui.adapter.base.Group
import im.xinda.youdu.ui.adapter.base.OnGroupItemClickListener
import im.xinda.youdu.ui.decorations.ListGroupDecoration
import im.xinda.youdu.ui.presenter.ActivityDispatcher

/**
 * 群/频道管理：设置管理员、公告修改权限、发言权限
 */
class SessionManageActivity : BaseActivity() {

    private lateinit var sessionInfo: SessionInfo
    private lateinit var recyclerView: RecyclerView
    var context: SessionManageActivity = this

    override fun handleIntent(intent: Intent?): Boolean {
        val sessionId = intent?.getStringExtra("sessionId") ?: return true
        sessionInfo = YDApiClient.modelManager.sessionModel.findSessionInfo(sessionId) ?: return true
        return false
    }

    override fun getContentViewId() = R.layout.activity_setting

    override fun initSetting(setting: Setting) {
        setting.title = getString(if (sessionInfo.isChannelOnly) R.string.channel_manage else R.string.group_management)
        setting.navigationIcon = NavigationIcon.BACK
    }

    override fun findViewsId() {
        recyclerView = findViewById(R.id.setting_recyclerview)
    }

    override fun loadDataAndBindListeners() {
        val group = Group().addTextItem(getString(if (sessionInfo.isChannelOnly) R.string.set_channel_admin else R.string.set_admin))
                .addTextItem(getString(R.string.announce_right_setting))
        if (!sessionInfo.isChannelOnly) {
            group.addTextItem(getString(R.string.msg_mute))
        }
        val adapter = ListGroupAdapter(this, arrayListOf(group))
        adapter.setOnGroupItemClick(object : OnGroupItemClickListener {
            override fun onGroupItemClick(view: View, row: Int, item: Int) {
                when (item) {
                    0 -> ActivityDispatcher.gotoAdminRightSetting(context, sessionInfo.sessionId)
                    1 -> ActivityDispatcher.gotoAnnouncementRightSetting(context, sessionInfo.sessionId)
                    2 -> ActivityDispatcher.gotoSpeechRightSetting(context, sessionInfo.sessionId)
                }
            }
        })
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(ListGroupDecoration())
        recyclerView.adapter = adapter
    }

    override fun initSecondaryIfOvermuch() {}
}

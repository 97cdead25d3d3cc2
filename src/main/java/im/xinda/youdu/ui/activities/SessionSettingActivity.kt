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
import im.xinda.youdu.ui.presenter.ActivityDispatcher
import im.xinda.youdu.ui.widget.SwitchView

/**
 * 会话设置：字体大小、听筒播放语音、管理表情、所有会话的背景
 */
class SessionSettingActivity : BaseActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var groups: List<Group>
    private var adapter: ListGroupAdapter? = null
    var context: SessionSettingActivity = this

    override fun handleIntent(intent: Intent?) = false

    override fun getContentViewId() = R.layout.activity_setting

    override fun initSetting(setting: Setting) {
        setting.title = getString(R.string.conversation)
        setting.navigationIcon = NavigationIcon.BACK
    }

    override fun findViewsId() {
        recyclerView = findViewById(R.id.setting_recyclerview)
    }

    override fun loadDataAndBindListeners() {
        val settingModel = YDApiClient.modelManager.settingModel
        groups = arrayListOf(
                Group().addTextItem(getString(R.string.font_size)),
                Group().addButtonItem(getString(R.string.play_with_earpices), settingModel.isEarphoneMode),
                Group().addTextItem(getString(R.string.add_to_stickers)),
                Group().addTextItem(getString(R.string.all_session_background))
        )
        adapter = ListGroupAdapter(this, groups)
        adapter!!.setOnGroupItemClick(object : OnGroupItemClickListener {
            override fun onGroupItemClick(view: View, group: Int, item: Int) {
                when (group) {
                    0 -> ActivityDispatcher.gotoFontSetting(context)
                    1 -> {
                        val on = (view as SwitchView).isOpened
                        groups[1].getButtonItem(0).on = on
                        settingModel.setEarphoneMode(on)
                    }
                    2 -> ActivityDispatcher.gotoManageSticker(context)
                    3 -> ActivityDispatcher.gotoChatBackground(context, null)
                }
            }
        })
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(ListGroupDecoration())
        recyclerView.adapter = adapter
    }

    override fun initSecondaryIfOvermuch() {}
}

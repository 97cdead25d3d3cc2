package im.xinda.youdu.ui.activities

import android.content.Intent
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import im.xinda.youdu.sdk.model.YDLoginModel
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.adapter.ListGroupAdapter
import im.xinda.youdu.ui.adapter.base.Group
import im.xinda.youdu.ui.adapter.base.OnGroupItemClickListener
import im.xinda.youdu.ui.decorations.ListGroupDecoration
import im.xinda.youdu.ui.dialog.DialogButtonClick
import im.xinda.youdu.ui.presenter.ActivityDispatcher

/**
 * 设置：帐号与安全、修改密码、新消息通知、会话设置、语言、翻译、清理存储、关于、退出登录
 */
class SettingActivity : BaseActivity() {

    private lateinit var recyclerView: RecyclerView
    private var adapter: ListGroupAdapter? = null
    var context: SettingActivity = this

    override fun handleIntent(intent: Intent?) = false

    override fun getContentViewId() = R.layout.activity_setting

    override fun initSetting(setting: Setting) {
        setting.title = getString(R.string.setting)
        setting.navigationIcon = NavigationIcon.BACK
    }

    override fun findViewsId() {
        recyclerView = findViewById(R.id.setting_recyclerview)
    }

    override fun loadDataAndBindListeners() {
        val groups = arrayListOf(
                Group().addTextItem(getString(R.string.account_safety))
                        .addTextItem(getString(R.string.modify_psw)),
                Group().addTextItem(getString(R.string.new_msg_notification))
                        .addTextItem(getString(R.string.conversation))
                        .addTextItem(getString(R.string.language))
                        .addTextItem(getString(R.string.translator)),
                Group().addTextItem(getString(R.string.clear_storage)),
                Group().addTextItem(getString(R.string.about)),
                Group().addMiddleTextItem(getString(R.string.act_logout))
        )
        adapter = ListGroupAdapter(this, groups)
        adapter!!.setOnGroupItemClick(object : OnGroupItemClickListener {
            override fun onGroupItemClick(view: View, group: Int, item: Int) {
                when (group) {
                    0 -> when (item) {
                        0 -> ActivityDispatcher.gotoAccount(context)
                        1 -> ActivityDispatcher.gotoModifyPassword(context)
                    }
                    1 -> when (item) {
                        0 -> ActivityDispatcher.gotoMessageAlertSetting(context)
                        1 -> ActivityDispatcher.gotoConvSetting(context)
                        2 -> ActivityDispatcher.gotoLanguageSetting(context)
                        3 -> ActivityDispatcher.gotoTranslationSetting(context)
                    }
                    2 -> ActivityDispatcher.gotoFileCacheClear(context)
                    3 -> startActivity(Intent(context, AboutActivity::class.java))
                    4 -> logout()
                }
            }
        })
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(ListGroupDecoration())
        recyclerView.adapter = adapter
    }

    private fun logout() {
        showConfirmDialog(getString(R.string.act_logout) + "?", object : DialogButtonClick {
            override fun onClick(buttonName: String) {
                if (buttonName == getString(R.string.determine)) {
                    YDLoginModel.getInstance().logout()
                    ActivityDispatcher.gotoLogin(context)
                    finish()
                }
            }
        }, getString(R.string.determine), getString(R.string.cancel))
    }

    override fun initSecondaryIfOvermuch() {}
}

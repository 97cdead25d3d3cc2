package im.xinda.youdu.ui.activities

import android.app.Activity
import android.content.Intent
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONArray
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.internal.utils.PathUtils

import im.xinda.youdu.sdk.datastructure.tables.OrgDeptUserInfo
import im.xinda.youdu.sdk.datastructure.tables.UserInfo
import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.sdk.lib.notification.NotificationHandler
import im.xinda.youdu.sdk.lib.task.TaskManager
import im.xinda.youdu.sdk.model.YDLoginModel
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.adapter.ListGroupAdapter
import im.xinda.youdu.ui.adapter.base.Group
import im.xinda.youdu.ui.adapter.base.OnGroupItemClickListener
import im.xinda.youdu.ui.adapter.items.ListTextItem
import im.xinda.youdu.ui.decorations.ListGroupDecoration
import im.xinda.youdu.ui.dialog.ListDialog
import im.xinda.youdu.ui.presenter.ActivityDispatcher

/**
 * 我的资料：头像、姓名、手机、电话、邮箱、签名、部门职位；可改的项进入对应的修改页
 */
class ProfileActivity : BaseActivity() {

    companion object {
        private const val AT_ALBUM = 2
        // SingleModifyActivity 的 type
        private const val TYPE_NAME = 0
        private const val TYPE_MOBILE = 1
        private const val TYPE_PHONE = 2
        private const val TYPE_EMAIL = 3
    }

    var adapter: ListGroupAdapter? = null
    var context: ProfileActivity = this
    private lateinit var recyclerView: RecyclerView
    private var groups: MutableList<Group> = ArrayList()
    private var positions: List<OrgDeptUserInfo> = ArrayList()
    private val gid = YDLoginModel.getGid()

    override fun handleIntent(intent: Intent?) = false

    override fun getContentViewId() = R.layout.activity_setting

    override fun initSetting(setting: Setting) {
        setting.title = getString(R.string.profile)
        setting.navigationIcon = NavigationIcon.BACK
    }

    override fun findViewsId() {
        recyclerView = findViewById(R.id.setting_recyclerview)
    }

    override fun loadDataAndBindListeners() {
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(ListGroupDecoration())
        buildGroups()
        adapter = ListGroupAdapter(this, groups)
        adapter!!.setOnGroupItemClick(object : OnGroupItemClickListener {
            override fun onGroupItemClick(view: View, group: Int, item: Int) {
                when (group) {
                    0 -> changeAvatar()
                    1 -> onInfoItemClick(item)
                    2 -> {
                        val position = positions.getOrNull(item) ?: return
                        if (YDApiClient.modelManager.settingModel.userPositionModifyConfig?.isEnable == true) {
                            ActivityDispatcher.gotoPositionModify(context, position.deptId, position.position)
                        }
                    }
                }
            }
        })
        recyclerView.adapter = adapter
    }

    private fun buildGroups() {
        val user = YDApiClient.modelManager.orgModel.findUserInfo(gid)
        val setting = YDApiClient.modelManager.settingModel
        positions = YDApiClient.modelManager.orgModel.getOrgDeptUserInfosByGid(gid)
        groups.clear()
        groups.add(Group().addHeadItem(gid))
        groups.add(Group()
                .addItem(textItem(getString(R.string.name), user.chsName, setting.nameModifyConfig?.isEnable == true))
                .addItem(textItem(getString(R.string.monile_ph), user.mobile,
                        setting.mobileModifyConfig?.isEnable == true || setting.mobileBindingConfig?.isEnable == true))
                .addItem(textItem(getString(R.string.act_phone), user.phone, setting.phoneModifyConfig?.isEnable == true))
                .addItem(textItem(getString(R.string.email), user.email, setting.emailModifyConfig?.isEnable == true))
                .addItem(textItem(getString(R.string.act_signature), YDApiClient.modelManager.orgModel.getSignature(gid), true)))
        val deptGroup = Group()
        for (position in positions) {
            deptGroup.addItem(textItem(position.deptName ?: "", position.position,
                    setting.userPositionModifyConfig?.isEnable == true))
        }
        if (positions.isNotEmpty()) {
            groups.add(deptGroup)
        }
    }

    private fun textItem(tag: String, text: String?, clickable: Boolean): ListTextItem {
        return ListTextItem.Builder(tag).setText(text ?: "").setClickable(clickable).builder()
    }

    private fun onInfoItemClick(item: Int) {
        val text = groups[1].getTextItem(item).text.toString()
        when (item) {
            0 -> ActivityDispatcher.gotoSingleModify(context, TYPE_NAME, text)
            1 -> {
                val bindingConfig = YDApiClient.modelManager.settingModel.mobileBindingConfig
                if (bindingConfig != null && bindingConfig.isEnable) {
                    // 手机号由绑定页面修改
                    YDApiClient.modelManager.collectionModel.getAppWebUrl("mobileBind",
                            { pair -> TaskManager.getMainExecutor().post(ProfileActivityLoadDataAndBindListenersOnGroupItemClickClosure1x1x1(pair, this)) }, null)
                } else {
                    ActivityDispatcher.gotoSingleModify(context, TYPE_MOBILE, text)
                }
            }
            2 -> ActivityDispatcher.gotoSingleModify(context, TYPE_PHONE, text)
            3 -> ActivityDispatcher.gotoSingleModify(context, TYPE_EMAIL, text)
            4 -> ActivityDispatcher.gotoSignatureModify(context, text)
        }
    }

    private fun changeAvatar() {
        val list = arrayListOf(getString(R.string.take_pic), getString(R.string.select_from_album))
        val dialog = ListDialog(context, list)
        dialog.setOnItemClickListener { tag: String ->
            if (tag == "/out_side") return@setOnItemClickListener
            dialog.dismiss()
            if (tag == list[0]) {
                ActivityDispatcher.takePortraitPickture(context)
            } else if (tag == list[1]) {
                ActivityDispatcher.selectPhotoFromAlbum(this, AT_ALBUM)
            }
        }
        dialog.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == AT_ALBUM && resultCode == Activity.RESULT_OK && data != null) {
            val uris = Matisse.obtainResult(data)
            if (uris.isNotEmpty()) {
                ActivityDispatcher.gotoEditAvatar(context, PathUtils.getPath(this, uris[0]))
            }
        }
    }

    @NotificationHandler(name = "NEW_USER_AVATAR_DOWNLAODED")
    private fun onAvatarChangeed(gid: String) {
        if (gid == this.gid.toString()) {
            TaskManager.getMainExecutor().post(ProfileActivityOnAvatarChangeedClosure(gid, this))
        }
    }

    @NotificationHandler(name = "NOTIFICATION_MY_INFO_CHANGED")
    private fun onMyInfoChanged() {
        buildGroups()
        adapter?.notifyDataSetChanged()
    }

    @NotificationHandler(name = "NOTIFICATION_USER_DETAIL")
    private fun onUserDetail(userInfo: UserInfo, customFieldsArray: JSONArray?) {
        if (userInfo.gid == gid) {
            onMyInfoChanged()
        }
    }

    @NotificationHandler(name = "NOTIFICATION_MY_INFO_POSITION_CHANGED")
    private fun onMyPositionChanged() {
        onMyInfoChanged()
    }

    override fun initSecondaryIfOvermuch() {}
}

/*
 * Lets the user pick a chat background from built-in wallpapers, the album or the camera, either
 * for one session or for all sessions when no session id is passed. handleIntent sets sessionId
 * and global, and loadDataAndBindListeners builds the list and routes clicks. onActivityResult
 * takes the picked picture path from the album or the camera and opens a single-photo preview with
 * request code 3. The camera path depends on the shared ChatActivity.cameraName, which must be set
 * before the camera starts and is read back when it returns. A background-changed notification for
 * this session closes the screen.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import im.xinda.youdu.sdk.YouduSDK
import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.sdk.lib.notification.NotificationHandler
import im.xinda.youdu.sdk.lib.utils.FileUtils
import im.xinda.youdu.sdk.utils.LanguageUtil
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.adapter.ListGroupAdapter
import im.xinda.youdu.ui.adapter.base.Group
import im.xinda.youdu.ui.adapter.base.OnGroupItemClickListener
import im.xinda.youdu.ui.adapter.items.ListTextItem
import im.xinda.youdu.ui.decorations.ListGroupDecoration
import im.xinda.youdu.ui.dialog.DialogButtonClick
import im.xinda.youdu.ui.presenter.ActivityDispatcher
import im.xinda.youdu.ui.presenter.PermissionPresenter
import java.io.File

/**
 * 会话背景设置
 */
class BackgroundActivity : BaseActivity() {
    var recyclerView: RecyclerView? = null
    var adapter: ListGroupAdapter? = null
    /**
     * Null when the intent carries no sessionId extra, which puts the screen into global mode.
     */
    var sessionId: String? = null
    /**
     * True only when sessionId is null; it adds the apply-to-all group and stops the notification
     * handler from ever closing the screen.
     */
    var global: Boolean = false

    override fun handleIntent(intent: Intent): Boolean {
        sessionId = intent.getStringExtra("sessionId")
        global = sessionId == null
        return false
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_setting
    }

    override fun initSetting(setting: Setting) {
        setting.apply {
            title = LanguageUtil.getString(R.string.all_session_background)
            navigationIcon = NavigationIcon.BACK
        }
    }

    override fun initSecondaryIfOvermuch() {

    }

    override fun findViewsId() {
        recyclerView = findViewById(R.id.setting_recyclerview)
    }

    override fun loadDataAndBindListeners() {
        val builder = Group()
                .addTextItem(LanguageUtil.getString(R.string.select_wallpaper))
                .addTextItem(LanguageUtil.getString(R.string.select_from_album))
                .addTextItem(LanguageUtil.getString(R.string.take_pic))
        val group = builder
        // Holds one group with three picture sources; in global mode it is replaced by a list that
        // also holds the apply-to-all group, so row 1 exists only then.
        var datas = mutableListOf(group)

        if (global) {
            val blockItem = ListTextItem.Builder(LanguageUtil.getString(R.string.apply_all_session))
                    .setTextIcon(-1)
                    .builder()
            val group1 = Group().addItem(blockItem)
            datas = mutableListOf(group, group1)
        }
        adapter = ListGroupAdapter(this, datas)
        recyclerView!!.layoutManager = LinearLayoutManager(this)
        recyclerView!!.addItemDecoration(ListGroupDecoration())
        recyclerView!!.adapter = adapter
        adapter!!.setOnGroupItemClick(object : OnGroupItemClickListener {
            override fun onGroupItemClick(view: View, row: Int, position: Int) {
                // row is the group index and position is the item index inside that group, in the
                // order the items were added above.
                when (row) {
                    0 -> {
                        when (position) {
                            0 -> {
                                // Passes sessionId, which is null in global mode.
                                ActivityDispatcher.gotoDefaultBackground(this@BackgroundActivity, sessionId)
                            }
                            1 -> {
                                // Opens the album with request code AT_ALBUM; the picked picture
                                // returns in onActivityResult as a size extra and a path0 extra.
                                ActivityDispatcher.gotoAlbum(this@BackgroundActivity, true, AT_ALBUM,
                                        false, LanguageUtil.getString(R.string.determine), 1)
                            }
                            2 -> {
                                // The camera permission is checked first with request code
                                // AT_READ; the file name is made and the camera opened with
                                // AT_CAMERA only when the grant comes back with that code.
                                PermissionPresenter.checkPermission(object : PermissionPresenter.PermissionListener() {
                                    override fun getActivity(): BaseActivity {
                                        return YouduSDK.currentActivity() as BaseActivity
                                    }

                                    override fun onPermissionsGranted(requestCode: Int, isAsk: Boolean) {
                                        if (requestCode == AT_READ) {
                                            // Stored in the shared ChatActivity.cameraName, made
                                            // of IMG_, the current milliseconds and .jpg, so that
                                            // onActivityResult can rebuild the same file path
                                            // later.
                                            ChatActivity.cameraName = "IMG_" + System.currentTimeMillis() + ".jpg"
                                            ActivityDispatcher.gotoCamera(this@BackgroundActivity, ChatActivity.cameraName, AT_CAMERA)


                                        }
                                    }
                                }, PermissionPresenter.permissionsCamera, AT_READ)

                            }
                        }

                    }
                    1 -> {
                        // Calls setBackgroundGlobal only when the pressed button's text equals the
                        // confirm string; the cancel button does nothing.
                        showHintConfirmDialog(LanguageUtil.getString(R.string.set_global_chat_background_tip), object : DialogButtonClick {
                            override fun onClick(buttonName: String) {
                                if (LanguageUtil.getString(R.string.confirm) == buttonName) {
                                    YDApiClient.getModelManager().sessionModel.setBackgroundGlobal()
                                }
                            }
                        }, LanguageUtil.getString(R.string.confirm), LanguageUtil.getString(R.string.cancel))
                    }
                }
            }

        })
    }

    /**
     * The outer branch is chosen by resultCode and the inner one by requestCode, so the same
     * request code can lead to different handling depending on how the launched screen finished.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (resultCode) {
            RESULT_OK -> when (requestCode) {
                AT_ALBUM -> {
                    // size is null only when data is null. A size of 0 skips the step, while any
                    // other value, or null, goes on to read path0; a missing data or path0 returns
                    // early.
                    val size: Int? = data?.getIntExtra("size", 0)
                    if (size == null || size != 0) {
                        val srcPath = data?.getStringExtra("path0") ?: return
                        gotoViewPhoto(srcPath)
                    }
                }

                AT_CAMERA -> {
                    // Rebuilds the path from the system album folder and the name that was set
                    // before the camera opened; if no file exists there, nothing happens.
                    val f = File(FileUtils.SYSTEM_ALBUM_PATH
                            + "/" + ChatActivity.cameraName)
                    if (!f.exists()) {
                        return
                    }
                    val filePath = f.path
                    gotoViewPhoto(filePath)
                }
            }

            // Result code 1 together with request code 3, the code that gotoViewPhoto passes,
            // shows the failure alert.
            1 -> when (requestCode) {
                3 -> {
                    showAlterDialog(LanguageUtil.getString(R.string.fail_to_set_chat_background))
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun gotoViewPhoto(srcPath: String) {
        // Opens the single-photo preview with the chosen path, the session id (null in global
        // mode) and request code 3.
        ActivityDispatcher.gotoSinglePhotoWith(this, srcPath, LanguageUtil.getString(R.string.determine), 0, sessionId, 3)
    }

    companion object {
        /**
         * AT_ALBUM and AT_CAMERA are matched in onActivityResult, while AT_READ is used only in
         * the permission callback; AT_READ has the same value, 3, as the preview request.
         */
        const val AT_ALBUM = 1
        const val AT_CAMERA = 2
        const val AT_READ = 3

    }

    /**
     * Runs on the kSessionBackgroundChanged notification and closes the screen only when the
     * changed session equals this one; in global mode this.sessionId is null, so it never closes
     * here.
     */
    @NotificationHandler(name = "kSessionBackgroundChanged")
    private fun setBackground(sessionId: String?) {
        if (sessionId != null && sessionId == this.sessionId) {
            finish()
        }
    }

}

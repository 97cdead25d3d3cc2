/*
 * Shows one file in the app, either a local file from a path extra or one fetched from a url
 * extra. initSecondaryIfOvermuch picks the branch. A local path goes through openFileReader, which
 * routes videos to the TBS player, images to the photo viewer, APKs to the installer and other
 * supported types to QbSdk. A download runs on the global executor, saves the file, then sets path
 * and calls openFile. The path field is cleared when a download starts and set when one succeeds,
 * and it decides which menu entries appear.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.graphics.Color
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout

import com.tencent.smtt.sdk.CookieManager
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.TbsVideo
import com.tencent.smtt.sdk.ValueCallback

import im.xinda.youdu.sdk.item.MenuInfo
import im.xinda.youdu.sdk.lib.log.Logger
import im.xinda.youdu.sdk.lib.task.Task
import im.xinda.youdu.sdk.lib.task.TaskManager
import im.xinda.youdu.sdk.lib.utils.FileUtils
import im.xinda.youdu.sdk.utils.TaskCallback
import im.xinda.youdu.sdk.utils.Utils
import im.xinda.youdu.sdk.utils.YDHttpUtils
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.presenter.ActivityDispatcher
import im.xinda.youdu.ui.widget.YDPopupOptionMenu

import okhttp3.Headers

import java.io.File

class WebFileActivity : BaseActivity() {

    var path: String? = null
    private lateinit var url: String
    private lateinit var fileName: String
    private var userAgent: String? = null

    private var ydPopupOptionMenu: YDPopupOptionMenu? = null
    private var qbOpenResult = -1

    override fun handleIntent(intent: Intent): Boolean {
        val p = intent.getStringExtra("path")
        path = p
        // Without a path, the url, user agent and file name extras are kept; the string template
        // turns a missing url or fileName into the text "null". The method always returns false.
        if (p == null) {
            url = "${intent.getStringExtra("url")}"
            userAgent = intent.getStringExtra("userAgent")
            fileName = "${intent.getStringExtra("fileName")}"
        } else {
            fileName = FileUtils.getFileName(p)
        }
        return false
    }

    override fun getContentViewId()  = R.layout.activity_web_file

    override fun findViewsId() {}

    override fun initSetting(setting: Setting) {
        setting.navigationIcon = NavigationIcon.BACK
        setting.title = fileName
    }

    override fun loadDataAndBindListeners() {
        progressbar.progressDrawable = drawableOf(R.color.logo_blue)
        progressbar.secondaryProgress = 0
        progressbar.setBackgroundColor(Color.argb(0, 0, 0, 0))
    }

    override fun initSecondaryIfOvermuch() {
        val path = path
        if (path != null) {
            openFileReader(path)
        } else {
            downloadFile()
        }
    }


    //region [progressbar]
    fun setProgressbar(progress: Int) {

        if (progress < 0) {
            return
        }
        val p = progress
        val layoutParams = progressbar.layoutParams as LinearLayout.LayoutParams
        // Width scales with the screen: on a 1080 px wide device, progress 35 gives 1080 * 35 /
        // 100 = 378 px.
        layoutParams.width = Utils.getDeviceWidth(this) * p / 100
        progressbar.layoutParams = layoutParams
    }

    override fun showProgressbar() {
        setProgressbar(0)
        progressbar.visibility = View.VISIBLE
    }

    override fun stopProgressbar() {
        // Posted to the main executor because it is also called from the download worker thread.
        TaskManager.getMainExecutor().post(object : Task() {
            override fun run() {
                progressbar.visibility = View.GONE
            }
        })
    }
    //endregion


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_more, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.system_more -> {
                // Entry 0 re-downloads. Entry 1, open with another app, is added only while path
                // is set, so position 1 exists only then.
                val menuInfoList = mutableListOf(MenuInfo(0,"${ getString(R.string.refresh)}"))

                if (path != null) {
                    menuInfoList.add(MenuInfo(0,"${getString(R.string.open_with_other_app)}"))
                }

                ydPopupOptionMenu =
                    YDPopupOptionMenu(this, null, menuInfoList) { position ->
                        if (ydPopupOptionMenu != null) {
                            ydPopupOptionMenu!!.dismiss()
                        }
                        when (position) {
                            0 -> downloadFile()
                            1 -> openFile()
                        }
                    }
                if (!ydPopupOptionMenu!!.iShowing()) {
                    ydPopupOptionMenu!!.show(toolbar)
                }
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // qbOpenResult holds the value returned by the last QbSdk.openFileReader call, -1 before
        // any; when it is 1, pausing also finishes this screen.
        if (qbOpenResult == 1) {
            finish()
        }
    }

    //region [files]
    private fun downloadFile() {
        // url is assigned only in url mode, so in local mode refresh does nothing.
        if (!::url.isInitialized) {
            return
        }
        downloadFile(url, userAgent, fileName)
    }

    fun openFile() {
        if (!FileUtils.isFileExists(path)) {
            return
        }
        ActivityDispatcher.openFile(this, path)
    }

    fun openFileReader(path: String) {
        if (!FileUtils.isFileExists(path)) {
            return
        }

        val mime = FileUtils.getFileMime(path)
        if (mime.contains("video") && TbsVideo.canUseTbsPlayer(this)) {
            TbsVideo.openVideo(this, path)
            return
        }

        if (mime.contains("image")) {
            ActivityDispatcher.gotoSinglePhotoWith(this,path, "",1,null,0)
            finish()
            return
        }

        val suffix = FileUtils.getSuffix(path)
        if (suffix.isEmpty()) {
            return
        }
        if (".apk" == suffix) {
            ActivityDispatcher.installApk(this, path)
            return
        }

        // QbSdk is asked with the suffix minus its dot, so ".pdf" becomes "pdf", first in mode 1
        // and then in mode 2.
        var b = QbSdk.isSuportOpenFile(suffix.substring(1, suffix.length), 1)
        if (!b) {
            b = QbSdk.isSuportOpenFile(suffix.substring(1, suffix.length), 2)
        }
        if (!b) {
            return
        }

        // When the X5 core is not ready, openWithQb runs right away and again from
        // onViewInitFinished if that reports true; ChatFileActivity.QB_STATUS records 1 after core
        // init and 2 after an X5 view init.
        if (!QbSdk.isTbsCoreInited()) {
            QbSdk.initX5Environment(this, object : QbSdk.PreInitCallback {
                override fun onCoreInitFinished() {
                    ChatFileActivity.QB_STATUS = 1
                }

                override fun onViewInitFinished(b: Boolean) {
                    if (b) {
                        ChatFileActivity.QB_STATUS = 2
                        openWithQb()
                    }
                    Logger.info("QB is X5 core:$b")
                }
            })
            openWithQb()
        } else {
            openWithQb()
        }
    }

    private fun openWithQb() {
        val extraInfo = HashMap<String, String>()
        extraInfo.put("style", "1")
        extraInfo.put("local", "true")
        extraInfo.put("topBarBgColor", "#384046")

        // Finishes this activity when the reader reports "fileReaderClosed".
        qbOpenResult = QbSdk.openFileReader(this, path, extraInfo, ValueCallback<String> { data ->
            if ("fileReaderClosed" == data) {
                finish()
            }
        })
    }

    private fun downloadFile(url: String, ua: String?, fileName: String) {
        // Clearing path hides the open-with entry and makes openFile return early until the new
        // file is saved.
        path = null
        showProgressbar()
        TaskManager.getGlobalExecutor().post(object : Task() {
            override fun run() {
                // Headers carry the url as Referer, plus the X5 cookie store's cookies and the
                // user agent when present.
                val cookie = CookieManager.getInstance().getCookie(url)
                val builder = Headers.Builder()
                builder.add("Referer", url)
                if (cookie != null) {
                    builder.add("Cookie", cookie)
                }
                if (ua != null) {
                    builder.add("User-Agent", ua)
                }
                var dir = FileUtils.WEB_FILE_ROOT
                if (fileName.endsWith(".apk")) {
                    dir = FileUtils.APK_PATH
                }
                val d = dir//Final dir for internal use
                // The canonical target must lie inside the chosen directory; a fileName such as
                // "../x" resolves outside it, so only the progress bar is stopped.
                val target = File("$d/$fileName").canonicalPath
                if (!target.startsWith(File(d).canonicalPath + File.separator)) {
                    stopProgressbar()
                    return
                }

                YDHttpUtils.download(url, dir, fileName,
                    TaskCallback<Boolean> { b ->
                        if (isFinishing) {
                            return@TaskCallback
                        }
                        TaskManager.getMainExecutor().post(object : Task() {
                            override fun run() {
                                stopProgressbar()
                                if (b) {
                                    // On success the saved location goes into path, which enables
                                    // the open-with entry, and the file is opened through
                                    // ActivityDispatcher.
                                    path = "$d/$fileName"
                                    openFile()
                                }
                            }
                        })
                    },
                    TaskCallback<Int> { progress -> setProgressbar(progress) },
                    builder.build())
            }
        })
    }
    //endregion
}

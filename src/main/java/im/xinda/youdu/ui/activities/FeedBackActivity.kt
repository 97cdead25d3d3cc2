/*
 * Builds a feedback screen where the user types a problem description, attaches files, photos or
 * videos, and chooses whether to include a log file, then posts everything as one multipart
 * request. Picked attachments are kept in two parallel structures: fileList holds the File objects
 * and the first adapter group holds one display row per file, so both must change together.
 * Submitting checks the text and attachment size, optionally asks which log to add, removes
 * duplicate files, and hands off to a background task. That task zips the attachments, posts them
 * with the text and token, and reports the result back on the UI thread through a confirm dialog.
 */
package im.xinda.youdu.ui.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.internal.utils.PathUtils

import im.xinda.youdu.jgapi.HttpResp
import im.xinda.youdu.sdk.lib.log.Logger
import im.xinda.youdu.sdk.lib.task.Task
import im.xinda.youdu.sdk.lib.task.TaskManager
import im.xinda.youdu.sdk.lib.utils.FileUtils
import im.xinda.youdu.sdk.lib.utils.StringUtils
import im.xinda.youdu.sdk.model.ApiWrapper
import im.xinda.youdu.sdk.model.YDURL
import im.xinda.youdu.sdk.utils.FileIconHelper
import im.xinda.youdu.sdk.utils.Utils
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.adapter.ListGroupAdapter
import im.xinda.youdu.ui.adapter.base.Group
import im.xinda.youdu.ui.adapter.base.GroupHelper
import im.xinda.youdu.ui.adapter.base.OnGroupItemClickListener
import im.xinda.youdu.ui.adapter.items.ListButtonItem
import im.xinda.youdu.ui.decorations.ListGroupDecoration
import im.xinda.youdu.ui.dialog.DialogButtonClick
import im.xinda.youdu.ui.dialog.ListDialog
import im.xinda.youdu.ui.presenter.ActivityDispatcher
import im.xinda.youdu.ui.presenter.PermissionPresenter
import im.xinda.youdu.ui.utils.ZipUtil

import java.io.File
import java.text.SimpleDateFormat

class FeedBackActivity : BaseActivity() {

    val AT_FILE = 1
    val AT_ALBUM = 2
    val AT_SHARE = 3
    val AT_CAMERA = 4
    val AT_VIDEO = 5
    val AT_READ = 6

    lateinit var editText: EditText
    private lateinit var recyclerViewFile: RecyclerView
    private lateinit var hintTextView: TextView
    /**
     * Nullable but assigned in loadDataAndBindListeners before any callback that dereferences it
     * with !! can run.
     */
    private var adapter: ListGroupAdapter? = null;
    private lateinit var groups: MutableList<Group>
    /**
     * Same order as the file rows in group 0, whose first row is the attachment header, so the
     * file row at adapter index i matches fileList[i - 1].
     */
    private lateinit var fileList: MutableList<File>
    /**
     * Starts true and is mirrored from the log switch row each time it is tapped; it decides
     * whether submitFeedBack goes through the log picker.
     */
    private var isUpLoadLog = true
    /**
     * Set only when a log is picked from the two-log dialog.
     */
    private var logFile: File? = null
    /**
     * Holds the activity itself so anonymous listeners and dialogs below can pass it where a
     * Context is needed.
     */
    var context: FeedBackActivity = this@FeedBackActivity

    companion object {
        /**
         * 50 * 1024 * 1024 = 52,428,800 bytes, compared against the summed length of all attached
         * files.
         */
        const val MAXFILEUPLOADSIZE = 50 * 1024 * 1024.toLong()    // 50M
        const val MAXTOTOALFILESIZE = 10        // 文件上传个数
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_feedback
    }

    override fun initSetting(setting: BaseActivity.Setting) {
        setting.title = getString(R.string.suggestions)
        setting.navigationIcon = BaseActivity.NavigationIcon.BACK
    }

    override fun findViewsId() {
        editText = findViewById<EditText>(R.id.feedback_edtx)
        recyclerViewFile = findViewById<RecyclerView>(R.id.feedback_rv_file)
        hintTextView = findViewById<TextView>(R.id.feedback_title_tv)
    }

    override fun loadDataAndBindListeners() {
        fileList = ArrayList()
//        *反馈文字
        val sequence = "*" + getString(R.string.problem_description)
        val spannableString = SpannableString(sequence)
        val textColor = Color.parseColor("#FF0000")
        val colorSpan = ForegroundColorSpan(textColor)
        // The span covers only index 0, so just the leading asterisk is drawn red and the rest of
        // the hint keeps its normal color.
        spannableString.setSpan(colorSpan, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        hintTextView.setText(spannableString)
//        附件附件
        val attachmentGroup = Group().addTextItem(getString(R.string.attachment))
                .setTips(getString(R.string.optional_attachment_hint))
//        上传日志
        val logGroup = Group().addButtonItem(getString(R.string.upload_log), true)
                .setGroupHelper(object : GroupHelper() {
                    // The getter inflates a fresh footer each time it is read, and every copy
                    // wires its submit button to submitFeedBack.
                    override val footerView: View? get() {
                        val inflate = LayoutInflater.from(context).inflate(R.layout.layout_feedback_bottom, null)
                        val findViewById = inflate.findViewById<Button>(R.id.feedback_submit_btn)
                        findViewById.setOnClickListener {
                            submitFeedBack()
                        }
                        return inflate
                    }
                })
        // Group order is fixed: index 0 is the attachment group and index 1 the log switch, which
        // the click handler below relies on.
        groups =arrayListOf(attachmentGroup,logGroup)
        adapter = ListGroupAdapter(this, groups);
        adapter!!.setOnGroupItemClick(object : OnGroupItemClickListener {
//            组，【item】
            override fun onGroupItemClick(view: View, groupIndex: Int, itemIndex: Int) {
                when (groupIndex) {
                    0 -> {
                        // Row 0 is the attachment header, which opens the source picker; any other
                        // row in this group is an attached file and a tap removes it.
                        if (itemIndex == 0) {
                            val dataList = ArrayList<String>()
                            dataList.add(getString(R.string.take_pic))
                            dataList.add(getString(R.string.video))
                            dataList.add(getString(R.string.picture))
                            dataList.add(getString(R.string.file))
                            val dialog = ListDialog(context, dataList)
                            dialog.setTitle(getString(R.string.open_with)).setFirstButton(getString(R.string.cancel)).setCancelable(false)
                            dialog.setOnItemClickListener {
                                // Cancel and the "/out_side" value return early without dismissing
                                // the dialog here.
                                if (it == getString(R.string.cancel)) {
                                    return@setOnItemClickListener
                                }
                                if (it == "/out_side") {
                                    return@setOnItemClickListener
                                }
                                dialog.dismiss()
                                if (getString(R.string.picture) == it) {
                                    ActivityDispatcher.selectPhotoFromAlbum(this@FeedBackActivity, AT_ALBUM)
                                } else if (getString(R.string.file) == it) {
                                    ActivityDispatcher.gotoSDCard(context, 9, AT_FILE)
                                } else if (getString(R.string.take_pic) == it || getString(R.string.video) == it) {
                                    // Camera and video both need a runtime permission first; the
                                    // same listener object is reused and only the permission set
                                    // and request code differ.
                                    val listener = FeedBackActivityLoadDataAndBindListenersOnGroupItemClickPermissionListenerClosure2x1x1(this@FeedBackActivity)
                                    if (getString(R.string.take_pic) == it)
                                        PermissionPresenter.checkPermission(listener, PermissionPresenter.permissionsCamera, 3)
                                    else if (getString(R.string.video) == it)
                                        PermissionPresenter.checkPermission(listener, PermissionPresenter.permissionsVideo, 7)
                                }
                            }
                            dialog.show()
                        } else {
//                          remove
                            fileList.removeAt(itemIndex - 1)
                            groups.get(0).remove(itemIndex)
                            adapter!!.notifyDataSetChanged()
                        }
                    }
                    1 -> {
                        val item = groups.get(1).items.get(0) as ListButtonItem
                        // The row's state is flipped by hand and copied into isUpLoadLog; the
                        // submit path reads only the field.
                        item.on = !item.on
                        isUpLoadLog = item.on
                    }
                }
            }
        })
        recyclerViewFile.layoutManager = LinearLayoutManager(this);
        recyclerViewFile.setHasFixedSize(true)
        recyclerViewFile.addItemDecoration(ListGroupDecoration())
        recyclerViewFile.adapter = adapter;
    }


    /**
     * start fileselectactivty
     * open album
     * take pic
     * video capture
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every accepted result appends to fileList and to group 0 together so the indexes used
        // for removal stay aligned.
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == AT_FILE) {
                // The file picker returns its paths as "pathSize" plus keys path0 to path(n-1); a
                // missing count gives 0 and adds nothing.
                val size = data!!.getIntExtra("pathSize", 0)
                for (i in 0 until size) {
                    val path = data.getStringExtra("path$i")
                    val file = File(path)
                    val file2 = im.xinda.youdu.sdk.utils.File(file, true)
                    fileList.add(file)
                    groups.get(0).addFileItem(file2.name, Utils.toMbOrKb(file2.len.toInt()), FileIconHelper.getFileDrawable(file2.suffix))
                }
            } else if (requestCode == AT_ALBUM) {
                for (uri in Matisse.obtainResult(data)) {
                    addSelectPath(PathUtils.getPath(this, uri))
                }
            } else if (requestCode == AT_CAMERA) {
                // The camera result carries no path; the photo is expected in the system album
                // under the name kept in ChatActivity.cameraName.
                addSelectPath(FileUtils.SYSTEM_ALBUM_PATH + "/" + ChatActivity.cameraName)
            } else if (requestCode == AT_VIDEO) {
                addSelectPath(data!!.getStringExtra("videoPath"))
            }
        }
        // Runs on every return, including cancelled ones, so the list always redraws after the
        // picker closes.
        adapter!!.notifyDataSetChanged()
    }

    /**
     * 添加 选择的item
     */
    fun addSelectPath(path: String?) {
        // Shares the row-building logic of the AT_FILE branch: one fileList entry plus one file
        // row showing name, formatted size and an icon chosen by suffix.
        val file = File(path)
        val file2 = im.xinda.youdu.sdk.utils.File(file, true)
        fileList.add(file)
        groups.get(0).addFileItem(file2.name, Utils.toMbOrKb(file2.len.toInt()), FileIconHelper.getFileDrawable(file2.suffix))
    }

    override fun initSecondaryIfOvermuch() {}

    override fun onBackPressed() {
        val edtx = editText.text
        // Any typed text makes Back ask for confirmation instead of leaving, so a draft is not
        // lost silently.
        if (edtx.length > 0) {
            showNotSubmitDialog()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * 显示信息没有发送的对话框
     */
    private fun showNotSubmitDialog() {
        showConfirmDialog(getString(R.string.feedback_not_send_hint), object : DialogButtonClick {
            override fun onClick(buttonName: String) {
                // Only the confirm button closes the screen; the go-back button just closes the
                // dialog.
                if (buttonName == getString(R.string.confirm)) finish()
            }
        }, getString(R.string.confirm), getString(R.string.goback))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            val edtx = editText.text
            // With no text the toolbar home button behaves normally; otherwise the confirm dialog
            // is shown and true marks the event handled.
            if (edtx.length == 0) return super.onOptionsItemSelected(item)
            showNotSubmitDialog()
        }
        return true
    }

    /**
     * 提交
     */
    private fun submitFeedBack() {
        val URL = YDURL.Assistant.FeedBack.url
        val edt = editText.text
        if (edt.length > 0) {
            val feedbackDesc = editText.text.toString()
            // Size is checked on the list as picked, before duplicates are removed and before any
            // log file is appended.
            if (fileList.size > 10) {
                showToast("附件最多选择9个")
                return;
            }
            if (getCurrentFilesSize(fileList) > MAXFILEUPLOADSIZE) {
                showToast("附件总大小超过50MB")
                return;
            }
            // With logging on, the upload starts from the log picker; otherwise it starts at once.
            if (isUpLoadLog)
                selectLogFileAndSend(URL, feedbackDesc, fileList)
            else {
                upLoadWraper(URL, feedbackDesc, fileList)
            }
        } else {
            showHint(getString(R.string.please_descript_your_problem), false)
        }
    }

    /**
     * 获得文件总大小
     */
    private fun getCurrentFilesSize(fileList: List<File>): Long {
        var totalsize: Long = 0
        // Sums File.length for each entry; a file that no longer exists counts as 0 bytes.
        fileList.forEach {
            totalsize += it.length()
        }
        return totalsize
    }

    /**
     * 上传的封装
     */
    fun upLoadWraper(address: String, content: String, fileList: List<File>) {
        // The loading dialog is shown on the UI thread before posting; upLoadFeedBack and its
        // result callbacks are the ones that close it.
        showLoadingDialog(getString(R.string.uploading))
        // Deduplicates here so the same file picked twice is zipped only once.
        val fl = getSingleFileList(fileList);
        TaskManager.getGlobalExecutor().post(object : Task() {
            override fun run() {
                upLoadFeedBack(address, content, fl)
            }
        })
    }

    /**
     * post方式上传,fileList可为空
     */
    private fun upLoadFeedBack(address: String, content: String, fileList: List<File>) {
        // Runs on the global executor thread, so the network call and zipping do not block the UI.
        val token = ApiWrapper.getInstance().httpToken
        val URL = ApiWrapper.getInstance().getFullUrl(address, false)
        if (StringUtils.isEmptyOrNull(URL)) {
            Logger.debug("address fetch failed")
            dismissLoadingDialog()
            return;
        }
        Logger.debug("suggestion url $URL")
        Logger.debug("content: $content")
        val http = ApiWrapper.getInstance().CreateRedirectHttpWithFullUrl(URL)
        http.AddMultiTextPart("content", content)
        http.AddMultiTextPart("token", token)
        var zipFile = File("")
        // With no attachments, no zip is built and only the text and token parts are sent.
        if (fileList.isNotEmpty()) {
            val zipName = "ydsg"
            val root = FileUtils.LOG_ROOT
            // All attachments go into one archive, ydsg.zip under the log root, sent as a single
            // "files" part.
            val flag = ZipUtil.filesToZip(fileList, root, zipName)
            if (!flag) {
                Logger.debug("zip failed")
                dismissLoadingDialog()
                return
            }
            zipFile = File("$root/$zipName.zip")
            // Checked even when zipping reports success, so a missing archive ends the attempt
            // instead of posting a path to nothing.
            if (!zipFile.exists()) {
                Logger.debug("zip file lost")
                dismissLoadingDialog()
                return
            }
            http.AddMultiFilePart("files", zipFile.absolutePath)
        }
        val httpResp = http.PostFile("")
        // Success needs a response object, an HTTP OK status, curl code 0, error code 0 and then a
        // JSON body whose "code" is 0; failing any of these goes to onUpLoadFailed.
        if (httpResp != null && httpResp.IsHttpOk() && httpResp.CUrlCode() == 0 && httpResp.ErrorCode() == 0) {
            val json = httpResp.Body().toString()
            Logger.debug("json:$json")
            val `object`: JSONObject = JSON.parseObject(json)
            if (`object`.get("code") == 0) {
                onUpLoadSuccess()
            } else {
                onUpLoadFailed(httpResp, address, content, fileList)
            }
        } else {
            Logger.debug("failed here")
            onUpLoadFailed(httpResp, address, content, fileList)
        }
        // Runs after both success and failure, so the archive is removed each time; a retry builds
        // it again from the same file list.
        zipFile.delete()
        Logger.debug("zip file has been deleted")
    }

    /**
     * 上传成功 ,对话框提示，点击退出
     */
    private fun onUpLoadSuccess() {
        // Called from the worker thread, so dialog work is moved back to the UI thread.
        runOnUiThread {
            dismissLoadingDialog()
            showConfirmDialog(getString(R.string.feedback_send_success_hint), FeedBackActivityOnUpLoadSuccessClosure1x1(this@FeedBackActivity), getString(R.string.confirm_and_back))
        }
    }

    /**
     * 上传失败，提示是否再次上传
     */
    private fun onUpLoadFailed(response: HttpResp, address: String, content: String, fileList: List<File>) {
        runOnUiThread {
            dismissLoadingDialog()
            // The retry closure receives the same address, text and deduplicated list, so sending
            // again repeats the request without re-asking for a log.
            showConfirmDialog(getString(R.string.feedback_failed_hint), FeedBackActivityOnUpLoadFailedClosure1x1(this@FeedBackActivity, address, content, fileList), getString(R.string.send_again), getString(R.string.cancel))
            Logger.debug("upload failed, code:${response.StatusCode()}")
        }
    }

    /**
     * 选择日志上传
     */
    private fun selectLogFileAndSend(address: String, content: String, fileList: MutableList<File>) {
        val logList: MutableList<File> = ArrayList()
        // Only regular files in the log root ending in .log count, and any path containing
        // "agora-rtc" is left out.
        val root = FileUtils.LOG_ROOT + "/"
        val rootDir = File(root)
        val files = rootDir.listFiles()
        files?.let {
            files.forEach {
                if (it.isFile) {
                    if (it.path.endsWith(".log") && !it.path.contains("agora-rtc")) {
                        logList.add(it)
                    }
                }
            }
        }
        if (logList.size > 0) {
//            按路径排序
            logList.sortWith(Comparator { o1, o2 -> o1.compareTo(o2!!) })
            var dataList = ArrayList<String>()
            for (i in 0 until logList.size) {
                val fileRealName = logList[i].name
                // Drops the last four characters, the ".log" suffix, so a file named X.log is
                // listed as X.
                val substring = fileRealName.substring(0, fileRealName.length - 4)
                dataList.add(substring)
            }
            if (dataList.size == 1) {
                // With a single log there is no choice to make, so it is added straight to the
                // caller's list and sent without showing a dialog.
                fileList.add(logList.get(0))
                Logger.debug("only single log")
                upLoadWraper(address, content, fileList)
                return
            }
            // Keeps only the last two sorted entries, removing from both lists so dataList[i]
            // still names logList[i]; five logs become the fourth and fifth.
            while (dataList.size > 2) {
                dataList.removeAt(0)
                logList.removeAt(0)
            }
            val today = System.currentTimeMillis()
            val sdf = SimpleDateFormat("yyyy-MM-dd")
            val sToday = sdf.format(today)
            // Subtracts 86,400,000 ms, one day, so a name equal to the formatted date of the day
            // before is shown as yesterday.
            val sYesterDay = sdf.format(today - 1 * 24 * 3600 * 1000)
            for (i in 0 until dataList.size) {
                if (dataList[i].equals(sToday)) {
                    dataList[i] = getString(R.string.today)
                } else if (dataList[i].equals(sYesterDay)) {
                    dataList[i] = getString(R.string.yesterday)
                }
            }
            val dialog = ListDialog(context, dataList)
            dialog.setOnItemClickListener {
                // Finds the tapped label's position and sends the matching log, copying the
                // attachments into a new list so the caller's list is left as it was.
                for (i in 0 until dataList.size) {
                    if (dataList.get(i) == it) {
                        val destList: MutableList<File> = ArrayList()
                        destList.addAll(fileList)
                        logFile = logList.get(i)
                        destList.add(logFile!!)
                        upLoadWraper(address, content, destList)
                        break
                    }
                }
            }.setFirstButton(getString(R.string.cancel)).setTitle(getString(R.string.select_log_to_send)).show()
        } else {
            showToast(getString(R.string.no_log_available))
            // When no log exists the user is told so, and the feedback is still sent without one.
            upLoadWraper(address, content, fileList)
        }
    }

    /**
     * 防止添加相同的文件
     */
    private fun getSingleFileList(fileList: List<File>): ArrayList<File> {
        val destList: java.util.ArrayList<File> = java.util.ArrayList<File>()
        for (f in fileList) {
            // Uses File.equals, which compares paths, so two File objects for the same path count
            // once and the first one's position is kept.
            if (!destList.contains(f)) {
                Logger.debug("file name:${f.name}")
                destList.add(f)
            }
        }
        return destList
    }

    /**
     * Returns false for every intent.
     */
    override fun handleIntent(intent: Intent?) =  false

}

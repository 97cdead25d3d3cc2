/*
 * Lets the user write an SMS and pick its recipients, either organization users chosen on a
 * selector screen or mobile numbers typed into a dialog, shown as tags in a wrapping RecyclerView.
 * The mutable `datas` list is the shared state: the tag adapter, the add and remove handlers, the
 * mobile, gid and name getters, and updateSendButton all read or change it. The send button comes
 * from the options menu, so updateSendButton does nothing until onCreateOptionsMenu has set it.
 * Sending passes the collected mobiles, a joined receiver string and the text to msgModel.sendSms,
 * then branches on the returned code.
 */
package im.xinda.youdu.ui.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.sdk.item.UISmsUserInfo
import im.xinda.youdu.sdk.lib.task.Task
import im.xinda.youdu.sdk.lib.task.TaskManager
import im.xinda.youdu.sdk.model.UIModel
import im.xinda.youdu.sdk.model.YDLoginModel
import im.xinda.youdu.sdk.utils.Utils
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.adapter.OnItemClickListener
import im.xinda.youdu.ui.adapter.UserTagAdapter
import im.xinda.youdu.ui.dialog.ConfirmDialog
import im.xinda.youdu.ui.presenter.ActivityDispatcher
import im.xinda.youdu.ui.utils.LineFeedLayoutManager
import im.xinda.youdu.ui.widget.ColorGradButton

import kotlin.math.min

class SMSSendActivity : BaseActivity(), View.OnClickListener, View.OnTouchListener {
    private lateinit var smsEditText: EditText
    lateinit var scrollView: ScrollView
    lateinit var addMobileTV: TextView
    lateinit var sessionId: String
    lateinit var datas: MutableList<UISmsUserInfo>
    var myGid: Long = 0

    /**
     * Returns true exactly when the sessionId extra is missing or empty; a missing extra is stored
     * as an empty string so the lateinit field is always set.
     */
    override fun handleIntent(intent: Intent?): Boolean {
        sessionId = intent?.getStringExtra("sessionId") ?: ""

        return sessionId.isEmpty()
    }

    var context: SMSSendActivity = this

    override fun getContentViewId(): Int = R.layout.activity_sms_send

    override fun initSetting(setting: Setting) {
        setting.navigationIcon = NavigationIcon.BACK
        setting.title = getString(R.string.edit_sms_content)
    }

    private lateinit var userRV: RecyclerView

    private lateinit var userLl: LinearLayout
    private lateinit var addIV: ImageView

    override fun findViewsId() {
        userLl = findViewById(R.id.sms_user_ll)
        addIV = findViewById(R.id.sms_user_add_imageview)
        smsEditText = findViewById(R.id.sms_edittext)
        addMobileTV = findViewById(R.id.sms_add_mobile_textview)
        userRV = findViewById(R.id.sms_user_recyclerview)
        scrollView = findViewById(R.id.sms_scrollview)
    }

    var adapter: UserTagAdapter? = null
    override fun loadDataAndBindListeners() {
        addIV.setOnClickListener(this)

        var lineFeedLayoutManager: LineFeedLayoutManager = LineFeedLayoutManager()
        lineFeedLayoutManager.setAutoMeasureEnabled(true)
        lineFeedLayoutManager.setOnLineListener(object : LineFeedLayoutManager.OnLineListener {
            override fun onLine(lines: Int) {
                // The ScrollView grows with the tag lines but is capped at four; each line counts
                // 30dp plus 24px. For example, 6 lines with dip2px giving 60 gives min(4,6) * 84 =
                // 336px.
                var height: Int =
                    min(4, lines) * (Utils.dip2px(context, 30f) + 24)
                var layoutParam = scrollView.layoutParams as LinearLayout.LayoutParams
                // The posted task only runs when the height actually changes. It reassigns the
                // already edited params so that the new height takes effect.
                if (layoutParam.height != height) {
                    layoutParam.height = height
                    TaskManager.getMainExecutor().post(object : Task() {
                        override fun run() {
                            scrollView.layoutParams = layoutParam
                        }
                    })
                }
            }
        })
        userRV.setLayoutManager(lineFeedLayoutManager)
        datas = ArrayList(0)
        adapter = UserTagAdapter(this, datas)
        adapter?.onItemClickListener = OnItemClickListener { key ->
            var index = 0
            run {
                var i = 0
                val len = datas.size
                while (i++ < len && index < datas.size) {
                    if (datas.get(index).getKey() == key) {
                        datas.removeAt(index)
                        adapter?.notifyItemRemoved(index + 1)
                    }

                    index++
                }
            }

            updateSendButton()
        }
        userRV.adapter = adapter
        userRV.addItemDecoration(SpacesItemDecoration(16))

        addMobileTV.setOnClickListener(this)

        smsEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                updateSendButton()
            }
        })

    }

    public override fun initSecondaryIfOvermuch() {
        // myGid must be loaded before the add button or the selector result uses it.
        myGid = YDLoginModel.getGid()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.sms_user_add_imageview -> {

                // Only user entries (type 0) are passed as already selected. The user's own gid is
                // added so the selector shows it as chosen, and it is skipped again when the
                // result comes back.
                val selectedGids = selectedGids
                selectedGids.add(myGid)

                ActivityDispatcher.gotoOrgSelector(
                    this,
                    ArrayList(),
                    selectedGids,
                    getString(R.string.select),
                    500,
                    REQUEST_USER_CHOOSER_CODE
                )
            }
            R.id.sms_add_mobile_textview -> {
                // The link is disabled while the dialog is open and re-enabled on both OK and
                // cancel. On OK it is re-enabled before any early return.
                addMobileTV.isEnabled = false

                val dialog = ConfirmDialog(context)


                dialog
                    .setTitle(getString(R.string.add_mobile_number))
                    .setOnItemClickListener(object : ConfirmDialog.OnItemClickListener {
                        override fun onOK(okText: String) {
                            addMobileTV.isEnabled = true

                            // A typed number becomes a type 1 entry whose name is the number
                            // itself.
                            if (Utils.isAllDigital(okText)) {
                                var item = UISmsUserInfo()
                                item.mobile = okText
                                item.type = 1
                                item.name = okText

                                // The loop variable shadows the new item. A duplicate is any entry
                                // whose getKey() equals the typed text. When it belongs to a
                                // selected user (type 0), that user's name is appended to the
                                // hint.
                                for (item in datas) {
                                    if (item.getKey() == okText) {
                                        showHint(
                                            getString(R.string.mobile_number_is_exist) + if (item.type == 0) "(" + item.name + ")" else "",
                                            false
                                        )
                                        return
                                    }
                                }

                                datas.add(item)
                                adapter?.notifyItemInserted(datas.size)
                                // The scroll is posted so it runs after the new tag has been laid
                                // out.
                                scrollView.post { scrollView.fullScroll(ScrollView.FOCUS_DOWN) }

                                updateSendButton()

                            } else {
                                showHint(getString(R.string.wrong_phone_num_enter_again), false)
                            }
                        }

                        override fun onCancel() {
                            addMobileTV.isEnabled = true
                        }
                    }).show()
            }
        }
    }

    var sendButton: ColorGradButton? = null
    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        menuInflater.inflate(R.menu.menu_confirm, menu)
        var menuItem = menu.findItem(R.id.actionSend)
        sendButton = menuItem.actionView.findViewById(R.id.toolbar_text_button)
        // The button starts disabled. Calls to updateSendButton made before this point have no
        // effect because sendButton is still null.
        sendButton?.isEnabled = false
        sendButton?.setOnClickListener { sendSms() }
        return super.onCreateOptionsMenu(menu)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_USER_CHOOSER_CODE -> {
                    // The selector returns all chosen gids. The user's own gid is dropped. Users
                    // whose mobile fails Utils.isAllDigital are not added; their names are joined
                    // with "、" and reported together in one dialog after the list refreshes.
                    if (data == null) return


                    var gids: ArrayList<Long> =
                        data.getSerializableExtra("SELECTED_GIDS") as ArrayList<Long>

                    var failedNames = StringBuilder()

                    for (gid in gids) {
                        if (gid == myGid) continue
                        var orgModel = YDApiClient.modelManager.orgModel
                        var userInfo = orgModel.findUserInfo(gid)
                        var name = UIModel.getUserName(userInfo)

                        if (!Utils.isAllDigital(userInfo.mobile)) {
                            if (failedNames.length > 0) {
                                failedNames.append("、")
                            }
                            failedNames.append(name)
                            continue
                        }

                        var item = UISmsUserInfo()
                        item.name = name
                        item.gid = gid
                        item.type = 0
                        item.mobile = userInfo.mobile
                        datas.add(item)
                    }


                    // A full refresh is used because any number of entries may have been appended.
                    adapter?.notifyDataSetChanged()

                    scrollView.post { scrollView.fullScroll(ScrollView.FOCUS_DOWN) }

                    updateSendButton()

                    if (failedNames.length > 0) {
                        val message =
                            getString(R.string.fs_mobile_invalid_cant_add, failedNames)
                        showAlterDialog(message)
                    }
                }
            }
        }
    }

    fun updateSendButton() {
        val smsContent = smsEditText.text.toString()
        // Sending needs at least one recipient and non-empty text.
        sendButton?.isEnabled = datas.isNotEmpty() && smsContent.isNotEmpty()
    }

    private fun sendSms() {
        // The button is put into its submitting state. The callback re-enables it whatever the
        // result code.
        sendButton?.onSubmit()

        Utils.hideKeyboard(this, smsEditText)


        YDApiClient.modelManager.msgModel.sendSms(
            sessionId,
            selectedMobile,
            createReceiver(),
            smsEditText.text.toString()
        ) { ret ->

            sendButton?.isEnabled = true

            ret.run {
                when (ret.first) {
                    0 -> {

                        // On code 0 the recipient list is handed to SMSResultActivity through its
                        // static setter before navigating. ret.second carries the two string lists
                        // the result screen takes. This screen then finishes.
                        SMSResultActivity.setDatas(datas)
                        ActivityDispatcher.gotoSmsResult(
                            this@SMSSendActivity,
                            ret.second.first as ArrayList<String>, ret.second.second as ArrayList<String>
                        )
                        finish()
                    }

                    12 -> {
                        showAlterDialog(getString(R.string.no_permission_to_send_sms))
                    }

                    1201 -> {
                        showAlterDialog(getString(R.string.sms_gateway_is_not_available))
                    }

                    else -> {
                        // Codes other than 0, 12 and 1201 are shown as their raw number.
                        showAlterDialogForOperation("", "${ret.first}")
                    }
                }
            }


        }
    }


    /**
     * Only type 0 entries have a meaningful gid, so typed numbers are excluded.
     */
    private val selectedGids: ArrayList<Long>
        get() {
            val gids = ArrayList<Long>()

            for (data in datas) {
                if (data.type != 0) continue
                gids.add(data.gid)
            }
            return gids
        }


    /**
     * A null mobile is treated as an empty string. Any entry whose mobile fails Utils.isAllDigital
     * is left out.
     */
    private val selectedMobile: ArrayList<String>
        get() {
            val mobile = ArrayList<String>()
            for (data in datas) {
                val mobileStr = data.mobile ?: ""
                if (Utils.isAllDigital(mobileStr)) {
                    mobile.add(mobileStr)
                }
            }
            return mobile
        }

    /**
     * Joins every entry's name with "、", including typed numbers whose name is the number, for
     * example entries named A and 123 give "A、123".
     */
    private fun createReceiver(): String {
        val receiver = StringBuilder()
        for (data in datas) {
            if (receiver.isNotEmpty()) {
                receiver.append("、")
            }
            receiver.append(data.name)
        }
        return receiver.toString()
    }

    /**
     * With space 16 each tag gets 16px on the right and (16 * 1.5) = 24px on top.
     */
    class SpacesItemDecoration(private var space: Int) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(
            outRect: Rect, view: View, parent: RecyclerView,
            state: RecyclerView.State
        ) {
            outRect.right = space
            outRect.top = (space * 1.5f).toInt()
        }
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // Returning false leaves every touch event unconsumed.
        return false
    }


    companion object {
        /**
         * The request code for the org selector, which onActivityResult matches to read
         * SELECTED_GIDS.
         */
        private val REQUEST_USER_CHOOSER_CODE = 1
    }


}

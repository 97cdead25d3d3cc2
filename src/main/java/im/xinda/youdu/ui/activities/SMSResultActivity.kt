/*
 * Shows the outcome of an SMS send, one row per recipient. The recipient list is handed over
 * through the companion's static setter before launch, while the intent carries the mobile numbers
 * that succeeded and failed. handleIntent reads those two lists, findViewsId fills the total,
 * success and failure counts, and loadDataAndBindListeners builds a single group of non-clickable
 * rows, each marked success or failure.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import im.xinda.youdu.sdk.item.UISmsUserInfo
import im.xinda.youdu.sdk.utils.LanguageUtil
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.adapter.ListGroupAdapter
import im.xinda.youdu.ui.adapter.base.Group
import im.xinda.youdu.ui.adapter.items.ListTextItem
import im.xinda.youdu.ui.decorations.ListGroupDecoration

class SMSResultActivity : BaseActivity() {
    companion object {
        /**
         * This list is static, so it outlives the activity. A later launch without calling
         * setDatas shows the previous recipients, or none before the first call.
         */
        private var datas: List<UISmsUserInfo> = ArrayList(0)
        fun setDatas(list: List<UISmsUserInfo>) {
            datas = list
        }
    }
    lateinit var recyclerView: RecyclerView
    var adapter: ListGroupAdapter? = null
    lateinit var groups: List<Group>
    var context: SMSResultActivity = this@SMSResultActivity
    private var successList: ArrayList<String>? = null
    private var failList: ArrayList<String>? = null

    override fun handleIntent(intent: Intent?): Boolean {
        successList = intent?.getStringArrayListExtra("success")
        failList = intent?.getStringArrayListExtra("fail")
        return false
    }

    override fun getContentViewId() = R.layout.sms_result_haeder

    override fun initSetting(setting: Setting) {
        setting.apply {
            navigationIcon = NavigationIcon.CLOSE
            title = LanguageUtil.getString(R.string.sms_result)
        }
    }

    override fun findViewsId() {
        recyclerView = findViewById(R.id.setting_recyclerview)
        val total: TextView = findViewById(R.id.sms_result_total_textview)
        val success: TextView = findViewById(R.id.sms_result_success_textview)
        val failure: TextView = findViewById(R.id.sms_result_failure_textview)
        total.text = "${datas.size}"
        // The success and failure counts come from the intent lists, not from datas. They need not
        // add up to the total; for example, 5 recipients with 3 successes and no fail list shows
        // 5, 3, 0.
        success.text = "${successList?.size ?: 0}"
        failure.text = "${failList?.size ?: 0}"
    }

    override fun loadDataAndBindListeners() {
        val group = Group().setTopEmptyHeight(0)
        for(data in datas) {
            // Only the success list decides a row's status. A recipient missing from both lists,
            // or whose mobile is null, is shown as a failure.
            val success: Boolean = successList?.contains(data.mobile) ?: false
            group.addItem(ListTextItem.Builder(data.name)
                    .setText(LanguageUtil.getString(if (success) R.string.success else R.string.failure))
                    .setClickable(false).builder())
            if (!success) {
                // Index size() - 1 is the item added just above, so only failure rows are coloured
                // red.
                group.getTextItem(group.size() - 1).textColor = colorOf(R.color.text_red)
            }
        }
        groups = arrayListOf(group)

        adapter = ListGroupAdapter(this, groups)
        recyclerView.run {
            layoutManager = LinearLayoutManager(this@SMSResultActivity)
            setHasFixedSize(true)
            addItemDecoration(ListGroupDecoration())
            adapter = this@SMSResultActivity.adapter
        }
    }

    override fun initSecondaryIfOvermuch() {

    }
}

/*
 * Shows every multi-person session fetched from the collection model in a grouped list, in one of
 * two modes chosen by the "requestCode" extra. With 5, the bottom bar is shown, and taps toggle
 * sessions in a selection that the horizontal strip mirrors along with users and departments
 * passed in; the confirm button returns all three lists. With any other value, a tap returns that
 * session's id at once. Each selection change updates the adapter with setSelectedSessions and
 * then rebuilds the strip through initBottom, which also refreshes the button.
 */
package im.xinda.youdu.ui.activities

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.View.OnClickListener
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.sdk.item.UIDepartmentInfo
import im.xinda.youdu.sdk.item.UISimpleSessionInfo
import im.xinda.youdu.sdk.item.UISimpleUserInfo
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.adapter.OnItemClickListener
import im.xinda.youdu.ui.adapter.SessionListAdapter
import im.xinda.youdu.ui.adapter.base.Group
import im.xinda.youdu.ui.decorations.ListGroupDecoration
import im.xinda.youdu.ui.widget.ColorGradButton
import im.xinda.youdu.ui.widget.CustomHorizontalScrollView
import im.xinda.youdu.ui.widget.CustomHorizontalScrollView.OnRemoveListener

class AllSessionsActivity : BaseActivity(), OnClickListener, OnRemoveListener {

    var context: AllSessionsActivity = this@AllSessionsActivity

    /**
     * Stays 3 unless handleIntent reads another value; only 5 turns on selection mode anywhere in
     * this class.
     */
    var requestCode = 3

    lateinit var recyclerView: RecyclerView
    lateinit var llBottom: LinearLayout
    lateinit var customHorizontalScrollView: CustomHorizontalScrollView
    private lateinit var selectButton: ColorGradButton

    var adapter: SessionListAdapter? = null
    lateinit var groups: List<Group>

    /**
     * Sessions currently chosen. They are seeded from the intent in selection mode, passed to the
     * adapter after each change and returned on confirm.
     */
    var sessionInfos = ArrayList<UISimpleSessionInfo>()
    /**
     * Sessions that can't be toggled, because addOrRemoveSelectedSession returns early for any id
     * found here.
     */
    var fixedSessionInfos = ArrayList<UISimpleSessionInfo>()
    var departInfos = ArrayList<UIDepartmentInfo>()
    var userInfos = ArrayList<UISimpleUserInfo>()

    lateinit var gIds: ArrayList<Long>

    /**
     * In selection mode all four extras go through non-null casts, so the caller must supply every
     * one of them; a missing extra makes its cast throw.
     */
    override fun handleIntent(intent: Intent?): Boolean {
        if (intent != null) {
            requestCode = intent.getIntExtra("requestCode", 3)
            if (requestCode == 5) {
                sessionInfos.addAll(intent.getSerializableExtra("SESSION_INFOS") as ArrayList<UISimpleSessionInfo>)
                userInfos.addAll(intent.getSerializableExtra("SELECTED_USERS") as ArrayList<UISimpleUserInfo>)
                departInfos.addAll(intent.getSerializableExtra("SELECTED_DEPTS") as ArrayList<UIDepartmentInfo>)
                fixedSessionInfos.addAll(intent.getSerializableExtra("FIX_SESSIONINFOS") as ArrayList<UISimpleSessionInfo>)
            }
        }
        return false
    }

    override fun getContentViewId(): Int {
        return R.layout.layout_allsession
    }

    override fun initSetting(setting: BaseActivity.Setting) {
        setting.navigationIcon = BaseActivity.NavigationIcon.BACK
        setting.title = getString(R.string.all_groups)
    }

    override fun findViewsId() {
        recyclerView = findViewById(R.id.sessionRV)
        llBottom = findViewById(R.id.llBottom)

        customHorizontalScrollView = findViewById(R.id.session_creator_scrollview)
        customHorizontalScrollView.setOnRemoveAllListener(this)
    }

    override fun loadDataAndBindListeners() {
        selectButton = findViewById(R.id.session_creator_button)
        selectButton.setOnClickListener(this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(ListGroupDecoration())
        llBottom.visibility = if (requestCode == 5) View.VISIBLE else View.GONE

        var collectionModel = YDApiClient.getModelManager().collectionModel
        // The adapter is built only in this callback, so it stays null until the sessions arrive;
        // the null-safe adapter calls elsewhere cover strip removals made before then.
        collectionModel.fetchAllMultiSessions { sessions ->
            adapter = SessionListAdapter(this, sessions).apply {
                selectedMode = requestCode == 5
                showBackground = true
                this.fixSessionList = fixedSessionInfos
                onItemClickListener = OnItemClickListener { tag: String ->
                    if (requestCode == 5) {
                        addOrRemoveSelectedSession(tag)

                    } else {
                        val intent = Intent()
                        intent.putExtra("sessionId", tag)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                }

                // Marks sessions chosen before launch once the adapter exists.
                this.setSelectedSessions(sessionInfos)
            }

            recyclerView.adapter = adapter
        }
        // Runs right away rather than in the callback, so the strip shows items from the intent
        // while the list is still loading.
        if (requestCode == 5) {
            initBottom()
        }
    }

    /**
     * Toggles one session by id. A tag such as "sessionId:abc" has its 10-character prefix cut off
     * to give "abc", and a tag without the prefix is used as is. An id that is already selected is
     * removed. Otherwise the matching session is added from the adapter's list, and nothing is
     * added if the adapter is null or lacks that id.
     */
    private fun addOrRemoveSelectedSession(tag: Any) {
        var arg = tag.toString()
        if (arg.startsWith("sessionId:")) {
            arg = tag.toString().substring(10)
        }

        val contains = fixedSessionInfos.any { it.sessionId == arg }

        if (contains) return

        val sessionInfo = adapter?.getList()?.firstOrNull { it.sessionId == arg }

        val selectTag = sessionInfos.firstOrNull { it.sessionId == arg }

        if (selectTag != null) {
            sessionInfos.remove(selectTag)
        } else {
            sessionInfo?.let { sessionInfos.add(it) }
        }

        adapter?.setSelectedSessions(sessionInfos)
        initBottom()
    }

    private fun removeDept(tag: String) {
        if (tag.startsWith("dept:")) {
            // Expects "dept:<number>_<number>". The department is matched by the number after the
            // underscore, so "dept:1_42" matches deptId 42. A non-numeric part makes toLong throw.
            val deptSuperId = tag.substring(5, tag.indexOf("_")).toLong()
            val deptId = tag.substring(tag.indexOf("_") + 1).toLong()
            val departInfo = departInfos.firstOrNull { it.deptId == deptId }
            departInfo?.let {
                departInfos.remove(departInfo)
            }
            // The strip item is deleted even when no department matched.
            customHorizontalScrollView.deleteOldItem(tag)
        }
    }

    private fun removeUser(tag: String) {
        // Every tag without a dept or session prefix ends up here and is parsed as a gid, so a
        // non-numeric tag throws.
        val gid = tag.toLong()
        val userInfo = userInfos.firstOrNull { it.gid == gid }
        userInfo?.let {
            userInfos.remove(userInfo)
        }
        // Only this item is deleted, and the strip is not rebuilt, unlike after a session change.
        customHorizontalScrollView.deleteOldItem(tag)
    }


    /**
     * Rebuilds the strip from scratch with users, then departments, then sessions, and scrolls to
     * the end. updateButton runs last because it reads the count from the rebuilt strip.
     */
    private fun initBottom() {
        customHorizontalScrollView.clearAdnInit()
        userInfos.forEach { customHorizontalScrollView.addUserItem(it.gid, it.name) }
        departInfos.forEach { customHorizontalScrollView.addDeptItem(it) }
        sessionInfos.forEach { customHorizontalScrollView.addSessionItem(it) }
        customHorizontalScrollView.scrollToEnd()
        updateButton()
    }

    /**
     * 删除多选会话
     * */
    override fun onRemoveAll() {
        // Only sessions are cleared. Users and departments stay and reappear when initBottom
        // rebuilds the strip.
        sessionInfos.clear()
        adapter?.setSelectedSessions(sessionInfos)
        initBottom()
    }

    override fun initSecondaryIfOvermuch() {

    }

    override fun onRemove(tag: Any?) {
        val tagString = tag.toString()
        if (tagString.startsWith("dept:")) {
            removeDept(tagString)
        } else if (tagString.startsWith("sessionId:")) {
            addOrRemoveSelectedSession(tagString)
        } else {
            removeUser(tagString)
        }
    }

    private fun updateButton() {
        // Counts every strip item. For example, 2 users and 1 session enable the button with the
        // determine label followed by "(3)".
        if (customHorizontalScrollView.selectCount > 0) {
            selectButton.isEnabled = true
            val selectValue = "${getString(R.string.determine)}(${customHorizontalScrollView.selectCount})"
            selectButton.text = selectValue
        } else {
            selectButton.isEnabled = false
            val selectValue = getString(R.string.determine)
            selectButton.text = selectValue
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.session_creator_button -> {
                val intent = Intent()
                // Uses the same keys that handleIntent reads, so a caller can pass the result back
                // on its next launch.
                intent.putExtra("SESSION_INFOS", sessionInfos)
                intent.putExtra("SELECTED_USERS", userInfos)
                intent.putExtra("SELECTED_DEPTS", departInfos)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }

}

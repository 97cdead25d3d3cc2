/*
 * Previews an organization's department tree inside an OrgFragment, starting from the department
 * given by the "entId" and "deptId" intent extras. The fragment's navigation is intercepted:
 * opening a department switches this screen's current department and title, and opening a user
 * starts the user screen with request code 3, whose result can move the preview to another
 * department. Back and Up climb toward the root department (id 0), and only at the root does the
 * screen close with a slide-down animation. The companion's EXIST flag is true from onCreate until
 * destroy or a notification-driven close, so other code can check whether a preview is open.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import im.xinda.youdu.sdk.datastructure.tables.OrgDeptInfo
import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.adapter.OrgAdapter
import im.xinda.youdu.ui.fragment.OrgFragment
import im.xinda.youdu.ui.presenter.ActivityDispatcher

class DeptPreviewActivity : BaseActivity() {

    companion object {
        var EXIST = false
            private set
    }

    private var entId: Int = 0
    internal var deptId: Long = 0
    private lateinit var orgFragment: OrgFragment
    private lateinit var upLl: LinearLayout
    lateinit var orgDeptInfo: OrgDeptInfo

    override fun handleIntent(intent: Intent): Boolean {
        entId = intent.getIntExtra("entId", 0)
        deptId = intent.getLongExtra("deptId", 0)
        // Loaded here, before initSetting uses it for the title, so the lateinit field is set when
        // the toolbar is built.
        orgDeptInfo = YDApiClient.getModelManager().orgModel.getDeptById(entId, deptId)
        return false
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_dept_perview
    }

    override fun initSetting(setting: Setting) {
        setting.title = orgDeptInfo.deptName
        setting.navigationIcon = NavigationIcon.BACK
    }

    override fun findViewsId() {
        upLl = findViewById(R.id.dept_preview_up_ll)
    }

    override fun loadDataAndBindListeners() {
        orgFragment = OrgFragment()
        orgFragment.setInterruptListener(object : OrgAdapter.InterruptListener {
            override fun onGotoDept(entId: Int, deptId: Long) {
                orgDeptInfo = YDApiClient.getModelManager().orgModel.getDeptById(entId, deptId)
                updateForDept()
            }

            override fun onGotoUser(gid: Long) {
                ActivityDispatcher.gotoUserByDeptPreview(this@DeptPreviewActivity, gid, 3)
            }
        })

        val bundle = Bundle()
        bundle.putInt("kEntId", entId)
        bundle.putLong("kDeptId", deptId)
        orgFragment.arguments = bundle
        // commitAllowingStateLoss does not throw if the activity's state has already been saved.
        supportFragmentManager.beginTransaction().add(R.id.dept_preview_rl, orgFragment).commitAllowingStateLoss()

        upLl.visibility = View.GONE

        updateUpLl()
    }

    override fun initSecondaryIfOvermuch() {
        // Slides in from the bottom, matching the out_to_bottom exit used when the screen closes.
        overridePendingTransition(R.anim.in_from_bottom, R.anim.none_animation)
    }

    private fun gotoUpLevel() {
        if (orgDeptInfo.deptId != 0L) {
            // The department to expand after climbing: the parent, or the current department
            // itself when its parent is the root.
            var deptId = orgDeptInfo.parentId
            if (deptId == 0L) {
                deptId = orgDeptInfo.deptId
            }

            // Move to the parent, and above it when the parent is not the root, expanding the previous level
            orgDeptInfo = YDApiClient.getModelManager().orgModel.getDeptById(entId, orgDeptInfo.parentId)
            // Example: from department 5 (parent 3, whose parent is 1), the view shows 1 with 3
            // expanded; from department 5 whose parent is 0, it shows the root with 5 expanded.
            if (orgDeptInfo.deptId != 0L) {
                orgDeptInfo = YDApiClient.getModelManager().orgModel.getDeptById(entId, orgDeptInfo.parentId)
            }

            updateForDept(deptId)
        }
    }

    private fun updateUpLl() {
        // Clickable and fully opaque only below the root; at the root it is half transparent and
        // not clickable.
        upLl.isClickable = orgDeptInfo.deptId > 0
        upLl.alpha = if (orgDeptInfo.deptId > 0) 1.0f else 0.5f
    }

    private fun updateForDept(expandDeptId: Long = 0) {
        updateUpLl()
        val actionBar = supportActionBar
        actionBar?.title = orgDeptInfo.deptName

        // A non-zero expandDeptId shows the new department with that child expanded; otherwise the
        // fragment just switches to the department.
        if (expandDeptId != 0L) {
            orgFragment.onUpLevelTo(entId, orgDeptInfo.deptId, expandDeptId)
        } else {
            orgFragment.onSwitchDept(entId, orgDeptInfo.deptId)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EXIST = true
    }

    override fun onDestroy() {
        super.onDestroy()
        EXIST = false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Code 3 matches the request made by onGotoUser; data is dereferenced without a check, so
        // a RESULT_OK reply must carry an intent.
        if (requestCode == 3 && resultCode == RESULT_OK) {
            val entId = data!!.getIntExtra("entId", 0)
            val deptId = data.getLongExtra("deptId", 0)
            val orgDeptInfo = YDApiClient.getModelManager().orgModel.getDeptById(entId, deptId)
            this.orgDeptInfo = orgDeptInfo
            updateForDept()
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is consumed here so that it moves up one level until the root is reached.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            gotoBack()
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    private fun gotoBack() {
        if (orgDeptInfo.deptId > 0) {
            gotoUpLevel()
        } else {
            finish()
            overridePendingTransition(R.anim.none_animation, R.anim.out_to_bottom)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (itemId == R.id.menu_close_item) {
            finish()
            overridePendingTransition(R.anim.none_animation, R.anim.out_to_bottom)
        } else if (itemId == android.R.id.home) {
            gotoBack()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_close, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun closeActivityForNotification() {
        // Cleared before finish so the flag is already false before onDestroy runs.
        EXIST = false
        finish()
    }
}

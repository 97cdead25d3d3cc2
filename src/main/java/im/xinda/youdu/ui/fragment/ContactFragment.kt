/*
 * Shows a three-tab contact screen: a ViewPager holding OrgFragment, EnterpriseGroupFragment and
 * FavoriteFragment, with three tab text buttons and a sliding underline, all inside a
 * pull-to-refresh layout. onCreateView registers the annotated notification handlers with
 * NotificationCenter, and onDestroyView clears them. Pulling down starts three model reloads. The
 * org tree reply reaches onExpandTree, which ends the refresh and hands the data to the org page.
 * The selected page index lives in position, which the pager updates and the pull-down check
 * reads. Session results open a chat or show a hint, but only while MainActivity is on top and
 * this fragment is user-visible.
 */
package im.xinda.youdu.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.alibaba.fastjson.JSONObject

import im.xinda.youdu.sdk.datastructure.tables.SessionInfo
import im.xinda.youdu.sdk.item.UIDepartmentInfo
import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.sdk.lib.notification.NotificationCenter
import im.xinda.youdu.sdk.lib.notification.NotificationHandler
import im.xinda.youdu.sdk.utils.ActivityCollector
import im.xinda.youdu.sdk.utils.LanguageUtil
import im.xinda.youdu.sdk.utils.getColor
import im.xinda.youdu.sdk.utils.Utils
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.activities.BaseActivity
import im.xinda.youdu.ui.activities.MainActivity
import im.xinda.youdu.ui.adapter.YDPagerAdapter
import im.xinda.youdu.ui.presenter.ActivityDispatcher
import im.xinda.youdu.ui.widget.CheckCanPullDownListener
import im.xinda.youdu.ui.widget.OnRefreshBeginListener
import im.xinda.youdu.ui.widget.YDRefreshLayout

import `in`.srain.cube.views.ptr.PtrDefaultHandler

class ContactFragment : Fragment() {
    /**
     * The order of buttons matches the pager pages: 0 org, 1 enterprise group, 2 favorite.
     * updateForPage colors them by that index.
     */
    private lateinit var buttons: MutableList<TextView>
    private var ptrFrame: YDRefreshLayout? = null
    lateinit var vPager: ViewPager
    lateinit var tabLine: View
    /**
     * Index of the selected pager page, set in onPageSelected. It starts at 0, matching the first
     * page.
     */
    var position: Int = 0
    /**
     * Width in pixels of the underline, taken from 75dp.
     */
    private var itemWidth: Float = 0.toFloat()
    lateinit var adapter: YDPagerAdapter

    init {
        // With the menu flag off, onCreateOptionsMenu and onOptionsItemSelected are not invoked
        // unless the flag is turned on elsewhere.
        setHasOptionsMenu(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Registration must happen before any notification can arrive. It is undone by
        // clearHandlers in onDestroyView.
        NotificationCenter.scanHandlers(this)

        // The refresh layout is the view returned to the framework. The contact layout is inflated
        // on its own and set as its content.
        val root = inflater.inflate(R.layout.layout_single_ydrefresh, null)
        ptrFrame = root.findViewById(R.id.refresh_layout) as YDRefreshLayout
        val view = inflater.inflate(R.layout.fragment_contact, null)
        ptrFrame!!.inflateContentView(view)
        // Pull to refresh reloads the org tree, the RCA list and the favorites
        ptrFrame!!.onRefreshBeginListener = object : OnRefreshBeginListener { override fun onRefreshBegin() {
            // Of these three requests, only the org tree reply ends the refresh, through
            // onExpandTree, which passes a success flag or an error code.
            YDApiClient.modelManager.orgModel.findOrgTree(0, 0L, true)
            YDApiClient.modelManager.orgModel.updateRcaList()
            YDApiClient.modelManager.collectionModel.fetchFreqUsersAndSessions()
        } }
        // A pull starts only when the current page's list can be pulled down. A page whose
        // recyclerView is null, or any other fragment type, blocks the pull.
        ptrFrame!!.checkCanPullDownListener = object : CheckCanPullDownListener { override fun checkCanPullDown() = run {
            val fragment = adapter.getFragment(vPager, position)
            val mContentView = when (fragment) {
                is OrgFragment -> fragment.recyclerView
                is EnterpriseGroupFragment -> fragment.recyclerView
                is FavoriteFragment ->fragment.recyclerView
                else -> null
            }
            if (mContentView == null) {
                false
            } else PtrDefaultHandler.checkContentCanBePulledDown(null, mContentView, null)

        } }
        vPager = view.findViewById(R.id.contact_fragment_pager) as ViewPager
        tabLine = view.findViewById(R.id.tab_line_view)
        buttons = ArrayList(0)
        buttons.add(view.findViewById(R.id.org_button) as TextView)
        buttons.add(view.findViewById(R.id.ent_group_button) as TextView)
        buttons.add(view.findViewById(R.id.favorite_button) as TextView)
        for (button in buttons) {
            // Each button maps its view id to a page index. setCurrentItem then fires
            // onPageSelected, which recolors the tabs.
            button.setOnClickListener { v ->
                when (v.id) {
                    R.id.org_button -> scrollTo(0)
                    R.id.ent_group_button -> scrollTo(1)
                    R.id.favorite_button -> scrollTo(2)
                }

            }
        }

        val screenWidth = Utils.getDeviceWidth(context)
        // The integer division runs before toFloat, so any remainder is dropped. For example,
        // 1081px over 3 buttons gives 360.
        val oneThirdWith = (screenWidth / buttons.size).toFloat()
        itemWidth = Utils.dip2px(context, 75f).toFloat()
        // This centers the underline in each tab slot. Example: a 360px slot with 75dp at density
        // 3 (225px) gives a margin of (360 - 225) / 2 = 67.5.
        val margin = (oneThirdWith - itemWidth) / 2
        val tabLineParams = tabLine.layoutParams as RelativeLayout.LayoutParams
        tabLineParams.width = Math.floor(itemWidth.toDouble()).toInt()

        vPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                val lp = tabLine.layoutParams as RelativeLayout.LayoutParams
                // The underline tracks the drag. With a 360px slot, position 0 and offset 0.5,
                // left = 180 + 67 = 247, since the margin is truncated on its own.
                val left = (oneThirdWith * position + oneThirdWith * positionOffset).toInt() + margin.toInt()
                // Skipping an unchanged margin avoids reassigning layout params on every scroll
                // callback.
                if (left != lp.leftMargin) {
                    lp.setMargins(left, 0, left, 0)
                    tabLine.layoutParams = lp
                }
            }

            override fun onPageSelected(pos: Int) {
                position = pos
                updateForPage(position)
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        val fragmentList = ArrayList<Fragment>(0)
        val orgFragment = OrgFragment()
        fragmentList.add(orgFragment)
        val groupFragment = EnterpriseGroupFragment()
        fragmentList.add(groupFragment)
        val favoriteFragment = FavoriteFragment()
        fragmentList.add(favoriteFragment)
        adapter = YDPagerAdapter(childFragmentManager, fragmentList)
        vPager.adapter = adapter
        // A limit of 3 is at least the two other pages, so the pager keeps all three page
        // fragments when they are off screen.
        vPager.offscreenPageLimit = 3
        // Colors the tabs for page 0 at creation time.
        updateForPage(0)
        return root
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        (activity as BaseActivity?)!!.setToolbar(LanguageUtil.getString(R.string.contact), BaseActivity.NavigationIcon.NONE)
        inflater.inflate(R.menu.menu_contact, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.actionSearch -> ActivityDispatcher.gotoSearch(activity as Context?)
            R.id.actionInvite -> showInviteFragment()

        }
        // The super result is returned even when a case above handled the item.
        return super.onOptionsItemSelected(item)
    }

    private fun showInviteFragment() {
        val jsonObject = JSONObject()
        jsonObject["eventName"] = "RoutePageName"
        // The data value is a JSON text stored as a string, not a nested object. toJSONString
        // escapes it inside the outer object.
        jsonObject["data"] = "{\"pageName\": \"InvitePage\"}"
        ActivityDispatcher.gotoReactMainPage(context, jsonObject.toJSONString(), false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        NotificationCenter.clearHandlers(this)
    }

    private fun scrollTo(position: Int) {
        vPager.setCurrentItem(position)
    }

    private fun updateForPage(position: Int) {
        for (i in buttons.indices) {
            val textButton = buttons[i]
            textButton.setTextColor(getColor(if (i == position) R.color.font_blue else R.color.text_gray_new))
        }
    }

    /**
     * Forwards to page 0, cast to OrgFragment. Nothing happens if the adapter yields null there.
     */
    @NotificationHandler(name = "NOTIFICATION_RACLIST_UPDATED")
    private fun onRcaListUpdated() {
        (adapter.getFragment(vPager, 0) as OrgFragment?)?.onRcaListUpdated()
    }

    @NotificationHandler(name = "kExpandUIDepartmentInfoSuccess")
    private fun onExpandTree(entId: Int, uiDepartmentInfo: UIDepartmentInfo?, isAllOk: Boolean, errorCode: Int) {
        // A full success ends the refresh with true. Otherwise the error code is handed to the
        // refresh layout.
        if (isAllOk) {
            ptrFrame?.onRefreshComplete(true)
        } else {
            ptrFrame?.onRefreshComplete(errorCode)
        }
        // The tree data is passed on only when present, even if the refresh ended with an error.
        if (uiDepartmentInfo != null) (adapter.getFragment(vPager, 0) as OrgFragment?)?.resetRootData(entId, uiDepartmentInfo)
    }

    private fun onTop(): Boolean {
        // Both conditions must hold, so session results are ignored while another activity is on
        // top or another main tab is showing.
        return ActivityCollector.getInstance().isTop(MainActivity::class.java) && userVisibleHint
    }

    @NotificationHandler(name = "CREATE_MULTIPLE_SESSION_SUCCESS")
    fun onCreateMultipleSessionSuccess(code: Int, sessionInfo: SessionInfo?) {
        if (!onTop()) return
        // A code of 0 with a session present opens the chat. Any other code is turned into a
        // failure hint.
        if (code == 0 && sessionInfo != null) {
            ActivityDispatcher.gotoChat(activity as Context?, sessionInfo.sessionId)
        } else {
            (activity as BaseActivity?)!!.showHint(Utils.getCreateMultipleSessionFailureString(code),false)
        }
    }

    @NotificationHandler(name = "CREATE_SINGLE_SESSION_SUCCESS")
    fun onCreateSingleSessionSuccess(success: Boolean, sessionInfo: SessionInfo?, errorCode: Int) {
        if (!onTop()) return
        // Failure covers both a false flag and a missing session. The hint appends the error code
        // after a comma.
        if (success && sessionInfo != null) {
            ActivityDispatcher.gotoChat(activity as Context?, sessionInfo.sessionId)
        } else {
            (activity as BaseActivity?)!!.showHint(getString(R.string.failed_to_start_up_conversation)+ "," + getString(R.string.fs_error_code, errorCode.toString()),false)
        }
    }

    @NotificationHandler(name = "ADD_FREQ_DEPT_RESULT")
    internal fun onAddFreqDepts(deptId: Long, result: Boolean) {
        // The result only chooses between the failure and success hint. deptId is not read.
        if (!result) {
            (activity as BaseActivity?)!!.showHint(getString(R.string.failed_to_add_common_dept), false)
        } else {
            (activity as BaseActivity?)!!.showHint(getString(R.string.add_to_common_department_success), true)
        }
    }

    @NotificationHandler(name = "REMOVE_FREQ_DEPTS_RESULT")
    internal fun onRemFreqResult(deptId: Long, result: Boolean) {
        if (!result) {
            (activity as BaseActivity?)!!.showHint(getString(R.string.failed_to_delete_common_dept), false)
        } else {
            (activity as BaseActivity?)!!.showHint(getString(R.string.remove_common_dept_success),true)
        }
    }
}

/*
 * Shows a search box in the toolbar and a list of results grouped by type. Typed text goes to
 * onSearch, which asks the search model for one page of results. Results arrive in onResultBack,
 * either through the kSearchAllCompleted notification or, for link searches, directly from a
 * callback. They are cached per type in cacheHashResults, then flattened by initWithHashResults
 * into resultItems, with header and footer items added, and handed to the adapter. The shared
 * keyWord, from and limit fields carry the query, the paging offset and the page size between
 * these steps.
 */
package im.xinda.youdu.ui.activities

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.Selection
import android.text.Spannable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener

import im.xinda.youdu.sdk.datastructure.searchresult.SearchFooterItem
import im.xinda.youdu.sdk.datastructure.searchresult.SearchHeaderItem
import im.xinda.youdu.sdk.datastructure.searchresult.SearchItem
import im.xinda.youdu.sdk.datastructure.searchresult.SearchMessageItem
import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.sdk.lib.notification.NotificationHandler
import im.xinda.youdu.sdk.lib.utils.StringUtils
import im.xinda.youdu.sdk.model.UIModel
import im.xinda.youdu.sdk.utils.UiUtils
import im.xinda.youdu.sdk.utils.Utils
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.adapter.SearchAdapter
import im.xinda.youdu.ui.decorations.ListGroupDecoration
import im.xinda.youdu.ui.presenter.ActivityDispatcher
import im.xinda.youdu.ui.widget.SearchHeaderView

/**
 * With no searchType the activity searches every category at 3 items each. With a searchType it
 * searches only that type, 30 items per page, with load-more paging.
 */
class SearchActivity : BaseActivity(), View.OnClickListener, OnLoadMoreListener {
    private var smartRefreshLayout: SmartRefreshLayout? = null
    private var searchView: SearchView? = null
    lateinit var recyclerView: RecyclerView
    lateinit var emptyView: View
    lateinit var floatHeaderView: SearchHeaderView
    private var footerView: ClassicsFooter? = null
    var adapter: SearchAdapter? = null
    private lateinit var searchTextView: AutoCompleteTextView

    private var sessionId: String? = null
    private var searchType: String? = null
    private lateinit var emptyViewTipTV: TextView
    private lateinit var emptyViewIconsLl: LinearLayout
    private lateinit var userRl: RelativeLayout
    private lateinit var sessionRl: RelativeLayout
    private lateinit var appRl: RelativeLayout
    private lateinit var departmentRl: RelativeLayout
    private lateinit var messageRl: RelativeLayout
    private lateinit var collectionRl: RelativeLayout
    var keyWord: String = ""
    private var from: Int = 0
    /**
     * Keyed by result-type string. Sorting these keys orders the groups by their leading digit.
     */
    private val cacheHashResults = HashMap<String, List<SearchItem>>()
    private val resultItems = ArrayList<SearchItem>()
    /**
     * Every request asks for limit + 1 items, and onResultBack accepts only responses whose count
     * is limit + 1.
     */
    private var limit = 3
    /**
     * Each pair holds a header item's index in resultItems and that group's type key.
     * updateFloatHeaderIfChanged reads these pairs to fill the floating header.
     */
    var headerPositions = ArrayList<Pair<Int, String>>(6)
    /**
     * -1 matches no index, so the next updateFloatHeaderIfChanged call is never skipped.
     */
    private var headerGroup = -1 //当前分组

    override fun handleIntent(intent: Intent?): Boolean {
        keyWord = intent?.getStringExtra("key") ?: ""
        searchType = intent?.getStringExtra("searchType")
        // For example, a null searchType gives 3 items per group and requests 4, while
        // "1.result_contacts" gives 30 per page and requests 31.
        limit = if (searchType == null) 3 else 30
        sessionId = intent?.getStringExtra("sessionId")
        return false
    }

    override fun getContentViewId(): Int = R.layout.activity_search
    override fun initSetting(setting: Setting) {
        setting.title = getString(R.string.search)
        // A search over all categories shows a close icon and enters from the bottom; a search
        // over one type shows a back icon and enters from the right.
        setting.navigationIcon = if (searchType == null) NavigationIcon.CLOSE else NavigationIcon.BACK
    }

    override fun findViewsId() {
        smartRefreshLayout = findViewById(R.id.refreshLayout)
        footerView = findViewById(R.id.footer)
        recyclerView = findViewById(R.id.search_recycler_view)
        floatHeaderView = findViewById(R.id.search_header_view)
        emptyView = findViewById(R.id.search_empty_view)
        emptyViewTipTV = emptyView.findViewById(R.id.emptyTip)
        emptyViewIconsLl = emptyView.findViewById(R.id.llIcons)
        userRl = emptyView.findViewById(R.id.search_full_user_rl)
        sessionRl = emptyView.findViewById(R.id.search_full_session_rl)
        appRl = emptyView.findViewById(R.id.search_full_app_rl)
        departmentRl = emptyView.findViewById(R.id.search_full_department_rl)
        messageRl = emptyView.findViewById(R.id.search_full_chat_record_rl)
        collectionRl = emptyView.findViewById(R.id.search_full_collection_rl)
    }

    override fun loadDataAndBindListeners() {
        // Only a search over one type pages with load-more; the combined search never does.
        if (!StringUtils.isEmptyOrNull(searchType)) {
            smartRefreshLayout?.setOnLoadMoreListener(this)
        } else {
            smartRefreshLayout?.setEnableLoadMore(false)
        }
        // The window does not resize for the keyboard, so the list and empty view keep their
        // layout.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        recyclerView.layoutManager = LinearLayoutManager(this)
        val sectionItemDecoration = ListGroupDecoration(Utils.dip2px(this, 15f))
        recyclerView.addItemDecoration(sectionItemDecoration)
        recyclerView.setHasFixedSize(true)
        adapter = SearchAdapter(this, null)
        recyclerView.adapter = adapter

        // Returning false lets the touch continue to the list, so it still scrolls after the
        // keyboard hides.
        recyclerView.setOnTouchListener { _, _ ->
            Utils.hideKeyboard(this, recyclerView)
            false
        }

        // These six shortcut rows sit inside the empty view, and onClick turns each into a search
        // over one type.
        userRl.setOnClickListener(this)
        sessionRl.setOnClickListener(this)
        appRl.setOnClickListener(this)
        departmentRl.setOnClickListener(this)
        messageRl.setOnClickListener(this)
        collectionRl.setOnClickListener(this)
    }

    override fun initSecondaryIfOvermuch() {
        // Passing true shows the initial tip or icons even when the intent already supplied a
        // keyword.
        resetEmptyContent(true)
        if (searchType != null) {
            //右侧打开
            overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left)
        } else {
            //底部打开
            overridePendingTransition(R.anim.in_from_bottom, R.anim.none_animation)
        }
        // Member and link searches list their full contents on open by searching with an empty
        // key.
        if ("1.session_search_result_member" == searchType || "5.session_search_result_links" == searchType)
            onSearch("")
    }

    override fun onStart() {
        super.onStart()
        // Clearing focus keeps the keyboard from opening automatically when the screen appears.
        searchView?.clearFocus()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)
        val item = menu.findItem(R.id.actionSearch)
        val searchView = item.actionView as SearchView
        searchView.isIconified = false
        UiUtils.customMadeSearchView(this, searchView)
        // searchTextView is lateinit and only assigned here, so code touching it must run after
        // the menu is created.
        searchTextView = searchView.findViewById(R.id.search_src_text)
        val closeButton = searchView.findViewById<ImageView>(R.id.search_close_btn)
        searchTextView.setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                Utils.hideKeyboard(this@SearchActivity, view)
            }
        }
        searchView.setOnQueryTextListener(SearchActivityOnCreateOptionsMenuClosure2(searchView, closeButton))
        searchTextView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}

            override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}

            override fun afterTextChanged(editable: Editable) {
                // Outside a session, empty text clears the keyword, the list and the empty view
                // state. Inside a session, empty text is still searched, so the full listing comes
                // back.
                if (editable.isEmpty() && sessionId.isNullOrEmpty()) {
                    keyWord = ""
                    adapter?.list = null
                    adapter?.notifyDataSetChanged()
                    resetEmptyContent()
                } else {
                    // New text restarts at offset 0, which makes initWithHashResults rebuild the
                    // list instead of appending to it.
                    from = 0
                    onSearch(editable.toString())
                }
            }
        })
        // The close button is hidden. Its click listener empties the text, which runs
        // afterTextChanged.
        closeButton.visibility = View.GONE
        closeButton.setOnClickListener {
            if (searchTextView.text.isNotEmpty())
                searchTextView.setText("")
        }
        this.searchView = searchView
        // Setting a preset keyword from the intent triggers afterTextChanged and so the first
        // search. The cursor is then moved to the end of the text.
        if (this.keyWord.isNotEmpty()) {
            searchView.clearFocus()
            searchTextView.setText(keyWord)
            Selection.setSelection(searchTextView.text as Spannable, keyWord.length)
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Nothing is returned to the caller. Results for the combined and typed searches arrive later
     * in onResultBack, the handler registered for kSearchAllCompleted. The adapter gets the key
     * and session before the request is made.
     */
    private fun onSearch(key: String) {
        keyWord = key
        adapter?.keyWord = keyWord
        adapter?.sessionId = sessionId
        if (searchType == null) {
            YDApiClient.modelManager.searchModel.searchAllByKey(keyWord, from, limit + 1)
        } else {
            if ("5.session_search_result_links" == searchType) {
                // A null callback result is ignored. Each returned info is wrapped in its own
                // SearchMessageItem. The items then go straight to onResultBack with count limit +
                // 1, so the limit check there passes.
                YDApiClient.modelManager.searchModel.searchLinkMessages(sessionId, keyWord, from, limit + 1) {
                    if (it != null) {
                        val items = mutableListOf<SearchMessageItem>()
                        it.forEach { info ->
                            val searchMessageItem = SearchMessageItem()
                            searchMessageItem.setMessageIndexInfo(arrayOf(info).toMutableList())
                            searchMessageItem.sessionId = sessionId
                            items.add(searchMessageItem)
                        }
                        onResultBack(keyWord, "5.session_search_result_links", items, from, limit + 1)
                    }
                }
            } else {
                YDApiClient.modelManager.searchModel.searchAllByKeyAndSearchType(keyWord, searchType, sessionId, from, limit + 1)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                goBack()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        // The offset counts only result items. For types with a header, the header row is
        // subtracted. For example, a header plus 30 results gives itemCount 31 and from 30.
        from = if (hasHead(searchType)) adapter!!.itemCount - 1 else adapter!!.itemCount
        onSearch(keyWord)
    }

    /**
     * These session-scoped types are not handled by getHeaderTextAndIcon, so their lists contain
     * no header row.
     */
    fun hasHead(searchType: String?) = when (searchType) {
        "1.session_search_result_member", "2.session_search_result_date", "3.session_search_result_pics_videos", "4.session_search_result_files", "5.session_search_result_links" -> false
        else -> true
    }

    @NotificationHandler(name = "kSearchAllCompleted")
    private fun onResultBack(key: String, resulType: String, results: List<SearchItem>, from: Int, count: Int) {
        // This check drops stale responses. The key must equal the current keyWord, a typed search
        // accepts only its own type, and the count must be limit + 1. For example, a response for
        // "ab" arriving after the user typed "abc" is ignored.
        if (keyWord == key && (searchType == null || searchType == resulType) && count == limit + 1) {
            // A contacts or member result discards any cached "1.result_search_no_index" entry, so
            // that group is not shown next to it.
            if ("1.result_contacts" == resulType || "1.session_search_result_member" == resulType)
                cacheHashResults.remove("1.result_search_no_index")
            // A new result replaces only its own type's entry. Other types stay cached, so the
            // combined search merges groups that arrive separately.
            cacheHashResults[resulType] = results
            initWithHashResults()
            adapter?.apply {
                list = resultItems
                notifyDataSetChanged()
            }
            updateFloatHeaderIfChanged(0)
            resetEmptyContent()
            // The first call is skipped when headerGroup is already 0. Resetting to -1 forces the
            // second call to refresh the floating header from the rebuilt headerPositions.
            headerGroup = -1
            updateFloatHeaderIfChanged(0)
        }
    }

    /**
     * Any adapter items hide the empty view. Otherwise the tip is chosen from the keyword,
     * searchType and onCreate.
     */
    private fun resetEmptyContent(onCreate: Boolean = false) {
        val adapter = adapter ?: return
        if (adapter.itemCount != 0) {
            emptyView.visibility = View.GONE
            return
        }
        emptyView.visibility = View.VISIBLE
        val isEmptyKey = StringUtils.isEmptyOrNull(keyWord)
        // With no keyword, or on creation, the combined search shows a prompt with category icons,
        // and a typed search shows a blank tip.
        if (isEmptyKey || onCreate) {
            emptyViewTipTV.text = if (searchType == null) getString(R.string.search_more_content) else ""
            emptyViewIconsLl.visibility = if (searchType == null) View.VISIBLE else View.GONE
        } else {
            // A short all-digit key in the combined or contacts search gets a phone-number hint.
            // Otherwise a "no data" message is shown with the key highlighted.
            val text = if ((searchType == null || "1.result_contacts" == searchType) && Utils.isAllDigitalAndKeyLengthLess(keyWord))
                getString(R.string.please_enter_a_5_digit_phone_number_for_better_accuracy)
            else
                UIModel.highLightKeyWord(this, keyWord, getHintTextByKeyWord(keyWord))
            emptyViewTipTV.text = text
            emptyViewIconsLl.visibility = View.GONE
        }
    }

    private fun getHintTextByKeyWord(keyWord: String): String =
            if (!StringUtils.isEmptyOrNull(keyWord)) getString(R.string.fs_no_data_available, keyWord) else ""

    private fun initWithHashResults() {
        // A nonzero offset keeps the existing rows and appends the next page after them.
        if (from == 0) {
            resultItems.clear()
            headerPositions.clear()
        }
        // Groups come out in key order: contacts, session, department, app, chat record, then
        // collection.
        val values = cacheHashResults.keys.toTypedArray().sortedArray()
        for (key in values) {
            val valueList = cacheHashResults[key]
            if (valueList != null && valueList.isNotEmpty()) {
                // Headers are added only on the first page. Types without a header mapping get
                // none.
                if (from == 0) { //第一次显示顶栏
                    getHeaderTextAndIcon(key)?.let {
                        addHeaderAndFooterIfNeeded(valueList, it.first, it.second, key)
                    }
                }
                // The list holds up to limit + 1 items, and the extra one only signals more. For
                // example, with limit 3 and 4 results, items 0 to 2 are shown and, in the combined
                // search, followed by a footer.
                if (valueList.size <= limit) {
                    resultItems.addAll(valueList.subList(from, valueList.size))
                } else {
                    resultItems.addAll(valueList.subList(from, if (valueList.size - from > limit) from + limit else valueList.size))
                    if (searchType == null) {
                        // The footer carries the group's type key and appears only in the combined
                        // search.
                        resultItems.add(SearchFooterItem().apply { type = key })
                    }
                }
                // In a typed search, more than limit remaining re-enables load-more; anything less
                // marks no more data and disables it.
                if (searchType != null) {
                    when {
                        valueList.size - from > limit -> {
                            smartRefreshLayout?.finishLoadMore()
                            smartRefreshLayout?.setEnableLoadMore(true)
                        }
                        else -> {
                            smartRefreshLayout?.finishLoadMoreWithNoMoreData()
                            smartRefreshLayout?.setEnableLoadMore(false)
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the six combined-search type keys map to a title and icon. Every other key yields null,
     * which means no header.
     */
    private fun getHeaderTextAndIcon(searchType: String): Pair<String, Int>? = when (searchType) {
        "2.result_session" -> Pair(getString(R.string.chat), R.drawable.a12500_008)
        "3.result_dept" -> Pair(getString(R.string.departments), R.drawable.a12500_009)
        "1.result_contacts" -> Pair(getString(R.string.contact), R.drawable.a12500_007)
        "6.result_collection" -> Pair(getString(R.string.favorit), R.drawable.a12500_010)
        "4.result_app" -> Pair(getString(R.string.application), R.drawable.a12500_012)
        "5.result_chat_record" -> Pair(getString(R.string.history), R.drawable.a12500_014)
        else -> null
    }

    private fun addHeaderAndFooterIfNeeded(values: List<SearchItem>, headerTitle: String, headerDrawableId: Int, searchType: String) {
        // The position is recorded before the header is added, so it equals the header's own index
        // in resultItems.
        headerPositions.add(Pair(resultItems.size, searchType))
        resultItems.add(SearchHeaderItem().apply {
            title = headerTitle
            drawableId = headerDrawableId
        })
    }

    /**
     * An unchanged index returns early. An index outside headerPositions, such as when there are
     * no headers, updates headerGroup but leaves the floating header as it was.
     */
    private fun updateFloatHeaderIfChanged(index: Int) {
        if (index == headerGroup)  //同头部不处理
            return
        headerGroup = index
        if (headerGroup in 0..(headerPositions.size - 1)) {
            getHeaderTextAndIcon(headerPositions[headerGroup].second)?.let {
                floatHeaderView.setTitle(it.first)
                floatHeaderView.setIcon(drawableOf(it.second))
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // An OK result for this request code reruns the current search.
        if (resultCode == Activity.RESULT_OK && requestCode == 4098) {
            onSearch(keyWord)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The hardware back key goes through goBack, so it gets the same cache clearing and
        // animation as the toolbar home button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Finishing the screen also clears the search model's message cache. The combined search
     * leaves downward, matching its entrance from the bottom.
     */
    private fun goBack() {
        finish()
        YDApiClient.modelManager.searchModel.clearSearchMessageCache()
        if (searchType == null) { //如果是搜索全部 底部页面切换
            overridePendingTransition(R.anim.none_animation, R.anim.out_to_bottom)
        }
    }

    /**
     * Each row opens a search over one type with an empty key, passing along the current
     * sessionId.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.search_full_user_rl -> ActivityDispatcher.gotoSearchMore(this, "1.result_contacts", "", sessionId)
            R.id.search_full_collection_rl -> ActivityDispatcher.gotoSearchMore(this, "6.result_collection", "", sessionId)
            R.id.search_full_department_rl -> ActivityDispatcher.gotoSearchMore(this, "3.result_dept", "", sessionId)
            R.id.search_full_chat_record_rl -> ActivityDispatcher.gotoSearchMore(this, "5.result_chat_record", "", sessionId)
            R.id.search_full_app_rl -> ActivityDispatcher.gotoSearchMore(this, "4.result_app", "", sessionId)
            R.id.search_full_session_rl -> ActivityDispatcher.gotoSearchMore(this, "2.result_session", "", sessionId)
        }
    }
}

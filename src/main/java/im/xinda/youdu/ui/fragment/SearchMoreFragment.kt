/*
 * Shows search results of one type in a RecyclerView, or an empty-state tip when there are none.
 * onSearch stores the keyword and asks the search model for up to 20 matches. The answer arrives
 * asynchronously through the "kSearchAllCompleted" notification, which onResultBack checks against
 * the current keyword and type before it hands the list to the adapter. Handlers are registered in
 * onCreateView and cleared in onDestroyView, so results only land while the view exists.
 */
package im.xinda.youdu.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import im.xinda.youdu.sdk.datastructure.searchresult.SearchItem
import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.sdk.lib.notification.NotificationCenter
import im.xinda.youdu.sdk.lib.notification.NotificationHandler
import im.xinda.youdu.sdk.lib.utils.StringUtils
import im.xinda.youdu.sdk.model.UIModel
import im.xinda.youdu.sdk.utils.Utils
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.adapter.SearchAdapter
import im.xinda.youdu.ui.decorations.ListGroupDecoration
import im.xinda.youdu.ui.helper.SelectHelper

class SearchMoreFragment : Fragment() {

    private var adapter: SearchAdapter? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: View
    private var emptyTipTV: TextView? = null

    /**
     * Read from the arguments once; when it stays null, results of any type are accepted.
     */
    private var searchType: String? = null
    /**
     * Holds the latest key passed to onSearch, so replies for older keys can be told apart and
     * dropped.
     */
    private var keyWord: String = ""

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments
        if (bundle != null) {
            searchType = bundle.getString("searchType")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {

        // Registers the annotated handlers such as onResultBack; the matching clearHandlers in
        // onDestroyView keeps notifications from reaching a destroyed view.
        NotificationCenter.scanHandlers(this)

        val view = inflater.inflate(R.layout.fragment_search_more, null)
        recyclerView = view.findViewById(R.id.fragment_search_more_recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(
            activity)
        val lineGroupDecoration = ListGroupDecoration(0)
        recyclerView.addItemDecoration(lineGroupDecoration)
        recyclerView.setHasFixedSize(true)
        // Returning false leaves the touch unconsumed, so the list still scrolls after the
        // keyboard is hidden.
        recyclerView.setOnTouchListener { _, _ ->
            Utils.hideKeyboard(activity, recyclerView); false
        }
        // Throws if the fragment is not attached to an activity at this point.
        adapter = SearchAdapter(activity!!, null)
        emptyView = view.findViewById(R.id.fragment_search_more_emptyview)
        emptyView.findViewById<View>(R.id.llIcons).visibility = View.GONE
        emptyTipTV = emptyView.findViewById(R.id.emptyTip)
        recyclerView.adapter = adapter
        resetEmptyContent()

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        NotificationCenter.clearHandlers(this)
    }

    fun setCanSelected(canSelected: Boolean, selectFileHelper: SelectHelper<SearchItem>) {
        adapter?.setCanSelected(canSelected, selectFileHelper)
    }

    /**
     * Redraws the current rows without replacing the list.
     */
    fun onRemove() {
        adapter?.notifyDataSetChanged()
    }

    fun onSearch(key: String) {
        keyWord = key
        // An empty key clears the list and shows the generic prompt without querying the model.
        if (StringUtils.isEmptyOrNull(key)) {
            adapter?.list = null
            adapter?.notifyDataSetChanged()
            emptyTipTV?.text = getString(R.string.search_more_content)
            return
        }
        // Asks for results starting at offset 0 with a count of 20; nothing is returned here, and
        // the list arrives later in onResultBack.
        YDApiClient.getModelManager().searchModel
            .searchAllByKeyAndSearchType(key, searchType, null, 0, 20)
    }

    @NotificationHandler(name = "kSearchAllCompleted")
    private fun onResultBack(
        key: String, resulType: String,
        results: List<SearchItem>?, from: Int, count: Int
    ) {
        // Filters out stale replies: if the user typed "ab" and then "abc", a late reply for "ab"
        // is ignored because keyWord is now "abc".
        if (keyWord == key && (searchType == null || searchType == resulType)) {
            if (results == null || results.isEmpty()) {
                emptyTipTV?.text = if(Utils.isAllDigitalAndKeyLengthLess(keyWord)) getString(R.string.please_enter_a_5_digit_phone_number_for_better_accuracy) else {
                    UIModel.highLightKeyWord(context, keyWord, getHintTextByKeyWord(keyWord))
                }
            }
            adapter?.list = results

            adapter?.notifyDataSetChanged()
            // When the list is empty, this call sets the tip again by its own rule, replacing the
            // text chosen just above.
            resetEmptyContent()
        }
    }

    private fun getHintTextByKeyWord(keyWord: String) = if (!StringUtils.isEmptyOrNull(keyWord)) {
        getString(R.string.fs_no_data_available, keyWord)
    } else ""

    private fun resetEmptyContent(onCreate: Boolean = false) {
        if (adapter == null) {
            return
        }
        // Hides the empty view whenever the adapter has rows, whatever the keyword.
        if (adapter!!.itemCount != 0) {
            emptyView.visibility = View.GONE
        } else {
            emptyView.visibility = View.VISIBLE
            // With an empty key, only an untyped fragment shows the prompt and a typed one shows a
            // blank tip. Otherwise, a short all-digit key shows the phone-number hint only when
            // the type is null or "1.result_contacts", and other cases show the highlighted
            // no-data text.
            if (StringUtils.isEmptyOrNull(keyWord) || onCreate) {
                emptyTipTV!!.text = if (searchType == null) getString(R.string.search_more_content) else ""

            } else {
                //1.result_contacts 通讯录
                emptyTipTV!!.text = if((searchType != null&&searchType!="1.result_contacts")||!Utils.isAllDigitalAndKeyLengthLess(keyWord)) UIModel.highLightKeyWord(context, keyWord, getHintTextByKeyWord(keyWord)) else
                    getString(R.string.please_enter_a_5_digit_phone_number_for_better_accuracy)
            }
        }
    }
}

/*
 * Shows the enterprise sessions fetched from the collection model as one group in a recycler list,
 * with an empty-state view and an optional watermark. onCreateView builds the views and wraps a
 * placeholder SessionListAdapter in a single Group inside a ListGroupAdapter. It then starts the
 * first fetch, and each fetch result replaces sessionListAdapter and refreshes the outer adapter.
 * Notification handlers found by scanHandlers trigger refetches, refreshes or watermark updates,
 * and onDestroyView clears them again.
 */
package im.xinda.youdu.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.sdk.item.ServerSession
import im.xinda.youdu.sdk.lib.notification.NotificationCenter
import im.xinda.youdu.sdk.lib.notification.NotificationHandler
import im.xinda.youdu.sdk.utils.UiUtils
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.adapter.ListGroupAdapter
import im.xinda.youdu.ui.adapter.SessionListAdapter
import im.xinda.youdu.ui.adapter.base.Group
import im.xinda.youdu.ui.adapter.base.GroupHelper
import im.xinda.youdu.ui.decorations.ListGroupDecoration
import im.xinda.youdu.ui.widget.YDRecyclerView

class EnterpriseGroupFragment : Fragment() {

    var recyclerView: YDRecyclerView? = null
        private set
    private var adapter: ListGroupAdapter? = null
    var sessionListAdapter: SessionListAdapter? = null
        private set
    private val groups = mutableListOf<Group>()
    private var emptyView: View? = null // 空列表的提示界面,包含有图片和文字
    private var emptyImage: ImageView? = null // 空列表下方的图片

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Registers the annotated handlers below so notifications can reach this fragment;
        // onDestroyView unregisters them.
        NotificationCenter.scanHandlers(this)

        val root = inflater.inflate(R.layout.fragment_with_emptyview, null)!!
        emptyImage = root.findViewById(R.id.listview_empty_ic)
        recyclerView = root.findViewById(R.id.recyclerView)

        emptyView = root.findViewById(R.id.emptyView)
        emptyView!!.findViewById<TextView>(R.id.listview_empty_tip).text = getString(R.string.empty_groups)

        recyclerView!!.layoutManager = LinearLayoutManager(activity)
        recyclerView!!.addItemDecoration(ListGroupDecoration())
        // Must run after recyclerView is assigned, because updateWaterMark does nothing while it
        // is null.
        updateWaterMark()

        val context = activity!!
        // Placeholder with no sessions until fetchEntGroups delivers its list.
        sessionListAdapter = SessionListAdapter(context, null)
        groups.add(Group()
                .setTopEmptyHeight(0)
                .setBottomEmptyHeight(0).setGroupHelper(object : GroupHelper() {
                    // This is a getter, not a stored value: it reads sessionListAdapter on each
                    // access, so it returns the instance that fetchEntGroups swaps in rather than
                    // the first placeholder.
                    override val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder> get() {
                        return sessionListAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
                    }
                }))

        adapter = ListGroupAdapter(this.context!!, groups)
        recyclerView!!.adapter = adapter
        fetchEntGroups()

        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        NotificationCenter.clearHandlers(this)
    }

    private fun fetchEntGroups() {
        YDApiClient.getModelManager().collectionModel.fetchEntSession(true) {
            // The callback can arrive after the fragment is detached; returning here keeps the
            // activity!! below from throwing.
            if (activity == null)
                return@fetchEntSession

            sessionListAdapter = SessionListAdapter(activity!!, it)
            adapter?.notifyDataSetChanged()
            // Shows the empty view when the list has zero sessions and hides it otherwise.
            emptyView?.visibility = if (it.isEmpty()) View.VISIBLE else View.GONE
            if (it.isEmpty() && emptyImage != null) {
                emptyImage!!.setImageResource(R.drawable.a14000_013)
            }
        }
    }

    @NotificationHandler(name = "FREQ_DATA_READY")
    fun onFreqDataReady() {
        // adapter stays null until onCreateView has run, so a notification before that is ignored.
        if (adapter == null) {
            return
        }
        fetchEntGroups()
    }

    @NotificationHandler(name = "kExitSession")
    private fun onExitSession(sessionId: String) {
        // Refetches only when the exited session is in the current list; a null adapter or a false
        // result does nothing.
        sessionListAdapter?.containSession(sessionId)?.let { needRefresh ->
            if (needRefresh) {
                // 退出的会话在列表中时需要刷新
                fetchEntGroups()
            }
        }
    }

    @NotificationHandler(name = "ADD_FREQ_SESSION_RESULT")
    private fun onAddSession(sessionId: String, result: Int) {
        // Adding and removing share one handling path.
        onRemoveSession(sessionId, result)
    }

    @NotificationHandler(name = "REMOVE_FREQ_SESSION_RESULT")
    private fun onRemoveSession(sessionId: String, result: Int) {
        // Only a result of 0 redraws the list; any other value leaves it unchanged, and no refetch
        // happens here.
        if (result == 0) {
            adapter?.notifyDataSetChanged()
        }
    }

    @NotificationHandler(name = "NOTIFICATION_MY_INFO_CHANGED")
    private fun onMyInfoChanged() {
        updateWaterMark()
    }

    @NotificationHandler(name = "NOTIFICATION_WATER_MARK_PREFERENCE")
    private fun updateWaterMark() {
        // Passes null text to the view when the watermark setting is off.
        recyclerView?.setWaterMarkText(if (YDApiClient.getModelManager().settingModel.isOpenWaterMark) UiUtils.waterMarkText else null, -1)
    }
}

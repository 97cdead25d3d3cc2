/*
 * Shows a mixed list of search results in a RecyclerView and routes taps on them. The results
 * include section headers, "more" footers, contacts, sessions, apps, departments, chat messages,
 * collected messages, per-user message summaries and a no-index placeholder. getItemViewType maps
 * each item class to an int, onCreateViewHolder picks the holder class from that int, and
 * onBindViewHolder fills the holder by item class. The adapter is its own click listener: it
 * stores the SearchItem, or the footer's type, in the view tag, and onClick reads it back. The
 * caller sets list, keyWord and sessionId directly, and setCanSelected turns selection mode on.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import im.xinda.youdu.sdk.datastructure.searchresult.SearchAppItem
import im.xinda.youdu.sdk.datastructure.searchresult.SearchCollectionMsgItem
import im.xinda.youdu.sdk.datastructure.searchresult.SearchContactItem
import im.xinda.youdu.sdk.datastructure.searchresult.SearchDeptItem
import im.xinda.youdu.sdk.datastructure.searchresult.SearchFooterItem
import im.xinda.youdu.sdk.datastructure.searchresult.SearchHeaderItem
import im.xinda.youdu.sdk.datastructure.searchresult.SearchItem
import im.xinda.youdu.sdk.datastructure.searchresult.SearchMessageItem
import im.xinda.youdu.sdk.datastructure.searchresult.SearchNoIndex
import im.xinda.youdu.sdk.datastructure.searchresult.SearchSessionItem
import im.xinda.youdu.sdk.datastructure.searchresult.SearchUserMessageItem
import im.xinda.youdu.sdk.datastructure.tables.UserInfo
import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.sdk.item.MatchResultInfo
import im.xinda.youdu.sdk.lib.utils.StringUtils
import im.xinda.youdu.sdk.loader.ImageLoader
import im.xinda.youdu.sdk.loader.Thumbnail
import im.xinda.youdu.sdk.model.UIModel
import im.xinda.youdu.sdk.utils.LanguageUtil
import im.xinda.youdu.sdk.utils.getDrawable
import im.xinda.youdu.sdk.utils.TimeUtils
import im.xinda.youdu.sdk.utils.Utils
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.adapter.viewholders.SearchFooterViewHolder
import im.xinda.youdu.ui.adapter.viewholders.SearchHeaderViewHolder
import im.xinda.youdu.ui.adapter.viewholders.SearchItemViewHolder
import im.xinda.youdu.ui.adapter.viewholders.SearchNoIndexViewHolder
import im.xinda.youdu.ui.helper.SelectHelper
import im.xinda.youdu.ui.presenter.ActivityDispatcher
import im.xinda.youdu.ui.widget.SearchFooterView

class SearchAdapter(private val context: Context, var list: List<SearchItem>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {
    /**
     * Search text passed on when opening "search more" from a footer or a session's matching
     * messages; it is not used for highlighting here.
     */
    var keyWord = ""
    /**
     * When set, tapping a contact opens that user's messages within this session instead of the
     * user's profile; it is also forwarded to "search more".
     */
    var sessionId: String? = null
    private var canSelected = false
    /**
     * Decides each row's checkbox image and records select/remove actions; it stays null until
     * setCanSelected is called.
     */
    private var selectFileHelper: SelectHelper<SearchItem>? = null

    /**
     * Both values are read on every bind and click, so call notifyDataSetChanged afterwards if
     * rows are already showing.
     */
    fun setCanSelected(canSelected: Boolean, selectFileHelper: SelectHelper<SearchItem>) {
        this.canSelected = canSelected
        this.selectFileHelper = selectFileHelper
    }

    override fun getItemCount(): Int {
        // A null list counts as empty, so RecyclerView never asks to bind a position, and the
        // list!! calls elsewhere only run once a list exists.
        return if (list == null) 0 else list!!.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = list!![position]
        if (item is SearchHeaderItem) {
            val h = holder as SearchHeaderViewHolder
            h.view.setTitle(item.title)
            // Only the header that is the list's first element gets HEAD, which is 0, as its top
            // margin; later headers get HEAD_TOP (35) to separate sections.
            if (item == list!!.first()) {
                h.view.setTopMagin(HEAD)
            } else {
                h.view.setTopMagin(HEAD_TOP)
            }
            h.view.setIcon(getDrawable(item.drawableId))
            return
        }
        if (item is SearchFooterItem) {
            val h = holder as SearchFooterViewHolder
            // The footer's type goes in the tag so onClick can pass it to gotoSearchMore as a
            // String.
            h.view.tag = item.type
            h.view.setOnClickListener(this)
            return
        }
        if (item is SearchNoIndex) {
            return
        }
        // Every remaining item type shares one row layout, so recycled rows must be reset before
        // type-specific filling.
        val h = holder as SearchItemViewHolder
        h.checkbox.visibility = if (canSelected) View.VISIBLE else View.GONE
        if (selectFileHelper != null) {
            // The checkbox image follows the helper's state even when the checkbox is hidden.
            h.checkbox.setImageResource(getSelectedDrawable(selectFileHelper!!.contain(item)))
        }
        val isSessionItem = item is SearchSessionItem
        if (!isSessionItem) {
            // Session rows set interTV later through showInterTextViewIfNeeded; all other rows
            // hide it here so a recycled row shows no leftover marker.
            h.interTV.visibility = View.GONE
        }
        // Hidden by default; setItemTopMargin or the collection branch shows it again when there
        // is content.
        h.contentTV.visibility = View.GONE
        h.main.setOnClickListener(this)
        // onClick reads this tag back to know which result was tapped.
        h.main.tag = item
        if (item is SearchContactItem) {
            ImageLoader.getInstance().loadHead(h.headIV as Thumbnail, item.userInfo.gid)
            // If the match is in the name, the name is highlighted and the position becomes the
            // subtitle. Otherwise the plain name is shown, and the subtitle labels and highlights
            // the matched field.
            if (item.matchResultInfo.isMatchInTitle) {
                h.titleTV.text = UIModel.highLightUserNameIfNeed(item.name, item.matchOffset, item.matchResultInfo)
                h.contentTV.text = item.userInfo.displayPosition
                setItemTopMargin(h, TOP_MARGIN, CENTER_TOP)
            } else {
                h.titleTV.text = item.name
                val title = getUserContent(item.matchResultInfo)
                h.contentTV.text = UIModel.highLightUserNameIfNeed(title, item.matchOffset, item.matchResultInfo)
                setItemTopMargin(h, TOP_MARGIN, CENTER_TOP)
            }
        } else if (item is SearchUserMessageItem) {
            ImageLoader.getInstance().loadHead(h.headIV as Thumbnail, item.userInfo.gid)

            h.titleTV.text = UIModel.getOrgDisplayName(item.userInfo)
            h.contentTV.text = item.messageTip
            h.timeTv.text = TimeUtils.getNormalTimeString(item.firstTime)

            setItemTopMargin(h, TOP_MARGIN, CENTER_TOP)
        } else if (isSessionItem) {
            val sessionItem = item as SearchSessionItem
            ImageLoader.getInstance().loadSessionIcon(h.headIV as Thumbnail, sessionItem.sessionInfo.sessionId)
            // A member match shows the session title plus a highlighted "contains <user>" line. It
            // passes 0 instead of CENTER_TOP when that line is empty.
            if (sessionItem.matchResultInfo.matchType == MatchResultInfo.Type.Member) {
                h.titleTV.text = UIModel.getTitleName(sessionItem.sessionInfo)
                val text = LanguageUtil.getString(R.string.fs_contain, sessionItem.containUserName)
                h.contentTV.text = UIModel.highLightUserNameIfNeed(text, sessionItem.matchOffset, sessionItem.matchResultInfo)
                setItemTopMargin(h, TOP_MARGIN, 0)
            } else {
                // Other session matches highlight the key inside the matched content, used as the
                // title; the subtitle stays hidden.
                val str = UIModel.highLightKeyWord(context, item.matchResultInfo.key, item.matchResultInfo.content)
                h.titleTV.text = str
            }
            showInterTextViewIfNeeded(h, sessionItem.sessionInfo.isInter)

        } else if (item is SearchAppItem) {
            val str = UIModel.highLightKeyWord(context, item.matchResultInfo.key, item.matchResultInfo.content)
            h.titleTV.text = str
            ImageLoader.getInstance().loadAppSessionIcon(h.headIV as Thumbnail, item.appInfo.appId)
        } else if (item is SearchDeptItem) {
            h.headIV.setImageDrawable(getDrawable(R.drawable.list_department))
            val str = UIModel.highLightKeyWord(context, item.matchResultInfo.key, item.matchResultInfo.content)
            h.titleTV.text = str
        } else if (item is SearchMessageItem) {
            h.contentTV.text = item.messageTip
            h.titleTV.text = UIModel.getTitleName(item.sessionId)
            ImageLoader.getInstance().loadSessionIcon(h.headIV as Thumbnail, item.sessionId)

            // The session's isInter flag is looked up through the session model, because the
            // message item carries only a session id.
            val isInter = YDApiClient.getModelManager().getSessionModel().findSessionInfo(item.sessionId).isInter

            showInterTextViewIfNeeded(h, isInter)

            setItemTopMargin(h, TOP_MARGIN, CENTER_TOP)
        } else if (item is SearchCollectionMsgItem) {
            val messageIndexInfo = item.messageIndexInfo
            ImageLoader.getInstance().loadHead(h.headIV as Thumbnail, messageIndexInfo.sender)
            val isInter = UserInfo.isOtherEnt(messageIndexInfo.sender)

            showInterTextViewIfNeeded(h, isInter)

            h.contentTV.visibility = View.VISIBLE
            // A title match highlights the sender name and shows the raw index key below.
            // Otherwise the sender's display name is fetched from the org model and the matched
            // content is highlighted below.
            if (item.matchResultInfo.isMatchInTitle) {
                h.titleTV.text = UIModel.highLightUserNameIfNeed(item.containUserName, item.matchOffset, item.matchResultInfo)
                h.contentTV.text = item.messageIndexInfo.key
            } else {
                val info = YDApiClient.getModelManager().getOrgModel().findUserInfo(messageIndexInfo.sender)
                h.titleTV.text = UIModel.getOrgDisplayName(info)
                val str = UIModel.highLightKeyWord(context, item.matchResultInfo.key, item.matchResultInfo.content)
                h.contentTV.text = str
            }
            setItemTopMargin(h, TOP_MARGIN, CENTER_TOP)
        }
    }

    /**
     * Uses the content text, already set by the caller, to decide the layout. Empty text hides the
     * subtitle and applies goneTop (for example CENTER_TOP, -2); non-empty text shows it and
     * applies top (TOP_MARGIN, 30) to the search view.
     */
    private fun setItemTopMargin(h: SearchItemViewHolder, top: Int, goneTop: Int) {
        val lp = h.search.layoutParams as LinearLayout.LayoutParams
        if (TextUtils.isEmpty(h.contentTV.text)) {
            h.contentTV.visibility = View.GONE
            lp.topMargin = goneTop
        } else {
            h.contentTV.visibility = View.VISIBLE
            lp.topMargin = top
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Must stay in step with getItemViewType. Every type without its own holder (USER through
        // USER_MESSAGE, except NO_INDEX) shares SearchItemViewHolder.
        return if (viewType == HEAD) {
            SearchHeaderViewHolder.create(context, parent)
        } else if (viewType == FOOTER) {
            SearchFooterViewHolder.create(context, parent)
        } else if (viewType == NO_INDEX) {
            SearchNoIndexViewHolder.create(context, parent)
        } else {
            SearchItemViewHolder.create(context, parent)
        }
    }

    override fun getItemViewType(position: Int): Int {
        val item = list!![position]
        // Order matters only where classes might overlap. An item matching no branch falls back to
        // HEAD.
        return if (item is SearchHeaderItem) {
            HEAD
        } else if (item is SearchFooterItem) {
            FOOTER
        } else if (item is SearchContactItem) {
            USER
        } else if (item is SearchSessionItem) {
            SESSION
        } else if (item is SearchAppItem) {
            APP
        } else if (item is SearchDeptItem) {
            DEPARTMENT
        } else if (item is SearchMessageItem) {
            CHAT_RECORD
        } else if (item is SearchCollectionMsgItem) {
            COLLECTION
        } else if (item is SearchNoIndex) {
            NO_INDEX
        } else if (item is SearchUserMessageItem) {
            USER_MESSAGE
        } else {
            HEAD
        }
    }

    override fun onClick(v: View) {
        // Footers are recognised by view class, not tag, because their tag holds a String type and
        // not a SearchItem.
        if (v is SearchFooterView) {
            ActivityDispatcher.gotoSearchMore(context, v.getTag() as String, keyWord, sessionId)
            return
        }
        val item = v.tag as SearchItem
        // In selection mode a tap only toggles selection and never navigates. A Selected item is
        // removed and a No item is selected. Fix items, or a missing helper, change nothing.
        if (canSelected) {
            val type = if (selectFileHelper == null) null else selectFileHelper!!.contain(item)
            var result = false
            if (type == SelectHelper.Type.Selected) {
                result = selectFileHelper?.onRemove(item) ?: false
            } else if (type == SelectHelper.Type.No) {
                result = selectFileHelper?.onSelect(item) ?: false
            }
            // The whole list is redrawn only when the helper reports that the change took effect.
            if (result) {
                notifyDataSetChanged()
            }
            return
        }
        if (item is SearchContactItem) {
            // An empty or null sessionId means a global search, which opens the profile; otherwise
            // it shows that user's messages in the session.
            if (StringUtils.isEmptyOrNull(sessionId))
                ActivityDispatcher.gotoUser(context, item.userGid, 3, 0L)
            else
                ActivityDispatcher.gotoUserMessage(context, sessionId, item.userGid)
        } else if (item is SearchSessionItem) {
            ActivityDispatcher.gotoSession(context, item.sessionInfo.sessionId)
        } else if (item is SearchAppItem) {
            ActivityDispatcher.gotoAppByAppInfo(context, item.appInfo)
        } else if (item is SearchDeptItem) {
            ActivityDispatcher.gotoDept(context, 0, item.orgDeptInfo.deptId)
        } else if (item is SearchMessageItem) {
            // One matching message jumps straight to it in the chat (element 0). Several matches
            // open the session's message search with keyWord.
            if (item.isSingleMessage) {
                val info = item.messageIndexInfo[0]
                ActivityDispatcher.gotoChat(context, info.sessionId, info.msgId)
            } else {
                ActivityDispatcher.gotoSessionMessage(context, keyWord, item.sessionId)
            }
        } else if (item is SearchCollectionMsgItem) {
            val messageIndexInfo = item.messageIndexInfo
            // If the collected message cannot be found locally, the tap does nothing.
            val msg = YDApiClient.getModelManager().getMsgModel().findMessageInfo(messageIndexInfo.sessionId, messageIndexInfo.msgId)
                    ?: return

            val chatInfo = UIModel.toChatMsgInfo(msg)
            // The collection detail is opened as not mine, with the collect time copied from the
            // index entry; the mode argument is 1.
            chatInfo.setIsMine(false)
            chatInfo.collecTime = messageIndexInfo.collectTime
            ActivityDispatcher.gotoCollectDetail(context, chatInfo, 1)
        } else if (item is SearchUserMessageItem) {
            ActivityDispatcher.gotoChat(context, item.messageIndexInfo.sessionId, item.messageIndexInfo.msgId)
        }
    }

    /**
     * Inter sessions make room for the marker by capping the title width at the device width minus
     * dip2px(120). If dip2px(120) gives 360 on a 1080-wide device, the cap is 720; otherwise the
     * cap is the full width.
     */
    private fun showInterTextViewIfNeeded(holder: SearchItemViewHolder, isInter: Boolean) {
        holder.interTV.visibility = if (isInter) View.VISIBLE else View.GONE
        holder.titleTV.maxWidth = Utils.getDeviceWidth(context) - Utils.dip2px(context, if (isInter) 120f else 0f)
    }

    /**
     * Builds "<label>: <content>", where the label names the matched field. For example, a Mobile
     * match with content "abc" gives the phone_num string, then ": abc". Types other than Account,
     * Mobile and Phone fall back to the name label.
     */
    private fun getUserContent(matchResultInfo: MatchResultInfo): String? {
        val content = matchResultInfo.content
        var title: String?
        title = when (matchResultInfo.matchType) {
            MatchResultInfo.Type.Account -> LanguageUtil.getString(R.string.account)
            MatchResultInfo.Type.Mobile -> LanguageUtil.getString(R.string.phone_num)
            MatchResultInfo.Type.Phone -> LanguageUtil.getString(R.string.landline)
            else -> LanguageUtil.getString(R.string.name_str)
        }
        title += ": $content"
        return title
    }

    /**
     * Fix maps to the disabled checkbox, Selected to the checked one, and every other state to the
     * plain box.
     */
    private fun getSelectedDrawable(type: SelectHelper.Type): Int {
        return when (type) {
            SelectHelper.Type.Selected -> R.drawable.checkbox_click
            SelectHelper.Type.Fix -> R.drawable.checkbox_ban
            else -> R.drawable.checkbox
        }
    }

    companion object {
        /**
         * View-type ids 0 to 9 must be distinct. HEAD is also reused as the first header's top
         * margin.
         */
        private val HEAD = 0
        private val FOOTER = 1
        private val USER = 2
        private val SESSION = 3
        private val APP = 4
        private val DEPARTMENT = 5
        private val CHAT_RECORD = 6
        private val COLLECTION = 7
        private val NO_INDEX = 8
        private val USER_MESSAGE = 9
        /**
         * Layout values in pixels for the result row's search view and for headers. CENTER_TOP is
         * the margin used when a row has no subtitle.
         */
        private val TOP_MARGIN = 30
        private val HEAD_TOP = 35
        private val CENTER_TOP = -2
    }
}

/*
 * Binds one user row of a department list: a head portrait, name, state line, job line and
 * optional checkbox. setSecond deepens the row's left padding and updates the indent. getLeft adds
 * that indent to a fixed 5dp base, plus 30dp whenever the checkbox is not GONE. setSubTitleInfo
 * fills the state and job lines from the organisation display settings when multi-info is enabled,
 * and from the user's state and position otherwise.
 */
package im.xinda.youdu.ui.adapter.viewholders

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import im.xinda.youdu.sdk.YouduSDK
import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.sdk.item.UISimpleUserInfo
import im.xinda.youdu.sdk.lib.notification.NotificationCenter
import im.xinda.youdu.sdk.model.YDSettingModel
import im.xinda.youdu.sdk.model.YDStateModel
import im.xinda.youdu.sdk.utils.Utils
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.adapter.base.OnItemDecoration
import im.xinda.youdu.ui.widget.HeadPortraitView

class DepartmentUserViewHolder constructor(view: View) : RecyclerView.ViewHolder(view), OnItemDecoration {
    val main: LinearLayout
    val nameTV: TextView
    val stateTV: TextView
    val jobTV: TextView
    val headIV: HeadPortraitView
    val checkbox: ImageView

    /**
     * Left inset in pixels, starting at 5dp. setSecond replaces it, and only setSecond also
     * applies it as padding.
     */
    private var indent: Int

    init {
        main = view.findViewById<View>(R.id.department_user_ll) as LinearLayout
        nameTV = view.findViewById(R.id.department_user_name) as TextView
        stateTV = view.findViewById(R.id.department_user_state) as TextView
        jobTV = view.findViewById(R.id.department_user_job) as TextView
        headIV = view.findViewById(R.id.department_user_head) as HeadPortraitView
        checkbox = view.findViewById(R.id.department_user_checkbox) as ImageView

        indent = Utils.dip2px(YouduSDK.getContext(), 5f)

        NotificationCenter.clearHandlers(this)
        NotificationCenter.scanHandlers(this)
    }

    fun setSecond(isSecond: Boolean) {
        val dp5 = Utils.dip2px(YouduSDK.getContext(), 5f)
        // Example: setSecond(true) pads the row 67dp on the left and 5dp on the other sides.
        indent = Utils.dip2px(YouduSDK.getContext(), if (isSecond) 67f else 5f)
        main.setPadding(indent, dp5, dp5, dp5)
    }

    override fun getLeft(): Int {
        // Each term is converted separately, so a second-level row with a visible checkbox reports
        // dip2px(5) + dip2px(67) + dip2px(30) pixels.
        return paddingLeft + indent + (if (checkbox.visibility != View.GONE) Utils.dip2px(YouduSDK.getContext(), 30f) else 0)
    }

    fun setSubTitleInfo(hidePosition: Boolean, uiSimpleUserInfo: UISimpleUserInfo) {
        val showMultiInfo = YDApiClient.getModelManager().settingModel.enableMobileOrgMultiInfo()
        if (showMultiInfo) {
            val orgSubTitleLeft = YDApiClient.getModelManager().settingModel.getOrgShowCfgByPos(YDSettingModel.OrgShowCfgPos.OrgSubTitleLeft)
            val orgSubTitleRight = YDApiClient.getModelManager().settingModel.getOrgShowCfgByPos(YDSettingModel.OrgShowCfgPos.OrgSubTitleRight)

            val state = YDStateModel.getUserStateString(uiSimpleUserInfo.stateIndex)
            val leftPosContent = uiSimpleUserInfo.orgSubTitleLeft
            // Either choice gives non-empty text ("[Busy]" for a state of Busy, or the content
            // plus a trailing space), so stateTV is visible in this branch.
            val leftPosText = if (orgSubTitleLeft == "online") "[$state]" else "$leftPosContent "

            stateTV.text = leftPosText
            stateTV.visibility = if (leftPosText.isNotEmpty()) View.VISIBLE else View.GONE

            val rightPosText = if (orgSubTitleRight == "position") uiSimpleUserInfo.position else uiSimpleUserInfo.orgSubTitleRight
            jobTV.text = rightPosText
            // The job line's visibility depends on hidePosition alone, not on whether rightPosText
            // is empty.
            jobTV.visibility = if (!hidePosition) View.VISIBLE else View.GONE
        } else {
            val state = YDStateModel.getUserStateString(uiSimpleUserInfo.stateIndex)
            // An empty state stays empty and hides stateTV; any other state is bracketed.
            val stateText = if (state.isEmpty()) state else "[$state]"
            stateTV.text = stateText
            stateTV.visibility = if (state.isNotEmpty()) View.VISIBLE else View.GONE

            jobTV.text = uiSimpleUserInfo.position
            jobTV.visibility = if (!hidePosition) View.VISIBLE else View.GONE
        }
    }

    companion object {
        /**
         * Computed once, when the companion is first used, so YouduSDK must already have a
         * context.
         */
        private val paddingLeft: Int = Utils.dip2px(YouduSDK.getContext(), 5f)
        fun create(context: Context, parent: ViewGroup): DepartmentUserViewHolder {
            return DepartmentUserViewHolder(LayoutInflater.from(context).inflate(R.layout.department_user_item, parent, false))
        }
    }
}

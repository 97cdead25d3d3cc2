/*
 * Holds a row showing a user's tag, department and job, with a go icon, for a RecyclerView adapter
 * that fills the public views. Through OnItemDecoration it reports a fixed left offset, computed
 * once for all instances.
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
import im.xinda.youdu.sdk.utils.Utils
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.adapter.base.OnItemDecoration

class UserDepartmentViewHolder(view: View) : RecyclerView.ViewHolder(view), OnItemDecoration {

    companion object {

        /**
         * Computed once when the companion object first loads, using the SDK's global context, and
         * then shared by every holder.
         */
        private val paddingLeft = Utils.dip2px(YouduSDK.getContext(), 98f)

        fun create(context: Context, parent: ViewGroup): UserDepartmentViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.user_department_item, parent, false)
            return UserDepartmentViewHolder(view)
        }
    }

    val main: LinearLayout = view.findViewById(R.id.user_department_main_ll)
    val tagTV: TextView = view.findViewById(R.id.user_department_tag_textview)
    val departmentTV: TextView = view.findViewById(R.id.user_department_textview)
    val jobTV: TextView = view.findViewById(R.id.user_department_job_textview)
    val goIV: ImageView = view.findViewById(R.id.user_department_go_icon)

    /**
     * Returns the shared offset of 98 dp converted with Utils.dip2px, the same for every row
     * whatever it contains.
     */
    override fun getLeft(): Int = paddingLeft
}

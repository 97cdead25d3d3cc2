/*
 * Binds a department row with an icon, a title and an optional checkbox. Through getLeft it
 * reports the left inset for OnItemDecoration: a fixed 32dp, plus 30dp whenever the checkbox is
 * not GONE.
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

class DepartmentViewHolder constructor(view: View) : RecyclerView.ViewHolder(view), OnItemDecoration {
    val main: LinearLayout
    val icon: ImageView
    val title: TextView
    val checkbox: ImageView

    init {
        main = view.findViewById<View>(R.id.department_ll) as LinearLayout
        icon = view.findViewById(R.id.department_imageview) as ImageView
        title = view.findViewById(R.id.department_textview) as TextView
        checkbox = view.findViewById(R.id.department_checkbox) as ImageView
    }

    override fun getLeft(): Int {
        // A checkbox that is only INVISIBLE still counts here, since only GONE drops the 30dp.
        return paddingLeft + (if (checkbox.visibility != View.GONE) Utils.dip2px(YouduSDK.getContext(), 30f) else 0)
    }

    companion object {
        /**
         * Resolved once from the SDK context, on first access to the companion.
         */
        private val paddingLeft: Int = Utils.dip2px(YouduSDK.getContext(), 32f)
        fun create(context: Context, parent: ViewGroup): DepartmentViewHolder {
            // Inflated with attachToRoot false, so RecyclerView attaches the view itself.
            return DepartmentViewHolder(LayoutInflater.from(context).inflate(R.layout.department_item, parent, false))
        }
    }
}

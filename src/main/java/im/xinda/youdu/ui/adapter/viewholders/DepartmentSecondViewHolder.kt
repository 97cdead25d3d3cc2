/*
 * Row holder for a second-level department entry that also reports its own left inset as an item
 * decoration. The inset is a fixed 72 dp base, shared by all instances through the companion, plus
 * 30 dp whenever the checkbox is not GONE, so the decoration follows the row's selection mode.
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

class DepartmentSecondViewHolder(view: View) : RecyclerView.ViewHolder(view), OnItemDecoration {
    val main: LinearLayout = view.findViewById(R.id.department_second_ll)
    val title: TextView = view.findViewById(R.id.department_second_textview)
    val checkbox: ImageView = view.findViewById(R.id.department_second_checkbox)

    companion object {
        fun create(context: Context, parent: ViewGroup): DepartmentSecondViewHolder {
            return DepartmentSecondViewHolder(LayoutInflater.from(context).inflate(R.layout.department_second_item, parent, false))
        }

        // Computed once, on first use of the companion, from the SDK context, so that context must
        // already be available before any holder is created.
        private val paddingLeft = Utils.dip2px(YouduSDK.getContext(), 72f)
    }

    /**
     * For example, a VISIBLE or INVISIBLE checkbox gives 72 + 30 = 102 dp in pixels, and a GONE
     * checkbox gives 72 dp.
     */
    override fun getLeft(): Int {
        return paddingLeft + if (checkbox.visibility != View.GONE) Utils.dip2px(YouduSDK.getContext(), 30f) else 0
    }
}

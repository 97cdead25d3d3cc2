/*
 * Wraps an AppItemView built in code as a RecyclerView row, with no layout inflation or view
 * lookups.
 */
package im.xinda.youdu.ui.adapter.viewholders

import android.content.Context

import androidx.recyclerview.widget.RecyclerView

import im.xinda.youdu.ui.widget.AppItemView

class AppItemViewHolder(val view: AppItemView) : RecyclerView.ViewHolder(view) {


    companion object {

        /**
         * The view gets no parent here, so any sizing comes from AppItemView itself or from the
         * adapter.
         */
        fun create(context: Context): AppItemViewHolder {
            return AppItemViewHolder(AppItemView(context))
        }
    }
}

/*
 * Wraps any given view as a RecyclerView row without binding anything.
 */
package im.xinda.youdu.ui.adapter.viewholders

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class FixViewHolder constructor(private val main: View) : RecyclerView.ViewHolder(main)

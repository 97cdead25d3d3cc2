/*
 * Lets GroupHelper consumers reach the given OrgFragment's expandOrgAdapter, cast to the generic
 * RecyclerView adapter type.
 */
package im.xinda.youdu.ui.fragment

import androidx.recyclerview.widget.RecyclerView

import im.xinda.youdu.ui.adapter.base.GroupHelper

class OrgFragmentOnRcaListUpdatedClosure1x1 (private val fragment: OrgFragment): GroupHelper() {

    override val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>
        get() = fragment.expandOrgAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
}

/*
 * Row holder for a client entry: create inflates the client item layout into the list's parent,
 * and the constructor caches the container, icon and label views so an adapter can set them on
 * each bind.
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

import im.xinda.youdu.ui.R

class ClientViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
    val ll: LinearLayout = view.findViewById(R.id.client_item_ll)
    val iconIV: ImageView = view.findViewById(R.id.client_item_icon_image_view)
    val textTV: TextView = view.findViewById(R.id.client_item_text_view)

    companion object {
    // Inflates without attaching, because RecyclerView adds the row itself after the adapter
    // returns the holder.
    fun create(context: Context, parent: ViewGroup): ClientViewHolder {
        return ClientViewHolder(LayoutInflater.from(context).inflate(R.layout.client_item, parent, false))
    }

}
}

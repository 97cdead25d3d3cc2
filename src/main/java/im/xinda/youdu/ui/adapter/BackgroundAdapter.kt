/*
 * Shows drawable resource IDs as rounded image tiles, each a third of the device width wide with a
 * 1080:1920 portrait shape. The tile whose position equals selectPosition shows its selection
 * view. A click hands that tile's position, as a string, to onItemClickListener. The adapter does
 * not redraw itself when selectPosition changes.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import im.xinda.youdu.sdk.utils.Utils
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.widget.RoundedImageView

class BackgroundAdapter(private var context: Context, private var list: List<Int>?, var selectPosition: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var onItemClickListener: im.xinda.youdu.ui.adapter.OnItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val margin = Utils.dip2px(context, 6F)
        // Example: with a device width of 1080 and a margin of 18, width = (1080 - 18) / 3 = 354,
        // and height = (354 - 18) * 1920 / 1080 + 18 = 597 + 18 = 615, using integer division.
        val width = (Utils.getDeviceWidth(context) - margin) / 3
        val height = (width - margin) * 1920 / 1080 + margin
        val inflate = LayoutInflater.from(context).inflate(R.layout.default_background_item, parent, false)
        val layoutParams = RecyclerView.LayoutParams(width, height)
        inflate.layoutParams = layoutParams
        return BackgroundViewHolder(inflate)
    }

    override fun getItemCount(): Int {
        return if (list == null) 0 else list!!.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is BackgroundViewHolder) {
            return
        }
        val viewHolder = holder as BackgroundViewHolder?
        viewHolder!!.imageView.setImageResource(list!![position])
        viewHolder.selectedView.visibility = if (position == selectPosition) View.VISIBLE else View.GONE
        // The position is stored on the view so the click lambda reads the bound position when the
        // click happens.
        holder.itemView.tag = position
        holder.itemView.setOnClickListener { view ->
            if (onItemClickListener != null) {
                onItemClickListener!!.onItemClick(view.tag.toString())
            }
        }
    }

    class BackgroundViewHolder
    constructor(view: View) : RecyclerView.ViewHolder(view) {

        val imageView: RoundedImageView = view.findViewById(R.id.default_background_image_view) as RoundedImageView
        val selectedView: View = view.findViewById(R.id.default_background_select_view)

    }
}

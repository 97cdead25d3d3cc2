/*
 * Shows stickers in a list, each with a checkbox, and tracks which file ids the user has selected.
 * onBindViewHolder tags each row's main layout with its sticker's file id and registers the
 * adapter as that layout's click listener. onClick reads the tag back, toggles the id in the
 * shared selected set, redraws that row's checkbox and passes the id to the optional item
 * listener. The checkbox is restored from the set on every bind, so selection survives view
 * recycling.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import im.xinda.youdu.sdk.item.StickerInfo
import im.xinda.youdu.sdk.loader.ImageLoader
import im.xinda.youdu.sdk.loader.Thumbnail
import im.xinda.youdu.sdk.utils.getDrawable
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.widget.StickerView

class ManageStickerAdapter(private val context: Context, val stickerInfos: List<StickerInfo>)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

    /**
     * Holds file ids rather than positions, so stickers that share a file id are selected or
     * cleared together.
     */
    val selected: HashSet<String> = hashSetOf()
    private var onItemClickListener: OnItemClickListener? = null

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener?) {
        this.onItemClickListener = onItemClickListener
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holder2 = holder as StickerViewHolder
        val ownerRefer = stickerInfos[position].fileId
        updatedSelected(holder2.selected, selected.contains(ownerRefer))
        holder2.main.setOnClickListener(this)
        holder2.main.tag = ownerRefer
        // The cast needs StickerView to implement Thumbnail, or binding throws ClassCastException.
        ImageLoader.getInstance().loadSticker(holder2.img as Thumbnail, ownerRefer, ImageLoader.Flag.Sticker)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.manage_sticker_item, parent, false)
        return StickerViewHolder(view)
    }

    override fun getItemCount(): Int {
        return stickerInfos.size
    }

    override fun onClick(v: View) {
        if ( v.id == R.id.manage_sticker_main ){
            // Always a String, because onBindViewHolder stores the file id as this view's tag.
            val fileId: String = v.tag as String
            if ( selected.contains(fileId)){
                selected.remove(fileId)
            }else{
                selected.add(fileId)
            }
            // The checkbox is searched for inside the clicked layout, so only that row is redrawn,
            // with no rebind.
            val imgSelected = v.findViewById<ImageView>(R.id.manage_sticker_checkbox)
            updatedSelected(imgSelected, selected.contains(fileId))

            onItemClickListener?.onItemClick(fileId)
        }
    }

    fun getSelectedList() : List<String>{
        // Returns a copy in hash order, not the order of stickerInfos.
        return selected.toList()
    }

    private fun updatedSelected(v : ImageView , sel : Boolean){
        v.setImageDrawable(if (sel) getDrawable(R.drawable.checkbox_click) else getDrawable(R.drawable.checkbox_gallary))
    }

    class StickerViewHolder(private val view : View) : RecyclerView.ViewHolder(view){
        val img : StickerView = view.findViewById(R.id.manage_sticker_imageview)
        val selected : ImageView = view.findViewById(R.id.manage_sticker_checkbox)
        val main : RelativeLayout = view.findViewById(R.id.manage_sticker_main)

        init {
            img.enableBackgroundSelector(false)
        }
    }
}

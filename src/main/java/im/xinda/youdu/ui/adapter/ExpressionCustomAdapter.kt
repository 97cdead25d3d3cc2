/*
 * Supplies one page of up to 8 sticker buttons from a list spanning all pages. Each view gets an
 * id equal to its 1-based index in that list.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import im.xinda.youdu.sdk.item.StickerInfo
import im.xinda.youdu.sdk.loader.ImageLoader
import im.xinda.youdu.sdk.utils.getDrawable
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.widget.StickerView

class ExpressionCustomAdapter(
    private val context: Context,
    private val pageId: Int,
    private val list: List<StickerInfo>
) : BaseAdapter() {
    companion object {
        // 1-based index of the sticker in the whole list, 8 stickers per page
        fun getStickerViewId(pageId: Int, position: Int) = pageId * 8 + position + 1
    }

    /**
     * Recycled views get a new id and fileId here. For page 2, position 3, the id is 20 and the
     * sticker is list[19].
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        return ((convertView as StickerView?) ?: StickerView(context)).apply {
            id = getStickerViewId(pageId, position)
            fileId = list[id - 1].fileId
            when (id) {
                // Only the first sticker overall gets a fixed drawable on a transparent background
                // instead of a loaded image.
                1 -> {
                    setButtonBackgroundDrawable(getDrawable(R.color.none))
                    setDrawable(getDrawable(R.drawable.a12300_027))
                }
                else -> {
                    setButtonBackgroundDrawable(getDrawable(R.drawable.selector_express))
                    ImageLoader.getInstance().loadSticker(this, fileId, ImageLoader.Flag.Sticker)
                }
            }
        }
    }

    override fun getItem(position: Int) = list[position].fileId

    override fun getItemId(position: Int) = position.toLong()

    /**
     * With 20 stickers, page 2 holds 20 - 16 = 4, and earlier pages are capped at 8.
     */
    override fun getCount() = Math.min(8, list.size - pageId * 8)
}

/*
 * Shows a banner row: create inflates the layout, and update either loads a banner image by file
 * id with an optional caption, or falls back to a bundled drawable. Views are looked up once in
 * the constructor and reused on every update.
 */
package im.xinda.youdu.ui.adapter.viewholders

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import im.xinda.youdu.sdk.item.Banner
import im.xinda.youdu.sdk.lib.utils.StringUtils
import im.xinda.youdu.sdk.loader.ImageLoader
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.widget.AsyImageView

class BannerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val main: RelativeLayout = view.findViewById(R.id.work_banner_rl)
    private val bannerIV: AsyImageView = view.findViewById(R.id.work_banner_imageview)
    private val textTV: TextView = view.findViewById(R.id.work_banner_textview)


    companion object {
        fun create(context: Context, parent: ViewGroup): BannerViewHolder {
            return BannerViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_work_banner, parent, false))
        }

    }

    /**
     * Call this on every bind, because a recycled holder keeps the previous banner's image and
     * caption until they are replaced here.
     */
    fun update(banner: Banner?) {
        if (banner != null) {
            textTV.text = banner.appName
            // The caption is hidden when the app name is empty or null, so an unnamed banner shows
            // only its image.
            textTV.visibility = if (StringUtils.isEmptyOrNull(banner.appName)) View.GONE else View.VISIBLE
            ImageLoader.getInstance().loadBanner(bannerIV, banner.fileId)
        } else {
            // With no banner, the default drawable replaces any earlier image, and the caption is
            // hidden but not cleared.
            bannerIV.setImageResource(R.drawable.banner)
            textTV.visibility = View.GONE
        }
    }
}

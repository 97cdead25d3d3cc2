/*
 * Shows one reaction as its drawable next to a count equal to the number of users in it. Until
 * setData runs, the count reads "1" and no icon is set.
 */
package im.xinda.youdu.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import im.xinda.youdu.sdk.item.Reaction
import im.xinda.youdu.ui.R

class LikeItemView : LinearLayout {

    fun setData(item: Reaction) {
        this.reaction = item
        tvCount.text = item.users.size.toString()
        icReaction.setImageResource(item.drawable)
    }

    /**
     * Reading type before setData throws, because reaction is a lateinit property that is not yet
     * assigned.
     */
    val type: String
        get() = this.reaction.content

    lateinit var tvCount: TextView
    private lateinit var icReaction: ImageView

    lateinit var reaction: Reaction

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val v = LayoutInflater.from(context).inflate(R.layout.layout_like_item, this)

        tvCount = v.findViewById(R.id.tvReactionCount)
        icReaction = v.findViewById(R.id.icReaction)
        tvCount.text = "1"
    }

}

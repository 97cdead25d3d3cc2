package im.xinda.youdu.ui.adapter

/**
 * A single callback that receives a Boolean end flag.
 */
interface OnItemFloatListener {
    fun onItemFloat(end: Boolean)
}

/*
 * Answers whether a pull-down refresh may start right now.
 */
package im.xinda.youdu.ui.widget

interface CheckCanPullDownListener {
    //是否可以刷新
    fun checkCanPullDown(): Boolean
}

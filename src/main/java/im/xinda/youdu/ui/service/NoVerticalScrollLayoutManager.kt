/*
 * A LinearLayoutManager that lays items out as usual but reports that it cannot scroll vertically.
 */
package im.xinda.youdu.ui.service

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager

internal class NoVerticalScrollLayoutManager(context: Context) : LinearLayoutManager(context) {
    override fun canScrollVertically(): Boolean {
        return false
    }
}

/*
 * Handles query events for a SearchView. Submitting clears its focus, and each text change shows
 * the close button only while the query is non-empty. Both return true to mark the event handled.
 */
package im.xinda.youdu.ui.activities

import android.view.View
import android.widget.ImageView

import androidx.appcompat.widget.SearchView

class SearchActivityOnCreateOptionsMenuClosure2 internal constructor(
    private val searchView: SearchView,
    private val closeBtn: ImageView
) : SearchView.OnQueryTextListener {

    override fun onQueryTextSubmit(s: String): Boolean {
        searchView.clearFocus()
        return true
    }

    override fun onQueryTextChange(s: String): Boolean {
        closeBtn.visibility = if (s.isNotEmpty()) View.VISIBLE else View.GONE
        return true
    }

}

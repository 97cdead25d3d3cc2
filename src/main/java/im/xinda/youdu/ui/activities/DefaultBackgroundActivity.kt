/*
 * Shows the six built-in chat wallpapers in a three-column grid and saves the chosen one for the
 * session named by the "sessionId" intent extra. The session's current background decides the
 * starting selection, and the toolbar confirm button is enabled only while the selection differs
 * from it. Confirming stores the selected index as a string together with its mean color, then
 * closes the screen.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.graphics.Color
import android.view.Menu
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.sdk.utils.Utils
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.adapter.BackgroundAdapter
import im.xinda.youdu.ui.widget.ColorGradButton

class DefaultBackgroundActivity : BaseActivity() {

    var recyclerView: RecyclerView? = null
    var adapter: BackgroundAdapter? = null
    var sendButton: ColorGradButton? = null
    var sessionId: String? = null
    /**
     * Index of the wallpaper in use when the screen opened; stays -1 when the session has a
     * background that is not one of the defaults, so no cell starts selected.
     */
    private var lastPosition = -1
    // Mean color of each default background, in adapter order
    private var meanColors = arrayListOf(240, 230, 56, 173, 161, 200)

    override fun initSecondaryIfOvermuch() {
    }

    override fun handleIntent(intent: Intent): Boolean {
        sessionId = intent.getStringExtra("sessionId")
        return false
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_setting
    }

    override fun initSetting(setting: Setting) {
        setting.navigationIcon = NavigationIcon.BACK
        setting.title = getString(R.string.select_wallpaper)
    }

    override fun findViewsId() {
        recyclerView = findViewById(R.id.setting_recyclerview)
    }

    override fun loadDataAndBindListeners() {
        recyclerView!!.setBackgroundColor(Color.WHITE)
        recyclerView!!.layoutManager = GridLayoutManager(this, 3)
        val padding = Utils.dip2px(this, 3f)
        recyclerView!!.setPadding(padding, padding, padding, padding)

        // With no stored background, the session counts as using index 0; a stored key found in
        // the default map is itself the index in string form, such as "2".
        val found = YDApiClient.getModelManager().sessionModel.findBackground(sessionId)
        if (found != null) {
            if (ChatActivity.DEFAULT_BACKGROUND_MAP.containsKey(found.first)) {
                lastPosition = (found.first as String).toInt()
            }
        } else {
            lastPosition = 0
        }

        // Order must match meanColors and the keys of ChatActivity.DEFAULT_BACKGROUND_MAP, since
        // the position is saved as the key.
        val data = listOf(R.drawable.a_background_0, R.drawable.cloud_s, R.drawable.dark_s, R.drawable.desert_s, R.drawable.purple_s, R.drawable.pink_s)
        adapter = BackgroundAdapter(this, data, lastPosition)
        adapter!!.onItemClickListener = im.xinda.youdu.ui.adapter.OnItemClickListener { position ->
            adapter!!.selectPosition = position.toInt()
            adapter!!.notifyDataSetChanged()
            updateButton()
        }

        recyclerView!!.adapter = adapter
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_album, menu)
        // The menu may be created before or after the adapter exists, which is why updateButton
        // checks both for null.
        sendButton = menu.findItem(R.id.album_send).actionView.findViewById(R.id.toolbar_text_button)
        sendButton!!.isEnabled = false
        sendButton!!.text = getString(R.string.determine)
        sendButton!!.setOnClickListener {
            YDApiClient.getModelManager().sessionModel.setDefaultBackground(sessionId, adapter!!.selectPosition.toString(), meanColors[adapter!!.selectPosition])
            finish()
        }
        updateButton()
        return super.onCreateOptionsMenu(menu)
    }

    private fun updateButton() {
        if (sendButton == null || adapter == null) {
            return
        }

        // For example, with lastPosition 2, tapping cell 2 again disables the button; with
        // lastPosition -1, any tap enables it.
        sendButton!!.isEnabled = adapter!!.selectPosition != lastPosition
    }
}

/*
 * Shows an upgrade prompt with an icon, a title, a scrollable-height content area, one action
 * button and a close icon. The setters only store values that inflateContent applies later, so
 * they must be called before it runs. During inflation the content is measured at a fixed width
 * and its container is sized from that. Both controls report to dialogButtonClick before
 * dismissing, and the dialog cannot be cancelled otherwise.
 */
package im.xinda.youdu.ui.dialog

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import im.xinda.youdu.sdk.utils.Utils
import im.xinda.youdu.sdk.utils.getDrawable
import im.xinda.youdu.ui.R

class UpgradeDialog(context: Context) : MaterialDialog(context) {

    private var iconId: Int = -1
    private var titleText: String? = null
    private var contentText: String? = null
    private var buttonText: String? = null
    private lateinit var titleTV: TextView
    private lateinit var contentTV: TextView
    /**
     * Public so callers can change the button after inflation, which assigns it.
     */
    lateinit var button: TextView
    private lateinit var closeIV: ImageView
    private lateinit var iconIV: ImageView
    private lateinit var mainRl: RelativeLayout
    private lateinit var bottomLine: View
    lateinit var view: View

    init {
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    override fun inflateContent(): View {
        view = View.inflate(context, R.layout.dialog_upgrade, null)
        titleTV = view.findViewById(R.id.dialog_upgrade_title)
        contentTV = view.findViewById(R.id.dialog_upgrade_content)
        closeIV = view.findViewById(R.id.dialog_upgrade_close)
        iconIV = view.findViewById(R.id.dialog_upgrade_icon)
        button = view.findViewById(R.id.dialog_upgrade_button)
        mainRl = view.findViewById(R.id.dialog_upgrade_main_rl)
        bottomLine = view.findViewById(R.id.dialog_upgrade_bottom_line)

        button.setOnClickListener {
            // A null button text is reported as an empty string.
            dialogButtonClick?.onClick(buttonText ?: "")
            dismiss()
        }

        closeIV.setOnClickListener {
            // Closing reports the fixed label "close", which a button whose text is "close" would
            // also report.
            dialogButtonClick?.onClick("close")
            dismiss()
        }

        button.text = buttonText
        contentTV.text = contentText

        // Measure the content to size its container between 100dp and 220dp
        val mWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(Utils.dip2px(context, 224f), View.MeasureSpec.EXACTLY)
        // An UNSPECIFIED height lets the text report its full natural height at the 224dp width.
        val mHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        contentTV.measure(mWidthMeasureSpec, mHeightMeasureSpec)
        val rlParams = mainRl.layoutParams as RelativeLayout.LayoutParams
        // With 1dp = 2px, the bounds are 200px and 440px, so content measuring 150px gives 200px
        // and content measuring 600px gives 440px.
        rlParams.height = kotlin.math.max(Utils.dip2px(context, 100f), kotlin.math.min(contentTV.measuredHeight, Utils.dip2px(context, 220f)))

        // Only content shorter than the cap gets the 9dp gap above the bottom line. Taller content
        // gets padding instead, which is added after measuring and so does not count toward the
        // height above.
        if (contentTV.measuredHeight < Utils.dip2px(context, 220f)) {
            (bottomLine.layoutParams as RelativeLayout.LayoutParams).setMargins(0, Utils.dip2px(context, 9f), 0, 0)
        } else {
            contentTV.setPadding(0,Utils.dip2px(context, 10f),0,Utils.dip2px(context, 8f))
        }
        // iconId stays -1 unless setIcon was called first.
        iconIV.setImageDrawable(getDrawable(iconId))
        titleTV.text = titleText
        return view
    }

    fun setIcon(iconId: Int): UpgradeDialog {
        this.iconId = iconId
        return this
    }

    /**
     * Ignored; setButton sets the only button's text.
     */
    override fun setFirstButton(buttonName: String): MaterialDialog {
        return this
    }

    override fun setTitle(title: String?): UpgradeDialog {
        titleText = title
        return this
    }

    fun setContent(content: String?): UpgradeDialog {
        contentText = content
        return this
    }

    fun setButton(text: String?): UpgradeDialog {
        buttonText = text
        return this
    }

    override fun setSecondButton(buttonName: String): MaterialDialog {
        return this
    }

    companion object {
    }
}

/*
 * Shows a dialog with an optional title, a content text, one named button and a close icon. The
 * setters only store values, and inflateContent copies them into the views, so values set after it
 * has run never reach the views. Both controls dismiss the dialog first and then report to
 * dialogButtonClick.
 */
package im.xinda.youdu.ui.dialog

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import im.xinda.youdu.sdk.lib.utils.StringUtils
import im.xinda.youdu.ui.R

class EmphasizeTextDialog(context: Context) : MaterialDialog(context) {

    private var emphasizeTitle: String? = null
    private var emphasizeContent: String? = null
    private var emphasizeButtonName: String = ""
    private lateinit var titleTV: TextView
    private lateinit var contentTV: TextView
    private lateinit var button: TextView
    private lateinit var closeIV: ImageView

    override fun inflateContent(): View {
        val view: View = View.inflate(context, R.layout.dialog_emphasize_text, null)
        button = view.findViewById(R.id.button)
        titleTV = view.findViewById(R.id.title_textview)
        contentTV = view.findViewById(R.id.content_textview)
        closeIV = view.findViewById(R.id.close_imageview)

        // A null or empty title hides the title view entirely, so the content sits at the top.
        titleTV.visibility = if (StringUtils.isEmptyOrNull(emphasizeTitle)) View.GONE else View.VISIBLE
        titleTV.text = emphasizeTitle
        contentTV.text = emphasizeContent
        button.text = emphasizeButtonName
        button.setOnClickListener {
            dismiss()
            // The button reports its own name, which is the empty string when setFirstButton was
            // never called.
            dialogButtonClick?.onClick(emphasizeButtonName)
        }

        closeIV.setOnClickListener {
            dismiss()
            // Closing reports an empty name, the same value an unnamed button would report.
            dialogButtonClick?.onClick("")
        }

        return view
    }

    override fun setFirstButton(buttonName: String): MaterialDialog {
        emphasizeButtonName = buttonName
        return this
    }

    override fun setTitle(title: String?): EmphasizeTextDialog {
        emphasizeTitle = title
        return this
    }

    fun setContent(content: String?): EmphasizeTextDialog {
        emphasizeContent = content
        return this
    }

    /**
     * Ignored, because this layout binds only one action button.
     */
    override fun setSecondButton(buttonName: String): MaterialDialog {
        return this
    }


}

/*
 * Asks the user to go to a phone identification setting, offering only a setting button and a
 * close icon. Because it is neither cancelable nor closed by outside touches, it goes away only
 * through these two controls. Each control reports a fixed label to dialogButtonClick before
 * dismissing.
 */
package im.xinda.youdu.ui.dialog

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import im.xinda.youdu.ui.R

class PhoneIdentifyDialog(context: Context) : MaterialDialog(context), View.OnClickListener {

    private lateinit var settingButton: TextView
    private lateinit var cancelTV: ImageView

    init {
        // Back presses and outside touches leave it open, so the callback always learns how it
        // closed.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.dialog_phone_identify_setting_textview -> {
                // Fixed labels are sent, not button text, so callers match on these exact strings.
                dialogButtonClick?.onClick("PhoneIdentifySetting")
                dismiss()
            }
            R.id.dialog_phone_identify_close_imageview -> {
                dialogButtonClick?.onClick("PhoneIdentifyCancel")
                dismiss()
            }
        }
    }

    override fun inflateContent(): View {
        val view: View = View.inflate(context, R.layout.dialog_phone_identify, null)
        settingButton = view.findViewById(R.id.dialog_phone_identify_setting_textview)
        cancelTV = view.findViewById(R.id.dialog_phone_identify_close_imageview)

        settingButton.setOnClickListener(this)
        cancelTV.setOnClickListener(this)

        return view
    }

    /**
     * Button names are ignored because both labels are fixed.
     */
    override fun setFirstButton(buttonName: String): MaterialDialog {
        return this
    }

    override fun setSecondButton(buttonName: String): MaterialDialog {
        return this
    }

    companion object {
    }
}

/*
 * Binds a ListLoginItem to a profile header card: the signature row, click routing, backgrounds,
 * company line, gender icon, name, state text and avatar. Callers build it through create, which
 * picks one of two layouts by flag, then call update for each item. Clicks are forwarded to
 * onclickListener, which is read when the click happens, so it may be set before or after update.
 * The flag given to create also decides how update fills the company line.
 */
package im.xinda.youdu.ui.adapter.viewholders

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import im.xinda.youdu.sdk.datastructure.tables.UserInfo
import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.sdk.lib.utils.StringUtils
import im.xinda.youdu.sdk.loader.ImageLoader
import im.xinda.youdu.sdk.model.AppModel
import im.xinda.youdu.sdk.model.UIModel
import im.xinda.youdu.sdk.utils.LanguageUtil
import im.xinda.youdu.sdk.utils.getDrawable
import im.xinda.youdu.sdk.utils.UiUtils
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.adapter.items.ListLoginItem
import im.xinda.youdu.ui.widget.HeadPortraitView
import im.xinda.youdu.ui.widget.YDLinearLayout

class ProfileViewHolder(val view: View, flag: Int) {


    private val main: YDLinearLayout = view.findViewById(R.id.profile_head_main_ll)
    private val contentCl: ConstraintLayout = view.findViewById(R.id.profile_head_main_cl)
    private val companyTV: TextView = view.findViewById(R.id.profile_head_company_textview)
    private val nameTV: TextView = view.findViewById(R.id.profile_head_name_textview)
    private val accountTV: TextView = view.findViewById(R.id.profile_head_account_textview)
    private val headIV: HeadPortraitView = view.findViewById(R.id.profile_head_view)
    private val commonIV: ImageView = view.findViewById(R.id.profile_head_common_tip_imageview)
    private val onlineIV: ImageView = view.findViewById(R.id.profile_head_online_tip_imageview)
    private val genderIV: ImageView = view.findViewById(R.id.profile_head_gender_imageview)
    private val signatureLine: View = view.findViewById(R.id.profile_head_signature_line)
    private val signatureLl: LinearLayout = view.findViewById(R.id.profile_head_signature_ll)
    private val signatureIV: ImageView = view.findViewById(R.id.profile_head_signature_imageview)
    private val signatureTV: TextView = view.findViewById(R.id.profile_head_signature_textview)
    /**
     * Only the value 1 is told apart, both here and in create; any other value takes the else
     * paths.
     */
    private val flag: Int = flag

    /**
     * Nullable and used with a safe call, so a layout without this id leaves it null and hiding it
     * is simply skipped.
     */
    private val interLine: View? = view.findViewById(R.id.inter_line)

    init {
        headIV.disableCommon = true
    }

    /**
     * Read inside the click lambdas at click time, so changing it later takes effect without
     * calling update again.
     */
    var onclickListener: View.OnClickListener? = null

    fun update(item: ListLoginItem) {
        val signatureContent = UIModel.getSignature(item.gid)
        // The signature row shows whenever the item is a connect item; otherwise it shows only for
        // a non-empty signature, so connect false with an empty signature hides both the row and
        // its divider line.
        val showSignature = if (item.connect) true else !StringUtils.isEmptyOrNull(signatureContent)
        if (!showSignature) {
            signatureLl.visibility = View.GONE
            signatureLine.visibility = View.GONE
        } else {
            signatureLl.visibility = View.VISIBLE
            signatureLine.visibility = View.VISIBLE
        }
        signatureIV.setImageResource(if (item.connect) R.drawable.a1000_054 else R.drawable.a1000_054)
        signatureTV.text = signatureContent
        // Clickable items route clicks from the whole content block and the signature row and turn
        // off the avatar's own clicks; non-clickable items route clicks from the avatar only.
        if (item.clickable) {
            contentCl.setBackgroundResource(if (item.showBackground) R.drawable.selector_first_white else R.color.none)
            contentCl.isClickable = true
            signatureLl.setBackgroundResource(if (item.showBackground) R.drawable.selector_end_white else R.color.none)
            signatureLl.isClickable = true
            headIV.isClickable = false
            contentCl.setOnClickListener { onclickListener?.onClick(it) }
            signatureLl.setOnClickListener { onclickListener?.onClick(it) }
        } else {
            // With no signature row below, the content block takes the full white shape, otherwise
            // the top-only shape, so the card's outline stays closed either way.
            contentCl.setBackgroundResource(if (item.showBackground) (if (showSignature) R.drawable.shape_first_white else R.drawable.shape_full_white) else R.color.none)
            contentCl.isClickable = false
            signatureLl.setBackgroundResource(if (item.showBackground) R.drawable.shape_end_white else R.color.none)
            signatureLl.isClickable = false
            headIV.isClickable = true
            headIV.setOnClickListener { onclickListener?.onClick(it) }
        }

        // Only items without their own background get the watermark, which appears when the
        // setting model turns it on, and a full white shape on the outer layout.
        if (!item.showBackground) {
            main.setWaterMarkText(if (YDApiClient.getModelManager().settingModel.isOpenWaterMark) UiUtils.waterMarkText else null)
            main.setBackgroundResource(R.drawable.shape_full_white)
        }
        // Looked up only for its gender field, which picks between the two gender drawables below:
        // 0 picks one, any other value picks the other.
        val userInfo = AppModel.getModelMgr().orgModel.findUserInfo(item.gid)
        // Flag 1 always shows the company name for the user's entity id; other flags show it, with
        // the interconnection prefix, only for users of another enterprise and otherwise hide both
        // the company text and its divider.
        if (flag == 1) {
            companyTV.text = YDApiClient.getModelManager().orgModel.getRcaInfo(UserInfo.getEntId(item.gid)).name
        } else {
            if (UserInfo.isOtherEnt(item.gid)) {
                companyTV.text = LanguageUtil.getString(R.string.interconnection2) + YDApiClient.getModelManager().orgModel.getRcaInfo(UserInfo.getEntId(item.gid)).name
            } else {
                companyTV.visibility = View.GONE
                interLine?.visibility = View.GONE
            }
        }
        genderIV.setImageDrawable(getDrawable(if (userInfo.gender == 0) R.drawable.a12300_050 else R.drawable.a12300_049))
        nameTV.text = UIModel.getOrgDisplayName(item.gid)
        // Connect items show the connection state in place of the user's own state.
        accountTV.text = if (item.connect) UIModel.getConnectState() else UIModel.getUserState(item.gid)
        ImageLoader.getInstance().loadHead(headIV, item.gid)
    }

    companion object {
        fun create(flag: Int, context: Context): ProfileViewHolder {
            // Inflates without a parent, so the caller must attach the returned view to a
            // container itself.
            return if (flag == 1) {
                ProfileViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_profile_card, null, false), flag)
            } else {
                ProfileViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_user_card, null, false), flag)
            }
        }
    }
}

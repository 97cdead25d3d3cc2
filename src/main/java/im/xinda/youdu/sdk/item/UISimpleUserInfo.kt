/*
 * Builds a compact display record for a user in the organization view from a UserInfo. The record
 * holds the display name, its pinyin match, a position and two subtitle texts. The two create
 * functions differ: one takes only the user, while the other also takes a department membership
 * that supplies position and sort order, and it fills the subtitles. cover refreshes the name, the
 * pinyin and the department-specific position on an existing record. updateCustomFields loads
 * custom attributes and resolves the configured left and right subtitle slots through
 * getTextByAttrFromUser, and userGid exposes gid for Signable.
 */
package im.xinda.youdu.sdk.item

import im.xinda.youdu.sdk.datastructure.tables.OrgDeptUserInfo
import im.xinda.youdu.sdk.datastructure.tables.UserInfo
import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.sdk.model.UIModel
import im.xinda.youdu.sdk.model.YDSettingModel
import im.xinda.youdu.sdk.utils.Signable
import im.xinda.youdu.sdk.utils.Trans2PinYin
import java.io.Serializable

class UISimpleUserInfo : Signable, Serializable {
    override val userGid: Long
        get() = gid

    companion object {

        //attrType can be string of custom fields
        fun getTextByAttrFromUser(attrType: String, userInfo: UserInfo, uiSimpleUserInfo: UISimpleUserInfo) = when (attrType) {
            "online" -> ""
            "position" -> uiSimpleUserInfo.position
            "chinese" -> userInfo.chsName
            "english" -> userInfo.engName
            "phone" -> userInfo.phone
            "mobile" -> userInfo.mobile
            "email" -> userInfo.email
            "account" -> userInfo.account
            else -> {
                // Unknown keys are looked up in the user's custom attribute JSON array by each
                // entry's "key", and the first match's "value" is returned. The result is empty
                // when there is no array or no match; the "position" key reads from the record
                // rather than from userInfo.
                if (userInfo.customAttrFields == null) {
                    ""
                } else {
                    var result = ""
                    for (i in 0 until userInfo.customAttrFields!!.size) {
                        if (attrType == userInfo.customAttrFields!!.getJSONObject(i).getString("key")) {
                            result = userInfo.customAttrFields!!.getJSONObject(i).getString("value")
                            break
                        }
                    }
                    result
                }

            }
        }

        fun updateCustomFields(uiSimpleUserInfo: UISimpleUserInfo, userInfo: UserInfo) {
            // Stores the loaded custom fields on the passed userInfo, which getTextByAttrFromUser
            // reads immediately after.
            userInfo.customAttrFields = YDApiClient.modelManager.orgModel.getCustomFieldsByGid(userInfo.gid)
            val leftType = YDApiClient.modelManager.settingModel.

                    getOrgShowCfgByPos(YDSettingModel.OrgShowCfgPos.OrgSubTitleLeft)
            val rightType = YDApiClient.modelManager.settingModel.
                    getOrgShowCfgByPos(YDSettingModel.OrgShowCfgPos.OrgSubTitleRight)

            uiSimpleUserInfo.orgSubTitleLeft = getTextByAttrFromUser(leftType, userInfo, uiSimpleUserInfo)
            uiSimpleUserInfo.orgSubTitleRight = getTextByAttrFromUser(rightType, userInfo, uiSimpleUserInfo)
        }

        fun cover(uiSimpleUserInfo: UISimpleUserInfo, userInfo: UserInfo) {
            uiSimpleUserInfo.position = userInfo.getDisplayPosition(uiSimpleUserInfo.deptId)
            // The name is set before pinyin because pinyin is derived from it.
            uiSimpleUserInfo.name = UIModel.getOrgDisplayName(userInfo) ?: ""
            uiSimpleUserInfo.pinyin = Trans2PinYin.match(uiSimpleUserInfo.name) ?: ""
        }

        fun create(userInfo: UserInfo): UISimpleUserInfo {
            val uiSimpleUserInfo = UISimpleUserInfo()

            // No department is involved here, so sortId and deptId stay 0 and the subtitles keep
            // their empty defaults.
            uiSimpleUserInfo.position = userInfo.getDisplayPosition() ?: ""
            uiSimpleUserInfo.gid = userInfo.gid
            uiSimpleUserInfo.name = UIModel.getOrgDisplayName(userInfo) ?: ""
            uiSimpleUserInfo.pinyin = Trans2PinYin.match(uiSimpleUserInfo.name) ?: ""

            return uiSimpleUserInfo
        }

        fun create(deptId: Long, orgDeptUserInfo: OrgDeptUserInfo, userInfo: UserInfo): UISimpleUserInfo {
            val uiSimpleUserInfo = UISimpleUserInfo()

            uiSimpleUserInfo.position = orgDeptUserInfo.position ?: ""
            uiSimpleUserInfo.sortId = orgDeptUserInfo.sortId
            uiSimpleUserInfo.deptId = deptId

            uiSimpleUserInfo.gid = userInfo.gid
            uiSimpleUserInfo.name = UIModel.getOrgDisplayName(userInfo) ?: ""
            uiSimpleUserInfo.pinyin = Trans2PinYin.match(uiSimpleUserInfo.name) ?: ""


            // Runs last because a subtitle slot configured as "position" reads the position
            // assigned above.
            updateCustomFields(uiSimpleUserInfo, userInfo)

            return uiSimpleUserInfo
        }
    }

    /****************
     * 用户拥有的属性
     */
    var gid = 0L
    var name: String = ""
    var pinyin: String = ""
    var position: String = ""

    /****************
     * 显示用户属性
     */
    var orgSubTitleLeft: String? = ""
    var orgSubTitleRight: String? = ""

    var deptId = 0L //for update position cache
    var sortId = 0
    var stateIndex = 0

    fun cover(userInfo: UserInfo) {
        cover(this, userInfo)
    }

    fun updateCustomFields(userInfo: UserInfo) {
        updateCustomFields(this, userInfo)
    }
}

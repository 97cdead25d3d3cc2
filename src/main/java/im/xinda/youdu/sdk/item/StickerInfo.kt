/*
 * Sticker reference held as a file id and an original file id, converted to and from fastjson
 * objects. init rejects objects lacking fileId and fills a missing originalFileId with fileId.
 * toJSONObject writes only the ids that are non-null.
 */
package im.xinda.youdu.sdk.item

import com.alibaba.fastjson.JSONObject

class StickerInfo {
    var fake:Boolean=false
    var fileId: String? = null

    var originalFileId: String? = null

    fun toJSONObject(): JSONObject? {
        // Returns null when neither id is set, so callers must handle a missing object.
        if (fileId == null&&originalFileId==null)
            return null
        val jsonObject=JSONObject()
        fileId?.apply {
            jsonObject["fileId"]=this
        }
        originalFileId?.apply {
            jsonObject["originalFileId"]=this
        }
        return jsonObject
    }

    companion object {
        fun init(jsonObject: JSONObject): StickerInfo? {
            val stickerInfo = StickerInfo()
            stickerInfo.fileId = jsonObject.getString("fileId");
            // fastjson getString yields null for an absent key, so a sticker without fileId is
            // rejected.
            if(stickerInfo.fileId==null)
                return  null
            stickerInfo.originalFileId=jsonObject.getString("originalFileId")
            // Falls back to fileId, so parsed stickers always carry both ids.
            if(stickerInfo.originalFileId==null)
                stickerInfo.originalFileId=stickerInfo.fileId
            return stickerInfo;
        }
    }

}

/*
 * Keeps the list of watched user gids in memory and mirrors it into the DataManager's ACache as a
 * JSON-style string under one fixed key. Construction reads the stored list back, and
 * saveOnlineAttentionMember replaces both copies. The push and pull calls send encrypted HTTP
 * requests that add or remove watched users and fetch the server's list. Pulling does not change
 * the cached list.
 */
package im.xinda.youdu.sdk.storage

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject

import im.xinda.youdu.sdk.model.YDCipherHttp
import im.xinda.youdu.sdk.model.YDHttpCallback
import im.xinda.youdu.sdk.model.YDHttpResponse
import im.xinda.youdu.sdk.model.YDURL
import im.xinda.youdu.sdk.utils.ACache

//监控管理类
class MonitorDataManager(dataManager: DataManager) {

    //用于保存和提取关注的好友列表
    private var dataManager: DataManager
    private var aCache: ACache
    private lateinit var onlineNoticeUserList: List<Long>
    private val kOnlineAttentionKey = "kOnlineAttentionKey"

    init {
        this.dataManager = dataManager
        aCache = dataManager.getACache()
        // Must run after aCache is assigned, because init reads from it.
        init()
    }

    // 保存关注的好友列表
    fun saveOnlineAttentionMember(gidList: List<Long>) {
        onlineNoticeUserList = gidList
        // Kotlin's list toString gives text such as "[1, 2, 3]", which is also a JSON array, so
        // init can parse it back.
        aCache.put(kOnlineAttentionKey, gidList.toString())
    }


    // 获取关注的好友列表
    @JvmName("init")
    fun init(){
        var list: List<Long>? = null
        try {
            list = JSON.parseArray(aCache.getAsString(kOnlineAttentionKey),  Long::class.java)
        } catch (e: Exception) {
            // Unparsable stored text is overwritten with an empty JSON array.
            aCache.put(kOnlineAttentionKey, "[]")

        }

        // A null parse result is replaced with an empty list, so onlineAttentionMember never
        // returns null.
        onlineNoticeUserList = list ?: ArrayList<Long>(0)

    }

    val onlineAttentionMember: List<Long> get() {
        return onlineNoticeUserList
    }

    //操作关注人列表
    fun pushAddAttentionUser(gid: Long, isAdd: Boolean): Boolean {
        return pushAddAttentionUsers(ArrayList(listOf(gid)), isAdd)
    }

    private fun pushAddAttentionUsers(gids: List<Long>, isAdd: Boolean): Boolean {
        val gidsJson = JSONObject()
        // The body has the shape {"req":{"gids":[...]}}, and the result is true on HTTP success
        // and false on failure.
        gidsJson["gids"] = gids
        val pushJson = JSONObject()
        pushJson["req"] = gidsJson
        return YDCipherHttp.post(if (isAdd) YDURL.Watch.UserAdd else YDURL.Watch.UserRemove,
                 pushJson.toJSONString(), object : YDHttpCallback<Boolean> {
            override fun onSuccess(result: YDHttpResponse): Boolean {
                return true
            }

            override fun onFailure(result: YDHttpResponse): Boolean {
                return false
            }
        })
    }

    //获取关注好友列表
    fun pullAttentionUserList(version: Long): List<Long>? {
        val params = JSONObject()
        params["version"] = version
        val req = JSONObject()
        req["req"] = params

        // Sends {"req":{"version":n}} and returns the parsed gid list. It returns null on failure
        // or when the response has no JSON body.
        return YDCipherHttp.post(YDURL.Watch.UserGet, req.toJSONString(), object : YDHttpCallback<List<Long>?> {
            override fun onSuccess(result: YDHttpResponse): List<Long>? {
                return if (result.getJsonResult() != null) {
                    jsonToUserList(result.getJsonResult())
                } else null
            }

            override fun onFailure(result: YDHttpResponse): List<Long>? {
                return null
            }
        })
    }

    fun jsonToUserList(json: JSONObject): List<Long> {
        // Expects {"rsp":{"gids":[...]}}; if rsp or gids is absent, the call throws instead of
        // returning an empty list.
        return JSON.parseArray(json.getJSONObject("rsp").getJSONArray("gids").toJSONString(), Long::class.java)
    }

}

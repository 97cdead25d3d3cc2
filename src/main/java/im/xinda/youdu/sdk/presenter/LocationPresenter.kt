/*
 * Turns a coordinate into a list of places using the AMap SDK, and separately searches places by
 * keyword. searchPoiInfos stores the point and callback in fields, then posts a task that starts
 * an asynchronous reverse-geocode. The listener registered in init reads those fields when the
 * reverse-geocode result arrives. It builds an entry for the address itself, then starts a nearby
 * category search. That search's results are kept only if their query location still equals the
 * current point, so a newer request overwrites the older one. searchLocation works on its own and
 * reports straight to the callback it is given.
 */
package im.xinda.youdu.sdk.presenter

import android.content.Context

import com.amap.api.maps.AMapUtils
import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch

import im.xinda.youdu.sdk.item.PoiInfo
import im.xinda.youdu.sdk.lib.utils.StringUtils
import im.xinda.youdu.sdk.utils.OperationManager.OperationManager
import im.xinda.youdu.sdk.utils.OperationManager.OperationTask
import im.xinda.youdu.sdk.utils.TaskCallback
import im.xinda.youdu.sdk.utils.Utils

class LocationPresenter(var context: Context) {

    /**
     * Created once per presenter. The single listener set in init serves every searchPoiInfos
     * call.
     */
    private val geocodeSearch = GeocodeSearch(context)
    var keyWord:String? = null
    var latlngPoint:LatLonPoint? = null
    /**
     * Each searchPoiInfos call overwrites this field, so only the latest caller receives results.
     */
    var callback: TaskCallback<Pair<LatLonPoint,List<PoiInfo>>>? = null

    /**
     * Holds the last posted reverse-geocode task, so the next request can retrieve it before
     * posting a new one.
     */
    private var task:OperationTask<Void>? = null

    init {
        geocodeSearch.setOnGeocodeSearchListener(object:GeocodeSearch.OnGeocodeSearchListener {

            override fun onRegeocodeSearched(regeocodeResult: RegeocodeResult?, rCode: Int) {
                // Reads the current field rather than the point the request was made for. If no
                // search has started, the result is ignored.
                val latlngPoint = latlngPoint ?: return
                val latlng = LatLng(latlngPoint.latitude,latlngPoint.longitude)
                val poiInfo = PoiInfo(latlng)
                // The title and content come from the address only when rCode is 1000 and both the
                // result and the address are present. Otherwise they stay as the PoiInfo
                // constructor left them.
                if( rCode == 1000 && regeocodeResult != null && regeocodeResult.regeocodeAddress != null) {
                    val titleAndContent = Utils.getRegeocodeResultTitleAndContent(regeocodeResult.regeocodeAddress)
                    poiInfo.title = titleAndContent.first
                    poiInfo.content = titleAndContent.second
                }
                // These fallbacks make sure the address entry always has text, "[位置]" for the
                // title and "未知位置" for the content.
                if(StringUtils.isEmptyOrNull(poiInfo.title)) {
                    poiInfo.title = "[位置]"
                }
                if(StringUtils.isEmptyOrNull(poiInfo.content)) {
                    poiInfo.content = "未知位置"
                }
                // Searches with an empty keyword and an empty city code, filtered to the listed
                // place categories joined by "|". It is centred on latlngPoint by searchPoi.
                searchPoi("","自然地名|交通地名|住宿服务|风景名胜|商务住宅|火车站|过境口岸|港口码头|飞机场","",object:PoiSearch.OnPoiSearchListener {
                    override fun onPoiSearched(result: PoiResult?, rCode: Int) {
                        var poiInfos:List<PoiInfo>? = null
                        // 只接受与当前位置对应的搜索结果
                        if(rCode == 1000 && result != null && this@LocationPresenter.latlngPoint == result.query.location) {
                            // On a match with at least one item, toPoiInfos puts the address entry
                            // first.
                            val pois = result.pois
                            if(pois != null && pois.size > 0) {
                                poiInfos = toPoiInfos(poiInfo, pois)
                            }
                        }
                        // This fallback covers a failed code, a stale location or an empty list.
                        // The callback then gets a one-item list holding just the address entry,
                        // so the list is never empty.
                        if(poiInfos == null) {
                            poiInfos = listOf(poiInfo)
                        }
                        callback?.onFinished(Pair(this@LocationPresenter.latlngPoint!!, poiInfos!!))
                    }

                    override fun onPoiItemSearched(result: PoiItem, rCode: Int) {
                    }

                })

            }

            override fun onGeocodeSearched(result: GeocodeResult?, rCode: Int) {

            }

        })
    }

    /**
     * 搜索响应的位置信息
     * 返回结果采用 TaskCallback<Pair<LatLonPoint,List<PoiInfo>>>
     */
    fun searchPoiInfos(latlngPoint: LatLonPoint, callback: TaskCallback<Pair<LatLonPoint,List<PoiInfo>>>?) {
        // Both fields are set before the task is posted, because the asynchronous listener reads
        // them when the result comes back.
        this.callback = callback
        this.latlngPoint = latlngPoint
        // Retrieves the previous task from OperationManager before a new one replaces it.
        task?.let {
            OperationManager.retrieve(it)
        }
        task = OperationTask {
            // Uses a radius of 200f with the AMAP coordinate type. The task returns null because
            // the result arrives through the geocode listener.
            val query = RegeocodeQuery(latlngPoint,200f,GeocodeSearch.AMAP)
            geocodeSearch.getFromLocationAsyn(query)
            null
        }
        task?.let {
            OperationManager.post(it)
        }
    }




    /**
     * 根据某个搜索的关键词，拿到POI列表。不以列表的第一个作为首尾
     */
    fun searchLocation(key:String, callback:TaskCallback<List<PoiInfo>>) {
        // keyWord is stored even when it is empty. An empty key starts no search, and the callback
        // is never called.
        keyWord = key
        if(!key.isEmpty()) {
            searchPoi2(key,"","",object:PoiSearch.OnPoiSearchListener {
                override fun onPoiItemSearched(poiItem: PoiItem?, rCode: Int) {
                    TODO("Not yet implemented")
                }

                override fun onPoiSearched(result: PoiResult?, rCode: Int) {
                    // Starts as an empty list, so a non-1000 code or a null result reports an
                    // empty list. A success with no items reports null instead.
                    var poiInfos: List<PoiInfo>? = ArrayList()
                    if(rCode == 1000) {
                        if(result != null) {
                            val pois = result.pois
                            poiInfos = if(pois != null && pois.size>0) {
                                // Passing null means no address entry is put first and no
                                // near-duplicate filtering by title happens.
                                toPoiInfos(null, pois)
                            } else null
                        }
                        
                    }
                    callback.onFinished(poiInfos)
                }
            })
        }
    }

    /**
     * Searches the first page of up to 100 results, sorted by distance from latlngPoint and
     * bounded by a SearchBound of 1000000 around it. A null listener makes this a no-op.
     */
    private fun searchPoi(key:String,types:String,cityCode:String,onPoiSearchListener: PoiSearch.OnPoiSearchListener?) {
        if(onPoiSearchListener == null) {
            return
        }
        val query = PoiSearch.Query(key,types,cityCode)
        query.pageNum = 0
        query.pageSize = 100
        query.location = latlngPoint
        query.isDistanceSort = true
        val search = PoiSearch(context,query)
        search.bound = PoiSearch.SearchBound(latlngPoint,1000000)
        search.setOnPoiSearchListener(onPoiSearchListener)
        search.searchPOIAsyn()
    }

    /**
     * Unlike searchPoi, this sets no bound, turns off the city limit and distance sorting, and
     * still takes location from the latlngPoint field.
     */
    private fun searchPoi2(key:String,types:String,cityCode:String,onPoiSearchListener: PoiSearch.OnPoiSearchListener?) {
        if(onPoiSearchListener == null) {
            return
        }
        val query = PoiSearch.Query(key,types,cityCode)
        query.pageNum = 0
        query.pageSize = 100
        query.cityLimit = false
        query.isDistanceSort = false
        query.location = latlngPoint
        val search = PoiSearch(context,query)
        search.setOnPoiSearchListener(onPoiSearchListener)
        search.searchPOIAsyn()
    }


    /**
     * Returns null for a null or empty list. Otherwise nowPoiInfo comes first, followed by each
     * item that passes isOk. An item with the same title as nowPoiInfo less than 20 m away is
     * skipped. For example, a title "A" 15 m away is dropped, while "A" at 30 m or any other title
     * is kept.
     */
    fun toPoiInfos(nowPoiInfo:PoiInfo?, poiItems:List<PoiItem>?):List<PoiInfo>? {
        if(poiItems == null || poiItems.isEmpty()) {
            return null
        }
        val poiInfos = ArrayList<PoiInfo>()
        if(nowPoiInfo != null) {
            poiInfos.add(nowPoiInfo)
        }
        for(p in poiItems) {
            if(nowPoiInfo != null) {
                if(nowPoiInfo.title == p.title) {    // 名称相同
                    val start = nowPoiInfo.latLng
                    val end = LatLng(p.latLonPoint.latitude, p.latLonPoint.longitude)
                    // calculateLineDistance gives the distance in metres between the two LatLng
                    // points.
                    if(AMapUtils.calculateLineDistance(start,end) < 20f) { // 距离小于20米
                        continue
                    }
                }
            }
            val poiInfo = PoiInfo(
                    latLng = LatLng(p.latLonPoint.latitude,p.latLonPoint.longitude),
                    title = p.title,
                    content = Utils.getPoiItemContent(p))
            // Items that fail isOk are dropped. If nowPoiInfo is null and every item fails, an
            // empty list is returned.
            if(poiInfo.isOk) {
                poiInfos.add(poiInfo)
            }
        }

        return poiInfos
    }

}

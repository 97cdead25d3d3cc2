/*
 * Wraps one AMap location client shared by the whole app. On Android M and later, observerLocation
 * first checks location permission. It then either configures and starts the client, or at once
 * gives the listener the last known location or a made-up error location. The callback overload
 * turns each AMap result into a LocationInfo, can reject mock locations, and reports an (error
 * code, info) pair. closeClientAndLocation stops location updates.
 */
package im.xinda.youdu.ui.observer

import android.os.Build

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.model.LatLng

import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.sdk.item.LocationInfo
import im.xinda.youdu.sdk.lib.log.Logger
import im.xinda.youdu.sdk.lib.task.Task
import im.xinda.youdu.sdk.lib.task.TaskManager
import im.xinda.youdu.sdk.utils.TaskCallback
import im.xinda.youdu.sdk.utils.Utils
import im.xinda.youdu.ui.presenter.PermissionPresenter

object LocationObserver {
    /**
     * Created once, when the object is first used, with the app context from YDApiClient; every
     * call reuses and reconfigures this client.
     */
    private var locationClient: AMapLocationClient
    /**
     * Starts at (0, 0) and is overwritten by each accepted fix in the callback overload.
     */
    private var lastLatLng: LatLng = LatLng(0.0, 0.0)

    init {
        locationClient = AMapLocationClient(YDApiClient.getContext())
    }
    /**
     * @param onceLocation 是否单次定位
     */
    fun observerLocation(onceLocation: Boolean ,locationListener: AMapLocationListener?) {
        Logger.info("location:start")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PermissionPresenter.checkSelfPermissions(YDApiClient.getContext(), PermissionPresenter.permissionsAMapLocation)) {
                initClientAndLocation(onceLocation, locationListener)
            } else {
                // Without permission no location request is started, and the listener gets the
                // client's cached fix if it has one.
                var lastKnowLocation = locationClient.lastKnownLocation
                if (lastKnowLocation == null) {
                    lastKnowLocation = AMapLocation("Youdu")
                    // Error code 1 marks the made-up result, so the callback overload reports it
                    // as (1, null).
                    lastKnowLocation!!.errorCode = 1
                    lastKnowLocation!!.errorInfo = "no permissions"
                }
                locationListener?.onLocationChanged(lastKnowLocation)
            }
        } else {
            initClientAndLocation(onceLocation, locationListener)
        }
    }

    private fun initClientAndLocation(onceLocation: Boolean, locationListener: AMapLocationListener?) {
        locationClient.setLocationListener(locationListener)
        val option = AMapLocationClientOption()
        // Single-shot requests use the SignIn purpose. Continuous requests use high accuracy, a
        // 20000 ms HTTP timeout, a 2000 ms interval, and turn off the cache and mock locations.
        if (onceLocation) {
            option.locationPurpose = AMapLocationClientOption.AMapLocationPurpose.SignIn
        } else {
            option.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
            option.httpTimeOut = 20000
            option.isOnceLocation = false
            option.isLocationCacheEnable = false
            option.interval = 2000
            option.isMockEnable = false
        }
        // The client is stopped before the new option is applied, so a client that is already
        // running is restarted with that option.
        locationClient.stopLocation()
        locationClient.setLocationOption(option)
        // startLocation runs on the global executor, not on the caller's thread.
        TaskManager.getGlobalExecutor().post(object : Task() {
            override fun run() {
                locationClient.startLocation()
            }
        })
    }

    fun observerLocation(callback: TaskCallback<Pair</*error code*/Int, LocationInfo?>>, onceLocation: Boolean, detectMock: Boolean) {
        observerLocation(onceLocation) { location ->
            if (location.errorCode == 0) {
                if (detectMock) {
                    val isMockLocationEnabled = Utils.isMockLocationEnabled(YDApiClient.getContext())
                    // If any of the three mock checks is true, the request ends with the Fake type
                    // value and no info.
                    if (isMockLocationEnabled || Utils.isMockLocation(location) || location.isMock) {
                        callback!!.onFinished(Pair(LocationInfo.Type.Fake.value, null))
                        return@observerLocation
                    }
                }
                lastLatLng = LatLng(location.latitude, location.longitude)
                val locationInfo = LocationInfo()
                locationInfo.latitude = location.latitude
                locationInfo.longitude = location.longitude
                locationInfo.accuracy = location.accuracy
                locationInfo.time = location.time
                locationInfo.type = LocationInfo.create(location.locationType)
                locationInfo.address = location.address
                locationInfo.province = location.province
                locationInfo.city = location.city
                locationInfo.district = location.district
                locationInfo.street = location.street
                locationInfo.streetNum = location.streetNum
                locationInfo.cityCode = location.cityCode
                locationInfo.adCode = location.adCode
                // A fix whose type maps to Fail is not returned; it falls through and is reported
                // with its error code, which is 0 here, giving (0, null).
                if (locationInfo.type != LocationInfo.Type.Fail) {
                    callback!!.onFinished(Pair(0, locationInfo))
                    return@observerLocation
                }
            }
            // Reached for a non-zero error code or a Fail type; the code and error text are also
            // logged.
            callback!!.onFinished(Pair(location.errorCode, null))
            Logger.error("location errorcode: " + location.errorCode + " errorInfo: " + location.errorInfo)
            if (Logger.DEBUG) Logger.debug(location.toString())
        }
    }

    fun closeClientAndLocation(){
        if (locationClient != null) {
            locationClient.stopLocation()
        }
    }
}

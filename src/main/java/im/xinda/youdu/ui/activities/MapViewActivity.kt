/*
 * Shows a map location passed in an intent, marks it, tracks the user's own position, and lets the
 * user recenter, start navigation in an external map app, or repost the message. The intent extras
 * fill the destination fields, and the views are bound before listeners and the location client
 * start. The map camera then moves to the destination. Location callbacks create or move the
 * own-position marker and re-add the destination marker after the map is cleared. Camera changes
 * record the current zoom, which the recenter buttons clamp before animating.
 */
package im.xinda.youdu.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.sdk.lib.log.Logger
import im.xinda.youdu.sdk.utils.LanguageUtil
import im.xinda.youdu.sdk.utils.Utils
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.dialog.ListDialog
import im.xinda.youdu.ui.presenter.ActivityDispatcher
import im.xinda.youdu.ui.utils.AnimationFactory

class MapViewActivity : BaseActivity(), View.OnClickListener {
    private lateinit var mapView: MapView
    private var aMap: AMap? = null
    private lateinit var latlng: LatLng
    private var title: String? = null
    private var content: String? = null
    private lateinit var titleTV: TextView
    private lateinit var contentTV: TextView
    private lateinit var moreIV: ImageView
    private lateinit var backIV: ImageView
    private lateinit var context: Context
    private lateinit var locationIV: ImageView
    private lateinit var navigationIV: ImageView
    private lateinit var bottomLl: LinearLayout
    private var myLocationMarker: Marker? = null
    private var infoMarker: Marker? = null
    private lateinit var menuListLl: LinearLayout
    private lateinit var menuRl: RelativeLayout
    private lateinit var repostTV: TextView
    private var sessionId: String? = null
    /**
     * Together with sessionId, identifies the message handed to the share screen from the repost
     * menu item.
     */
    private var msgId: Long = 0
    /**
     * Zoom taken from the intent and used only for the first camera move; nowZoom tracks later
     * changes.
     */
    private var zoom = 15.0f
    private lateinit var mLocationClient: AMapLocationClient
    /**
     * Time of the last accepted menu show or hide, shared by both so that they debounce each
     * other.
     */
    private var menuTime: Long = 0
    /**
     * Kept equal to the camera zoom by onCameraChange, so the recenter buttons keep roughly the
     * user's current zoom.
     */
    private var nowZoom = 15.0f


    override fun handleIntent(intent: Intent?): Boolean {
        if (intent == null) {
            return true
        }
        zoom = intent.getFloatExtra("zoom", 15.0f)
        val lat = intent.getDoubleExtra("lat", 0.0)
        val lng = intent.getDoubleExtra("lng", 0.0)
        title = intent.getStringExtra("title")
        content = intent.getStringExtra("content")
        sessionId = intent.getStringExtra("sessionId")
        msgId = intent.getLongExtra("msgId", 0)
        // A coordinate of exactly 0.0, which is also the default when the extra is absent, counts
        // as missing; for example lat 0.0 with lng 116.4 returns true before latlng is assigned.
        if (lat == 0.0 || lng == 0.0) {
            return true
        }
        // This is the only path that assigns latlng, which onCreate, addInfoMarker and the click
        // handlers read.
        latlng = LatLng(lat, lng)
        if (Build.VERSION.SDK_INT >= 19) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        return false
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_map_view
    }

    override fun initSetting(setting: Setting) {
        this.context = this
        setting.title = LanguageUtil.getString(R.string.location_msg)
        setting.navigationIcon = BaseActivity.NavigationIcon.NONE
    }

    override fun findViewsId() {
        backIV= findViewById(R.id.location_view_back_imageview)
        moreIV= findViewById(R.id.location_view_more_imageview)
        titleTV= findViewById(R.id.location_view_title_textview)
        contentTV= findViewById(R.id.location_view_content_textview)
        mapView= findViewById(R.id.location_view_mapview)
        locationIV= findViewById(R.id.location_view_location_imageview)
        navigationIV= findViewById(R.id.location_view_navigation_imageview)
        bottomLl= findViewById(R.id.location_view_bottom_ll)
        menuRl= findViewById(R.id.location_view_menu_rl)
        repostTV= findViewById(R.id.location_view_repost_textview)
        menuListLl= findViewById(R.id.location_view_menu_list_ll)
    }

    override fun loadDataAndBindListeners() {
        // Below API 19 the translucent status flag from handleIntent is not set, so the overlay
        // buttons need no room under the status bar and the menu is pushed down 48dp instead.
        if (Build.VERSION.SDK_INT < 19) {
            (backIV.layoutParams as RelativeLayout.LayoutParams).topMargin = 0
            (moreIV.layoutParams as RelativeLayout.LayoutParams).topMargin = 0
            (menuRl.layoutParams as RelativeLayout.LayoutParams).topMargin = Utils.dip2px(this, 48f)
        }
        toolbar.visibility = View.GONE
        backIV.setOnClickListener(this)
        moreIV.setOnClickListener(this)
        locationIV.setOnClickListener(this)
        navigationIV.setOnClickListener(this)
        bottomLl.setOnClickListener(this)
        repostTV.setOnClickListener(this)
        // Any touch on the menu overlay hides the menu and is consumed, so the map underneath gets
        // no touches while the menu is shown.
        menuRl.setOnTouchListener { _, _ ->
            hideMenu()
            true
        }
        // Without a session there is nothing to repost, so the button that opens the repost menu
        // is hidden.
        if (sessionId == null) {
            moreIV.visibility = View.GONE
        }
        titleTV.text = title
        contentTV.text = content
        mLocationClient = AMapLocationClient(this)//初始化定位,并设置定位监听回调。
        mLocationClient.setLocationListener(mLocationListener)
        //初始化AMapLocationClientOption对象
        val mLocationOption = AMapLocationClientOption()
        mLocationOption.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy//设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
        // Network location requests time out after 2000 ms. With the cache disabled, each fix is
        // freshly located and not a stored position.
        mLocationOption.httpTimeOut = 2000
        mLocationOption.isLocationCacheEnable = false
        mLocationClient.setLocationOption(mLocationOption)//给定位客户端对象设置定位参数
        mLocationClient.startLocation()//启动定位
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // mapView is read right after super.onCreate, so the base class must have bound the views
        // by then. The MapView also needs its own onCreate before getMap is called.
        mapView.onCreate(savedInstanceState)
        if (aMap == null) {
            aMap = mapView.getMap()
        }
        initUiSetting()
        aMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition(latlng, zoom, 0f, 0f)))
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.location_view_back_imageview -> finish()
            R.id.location_view_more_imageview -> showMenu()
            R.id.location_view_location_imageview -> if (myLocationMarker != null) {
                // Clamps the zoom into 13..17: a current zoom of 10 becomes 13, 19 becomes 17 and
                // 15 stays 15.
                nowZoom = Math.min(17f, Math.max(13f, nowZoom))
                val latLng = myLocationMarker!!.getPosition()
                aMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition(latLng, nowZoom, 0f, 0f)))
            } else {
                showAlterDialog(LanguageUtil.getString(R.string.locate_my_location_fail))
            }
            R.id.location_view_bottom_ll -> {
                nowZoom = Math.min(17f, Math.max(13f, nowZoom))
                aMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition(latlng, nowZoom, 0f, 0f)))
            }
            R.id.location_view_navigation_imageview -> {
                val options = ArrayList<String>()
                options.add(LanguageUtil.getString(R.string.gaode_map))
                options.add(LanguageUtil.getString(R.string.baidu_map))
                val dialog = ListDialog(this, options)
                // The dialog reports "/out_side" as an item value; it is ignored and the dialog
                // stays open.
                dialog.setOnItemClickListener { s ->
                    if (s == "/out_side") {
                        return@setOnItemClickListener
                    }
                    dialog.dismiss()
                    // Both navigation targets need a start point, so navigation is refused until a
                    // location fix has produced myLocationMarker.
                    if (myLocationMarker == null) {
                        showAlterDialog(LanguageUtil.getString(R.string.navigation_for_get_my_location_fail))
                        return@setOnItemClickListener
                    }
                    if (s == LanguageUtil.getString(R.string.gaode_map)) {
                        ActivityDispatcher.openGaodeMapAppOrWeb(this,
                                myLocationMarker!!.position.latitude,
                                myLocationMarker!!.position.longitude, LanguageUtil.getString(R.string.starting_point),
                                latlng.latitude, latlng.longitude, LanguageUtil.getString(R.string.destination))
                    } else if (s == LanguageUtil.getString(R.string.baidu_map)) {
                        ActivityDispatcher.openBaiduMapAppOrWeb(this,
                                myLocationMarker!!.position.latitude,
                                myLocationMarker!!.position.longitude, LanguageUtil.getString(R.string.starting_point),
                                latlng.latitude, latlng.longitude, LanguageUtil.getString(R.string.destination))
                    }
                }
                dialog.show()

            }
            // The overlay is hidden at once, without the slide-out animation. The share result
            // comes back in onActivityResult under AT_SHARE.
            R.id.location_view_repost_textview -> {
                menuRl.visibility = View.GONE
                ActivityDispatcher.gotoShare(context, sessionId, msgId, AT_SHARE)
            }
        }
    }

    /**
     * A fix is used only when errorCode is 0 and an address is present. Other callbacks change
     * nothing.
     */
    private val mLocationListener = AMapLocationListener { amapLocation ->
        if (amapLocation != null) {
            if (amapLocation?.errorCode == 0) {
                val address = amapLocation?.address
                if (address != null) {
                    val lng = LatLng(amapLocation!!.latitude, amapLocation.longitude)
                    // Every accepted fix is saved as the last known location, even when the marker
                    // does not move.
                    YDApiClient.modelManager.collectionModel.saveLastLocation(lng)
                    if (myLocationMarker == null) {
                        // Clearing the map also removes the destination marker, so infoMarker is
                        // reset to null and recreated right after the own-position marker is
                        // added.
                        aMap!!.clear()
                        myLocationMarker = aMap!!.addMarker(MarkerOptions().position(lng).icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.a12300_051))//设置小蓝点的图标
                                .anchor(0.5f, 0.5f))
                        infoMarker = null
                        addInfoMarker()
                    }
                    if (Logger.DEBUG) Logger.debug("location success:" + lng)
                    val position = myLocationMarker!!.position
                    // Later fixes only move the existing marker, and only when the new position
                    // differs.
                    if (position == null || position != lng) myLocationMarker!!.position = lng
                }
            }
        }
    }

    private fun initUiSetting() {
        val uiSettings = aMap!!.uiSettings
        uiSettings.logoPosition = 1
        uiSettings.isScaleControlsEnabled = false
        uiSettings.isZoomControlsEnabled = false
        uiSettings.isRotateGesturesEnabled = false
        uiSettings.isTiltGesturesEnabled = false
        uiSettings.isMyLocationButtonEnabled = false
        uiSettings.isGestureScaleByMapCenter = true
        // A negative bottom margin moves the logo off screen.
        uiSettings.setLogoBottomMargin(-50)//隐藏logo
        aMap!!.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {

            override fun onCameraChangeFinish(arg0: CameraPosition?) {

            }

            // Runs while the camera moves, including the first animation from onCreate, so the
            // destination marker is created on the first move if it is missing.
            override fun onCameraChange(arg0: CameraPosition) {
                addInfoMarker()
                nowZoom = arg0.zoom
            }
        })
    }

    private fun canExecuteMenu(): Boolean {
        val now = System.currentTimeMillis()
        // Calls within 300 ms of the last accepted one are rejected. For example, a show at t=1000
        // and a hide at t=1200 leave the hide ignored, while a hide at t=1350 is allowed.
        if (now - menuTime < 300) {
            return false
        }
        menuTime = now
        return true
    }

    private fun showMenu() {
        if (!canExecuteMenu()) {
            return
        }
        menuRl.visibility = View.VISIBLE
        AnimationFactory.setRightIn(menuListLl, 150)
    }

    private fun hideMenu() {
        if (!canExecuteMenu()) {
            return
        }
        // The overlay is set to GONE only when the 150 ms slide-out ends, so it stays visible and
        // keeps taking touches during the animation.
        AnimationFactory.setRightOut(menuListLl, 150, object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                menuRl.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })
    }

    private fun addInfoMarker() {
        // Adds the destination marker only once. The vertical anchor of 0.86 places the point 86%
        // down the icon on latlng.
        if (infoMarker == null) {
            infoMarker = aMap!!.addMarker(MarkerOptions().position(latlng).icon(BitmapDescriptorFactory
                    .fromResource(R.drawable.a12300_052))
                    .anchor(0.5f, 0.86f))
        }
    }

    override fun initSecondaryIfOvermuch() {}


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Matches the request code used by the repost menu item and shows a sent hint only when
        // the share screen returned RESULT_OK.
        if (resultCode == RESULT_OK && requestCode == AT_SHARE) {
            showHint(LanguageUtil.getString(R.string.sent), true)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the location client and the map view, which both need explicit teardown
        // alongside the activity.
        mLocationClient.onDestroy()
        mapView.onDestroy()
    }

    companion object {
        const val AT_SHARE = 1
    }
}

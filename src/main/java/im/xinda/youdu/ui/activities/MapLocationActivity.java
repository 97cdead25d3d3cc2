/*
 * Lets the user pick a place on a map and send it to the chat session named in the launching
 * intent. One location fix fills myPoiInfo, places a marker and the camera, saves the position as
 * the last location, stops the location client, and loads nearby places for the camera target into
 * the list. Touching the map or jumping to the user's own position sets locationChanged, so the
 * list reloads for the new target when the camera stops. Typing in the search box replaces the
 * list with search results instead. Send clears the map, takes a screenshot, saves it to a temp
 * file, posts ON_SEND_LOCATION_NOTIFICATION with the selected place, and finishes.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.Projection;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.PoiInfo;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.presenter.ImagePresenter;
import im.xinda.youdu.sdk.presenter.LocationPresenter;
import im.xinda.youdu.sdk.utils.TaskCallback;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.adapter.PoiListAdapter;
import im.xinda.youdu.ui.decorations.ListGroupDecoration;
import im.xinda.youdu.ui.widget.ColorGradButton;
import im.xinda.youdu.ui.widget.YDProgressbar;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to its own clicks (the relocate icon) and to raw map touches, which mark the camera move
 * as user-driven.
 */
public class MapLocationActivity extends BaseActivity implements View.OnClickListener, AMap.OnMapTouchListener {

    // 定位发送相关
    public static final String ON_SEND_LOCATION_NOTIFICATION = "ON_SEND_LOCATION_NOTIFICATION";

    private SearchView searchView;
    private RecyclerView recyclerView;

    private LinearLayout failLl;
    private MapView mapView;
    private RelativeLayout mapViewContainer;
    /**
     * Match-parent params, so the map built in code fills location_map_rl.
     */
    private RelativeLayout.LayoutParams layoutParams;
    private AMap aMap;
    private ImageView locationIV;
    private ImageView locationCenterIV;
    /**
     * Cached lazily on the first call to startMoveLocationAndMap.
     */
    private Projection projection;
    private PoiListAdapter adapter;
    private YDProgressbar ydProgressbar;
    private ColorGradButton sendButton;
    private String sessionId;
    // 定位相关
    // 声明AMapLocationClient类对象
    public AMapLocationClient mLocationClient = null;
    // 声明mLocationOption对象
    public AMapLocationClientOption aMapLocationClientOption;
    /**
     * While true, a new fix moves the camera as well as the marker. Touches, onPause and
     * switchAddress clear it; onResume sets it again.
     */
    private boolean canMoveToMyLocation = true;
    // 此flag控制相机移动结束后是否调用loadLocationPoiNow方法
    private boolean locationChanged = false;
    private LocationPresenter locationPresenter;
    private final MyCancelCallback myCancelCallback = new MyCancelCallback();
    /**
     * The device's own fix. Its position stays null and its title and content stay empty until the
     * first good fix; isOk() decides whether nearby places can be loaded at all.
     */
    private final PoiInfo myPoiInfo = new PoiInfo(null, "", "");
    /**
     * Null until the first good fix arrives, so it tells the first fix apart from later ones.
     */
    private Marker locationMarker;
    /**
     * Current camera target, or a pending target while a switch animates; it starts as the saved
     * last location when one exists.
     */
    public LatLng nowLatLng;
    /**
     * Zoom used for camera moves; switchAddress clamps it to the 13–17 range.
     */
    private float nowZoom = 15f;
    /**
     * Blocks repeated screenshot requests while one is still pending.
     */
    private boolean sending = false;

    @Override
    public boolean handleIntent(Intent intent) {
        // Returns true only when the intent carries no sessionId extra; sessionId is later sent
        // back in the notification payload.
        sessionId = intent.getStringExtra("sessionId");
        return sessionId == null;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_map_location;
    }

    @Override
    public void initSetting(Setting setting) {
        setting.title = getString(R.string.location);
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
        mapViewContainer = findViewById(R.id.location_map_rl);
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // The map view is built in code instead of inflated, and added to its container with the
        // match-parent params.
        mapView = new MapView(this);
        mapViewContainer.addView(mapView, layoutParams);
        searchView = findViewById(R.id.svMap);
        searchView.setIconified(true);
        recyclerView = findViewById(R.id.location_map_recycler_view);
        locationIV = findViewById(R.id.location_imageview);
        locationCenterIV = findViewById(R.id.location_center_imageview);
        ydProgressbar = findViewById(R.id.location_progressbar);
        failLl = findViewById(R.id.location_fail_ll);
    }

    @Override
    public void initSecondaryIfOvermuch() {
    }

    @Override
    public void loadDataAndBindListeners() {

        // A single client drives all fixes; each good fix stops it, and onResume restarts it only
        // while no fix exists.
        mLocationClient = new AMapLocationClient(this);
        mLocationClient.setLocationListener(mLocationListener);
        //初始化定位参数
        aMapLocationClientOption = new AMapLocationClientOption();
        //设置定位模式为Hight_Accuracy高精度模式。
        aMapLocationClientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置联网超时时间,单位毫秒。
        aMapLocationClientOption.setHttpTimeOut(2000);
        // Disables the location cache, so the client does not hand back an earlier stored
        // position.
        aMapLocationClientOption.setLocationCacheEnable(false);
        //设置定位参数
        mLocationClient.setLocationOption(aMapLocationClientOption);

        // 启动定位
        mLocationClient.startLocation();
        // The adapter starts with an empty list; its selected index (getNow) drives canSend and
        // what gets sent.
        adapter = new PoiListAdapter(this, new ArrayList<PoiInfo>());
        // The adapter reports the clicked position as text, so it is parsed to an int; switchTo
        // then selects that row and moves the camera to it.
        adapter.setOnItemClickListener(positionText -> switchTo(Integer.parseInt(positionText)));
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new ListGroupDecoration());
        recyclerView.setAdapter(adapter);

        locationIV.setOnClickListener(this);
        locationCenterIV.setOnClickListener(this);
        locationPresenter = new LocationPresenter(this);
        // Reaches into SearchView's own text field by id, so the listener fires on every edit, not
        // only on submit.
        AutoCompleteTextView searchSrcTextView = searchView.findViewById(R.id.search_src_text);
        // 监听文本变化
        searchSrcTextView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                LatLonPoint latLonPoint = nowLatLng == null ? null : new LatLonPoint(nowLatLng.latitude, nowLatLng.longitude);
                String t = s.toString();
                // An empty query clears the keyword and the list, then reloads nearby places.
                // Because the list is now empty, loadLocationPoiNow cannot take its "already near"
                // early return.
                if (StringUtils.isEmptyOrNull(t)) {
                    adapter.setList(null);
                    adapter.setKeyWord(null);
                    loadLocationPoiNow();
                } else {
                    ydProgressbar.setVisibility(View.VISIBLE);
                    // Shows the spinner, then fills the list with results for the query and
                    // selects the first row; an empty result makes updateFailLl show the no-result
                    // text.
                    locationPresenter.searchLocation(t, new TaskCallback<List<PoiInfo>>() {
                        @Override
                        public void onFinished(List<PoiInfo> poiInfos) {
                            ydProgressbar.setVisibility(View.GONE);
                            adapter.setKeyWord(t);
                            adapter.setList(poiInfos);
                            adapter.updateForPositionChanged(0);
                            updateSendButton();
                            updateFailLl();
                        }
                    });
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The MapView lifecycle is forwarded right after super.onCreate, so mapView must already
        // exist by then.
        mapView.onCreate(savedInstanceState);
        if (aMap == null) {
            aMap = mapView.getMap();
        }
        initUiSetting();
        // 获取最后一次的地理位置
        if (nowLatLng == null) {
            // Starts from the last saved location, so the map can centre before any fix arrives.
            nowLatLng = YDApiClient.INSTANCE.getModelManager().getCollectionModel().getLastLocation();
        }
        if (nowLatLng != null) {
            this.location();
        }
    }

    public void initUiSetting() {
        if (aMap == null) {
            return;
        }
        UiSettings settings = aMap.getUiSettings();
        // The zoom and scale controls, rotation, tilt and the built-in location button are all
        // turned off; the map can only be panned and zoomed.
        settings.setLogoPosition(0);
        settings.setScaleControlsEnabled(false);       //隐藏比例尺
        settings.setZoomControlsEnabled(false);       //隐藏缩放按钮
        settings.setRotateGesturesEnabled(false);     //禁用旋转手势
        settings.setTiltGesturesEnabled(false);      //禁用倾斜手势
        settings.setMyLocationButtonEnabled(false); //禁用定位按钮
        // Pinch zoom keeps the map centre fixed, so the centre pin keeps pointing at nowLatLng.
        settings.setGestureScaleByMapCenter(true);
        settings.setLogoBottomMargin(-50);
        aMap.setOnMapTouchListener(this);
        // When the camera stops, its target and zoom become nowLatLng and nowZoom. Nearby places
        // reload only for moves flagged by a touch or by switchTo(-1).
        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                nowLatLng = cameraPosition.target;
                nowZoom = cameraPosition.zoom;
                updateLocationButton();
                if (locationChanged) {
                    loadLocationPoiNow();
                }
                locationChanged = false;
            }

            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

            }
        });
    }


    /**
     * Reloads nearby places for nowLatLng unless the first list item is already within 10 metres
     * of it. For example, a target 8 metres from item 0 keeps the current list untouched.
     */
    private void loadLocationPoiNow() {
        if (adapter.getItemCount() > 0) {
            PoiInfo top = adapter.getItem(0);
            if (AMapUtils.calculateLineDistance(nowLatLng, top.getLatLng()) < 10f) {
                return;
            }
        }
        // Clears the list and the selection and shows the spinner, so Send is disabled while the
        // request runs.
        adapter.setList(null);
        adapter.updateForPositionChanged(0);
        adapter.notifyDataSetChanged();
        ydProgressbar.setVisibility(View.VISIBLE);
        failLl.setVisibility(View.GONE);
        updateSendButton();
        // Without a good own fix, no search is made; the spinner hides and the failure tip is
        // shown.
        if (!myPoiInfo.isOk()) {// 如果定位到的地址不对,直接显示失败提示
            ydProgressbar.setVisibility(View.GONE);
            updateSendButton();
            updateFailLl();
            return;
        }
        final LatLonPoint llp = new LatLonPoint(nowLatLng.latitude, nowLatLng.longitude);
        // The callback's second element is the list of places, or null.
        locationPresenter.searchPoiInfos(llp, pair -> {
            // Drops a non-null result when the camera has since moved more than 5 metres from the
            // point that was queried. For example, a query at A with the camera now 30 metres away
            // at B is ignored, and the list stays empty with the spinner showing.
            if (pair.getSecond() != null
                    && AMapUtils.calculateLineDistance(nowLatLng, new LatLng(llp.getLatitude(), llp.getLongitude())) > 5F) {
                return;
            }
            ydProgressbar.setVisibility(View.GONE);
            adapter.setList(pair.getSecond());
            adapter.updateForPositionChanged(0);
            updateSendButton();
            updateFailLl();
        });
    }

    /**
     * Shows the fix-failure tip when there is no good own fix. If the fix is good but the list is
     * empty, it shows the panel with the no-result text only during a keyword search, and
     * otherwise keeps the panel's current text. A non-empty list hides the panel.
     */
    private void updateFailLl() {
        if (!myPoiInfo.isOk()) {
            failLl.setVisibility(View.VISIBLE);
            TextView textView = failLl.findViewById(R.id.location_fail_textview);
            textView.setText(getString(R.string.location_search_fail_tip1));
        } else if (adapter.getItemCount() == 0) {
            failLl.setVisibility(View.VISIBLE);
            if (!StringUtils.isEmptyOrNull(adapter.getKeyWord())) {
                TextView textView = failLl.findViewById(R.id.location_fail_textview);
                textView.setText(getString(R.string.search_no_result));
            }
        } else {
            failLl.setVisibility(View.GONE);
        }
    }

    /**
     * Only animates the camera to nowLatLng at nowZoom; it does not touch the marker.
     */
    public void location() {
        animateCameraAndAddMarkerIfNeeded();
    }

    public boolean isMyLocation() {
        // True when either position is unknown or the target lies within 5 metres of the own fix;
        // it picks the relocate icon's image.
        return nowLatLng == null || myPoiInfo.getLatLng() == null || AMapUtils.calculateLineDistance(nowLatLng, myPoiInfo.getLatLng()) < 5f;
    }

    public boolean canSend() {
        // Send is enabled only when the selected index points into the list. An index of -1, or an
        // empty list, gives false.
        return adapter.getNow() >= 0 && adapter.getNow() < adapter.getItemCount();
    }

    public void updateLocationButton() {
        locationIV.setImageResource(isMyLocation() ? R.drawable.a12300_053_002 : R.drawable.a12300_053_001);
    }

    public void updateSendButton() {
        sendButton.setEnabled(canSend());
    }

    public void switchTo(int position) {
        // A position of -1 means the user's own fix. locationChanged is set so the list reloads
        // around it; a list row is selected and the camera moves without reloading.
        if (position != -1) {
            adapter.updateForPositionChanged(position);
            PoiInfo poiInfo = adapter.getItem(position);
            switchAddress(poiInfo.getLatLng());
        } else {
            locationChanged = true;
            switchAddress(myPoiInfo.getLatLng());
        }
    }

    public void switchAddress(LatLng target) {
        nowLatLng = target;
        // Clamps the zoom to between 13 and 17. For example, 19 becomes 17, 10 becomes 13, and 15
        // stays 15.
        nowZoom = Math.min(17f, nowZoom = Math.max(13f, nowZoom));
        // After a manual choice, later fixes move only the marker and no longer move the camera.
        canMoveToMyLocation = false;
        animateCameraAndAddMarkerIfNeeded();
    }

    public void animateCameraAndAddMarkerIfNeeded() {
        // The camera animates to nowLatLng with tilt and bearing both 0.
        aMap.animateCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition(nowLatLng, nowZoom, 0, 0)));
    }

    // 声明定位回调监听器
    public AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(final AMapLocation amapLocation) {
            if (amapLocation != null) {
                // Only fixes with error code 0 and a non-null address are used; anything else
                // shows the failure panel.
                if (amapLocation.getErrorCode() == 0 && amapLocation.getAddress() != null) {
                    //可在其中解析amapLocation获取相应内容。
                    LatLng latLng = new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());
                    myPoiInfo.setLatLng(latLng);
                    // Title and content for the own place come from the fix through Utils.
                    Pair<String, String> pair = Utils.getAMapLocationTitleAndContent(amapLocation);
                    myPoiInfo.setTitle(pair.first);
                    myPoiInfo.setContent(pair.second);
                    if (Logger.DEBUG) {
                        Logger.debug("location success:" + myPoiInfo.getLatLng().toString() + "," + pair.first + "," + pair.second);
                    }

                    // First fix: adds a marker centred on the point (anchor 0.5, 0.5) and moves
                    // the camera there.
                    if (locationMarker == null) {
                        locationMarker = aMap.addMarker(new MarkerOptions()
                                .position(latLng)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.a12300_051))
                                .anchor(0.5f, 0.5f));
                        nowLatLng = latLng;
                        location();
                    } else {
                        // Later fixes move camera and marker together only while
                        // canMoveToMyLocation holds; otherwise only the marker moves.
                        if (canMoveToMyLocation) {
                            nowLatLng = latLng;
                            startMoveLocationAndMap(latLng);
                        } else {
                            startChangeLocation(latLng);
                        }
                    }
                    // Saves nowLatLng, which is the new fix except when the camera may not follow;
                    // then it keeps the current camera target.
                    YDApiClient.INSTANCE.getModelManager().getCollectionModel().saveLastLocation(nowLatLng);
                    // One good fix is enough; the client stops until onResume restarts it.
                    mLocationClient.stopLocation();
                    updateSendButton();
                    loadLocationPoiNow();
                } else {
                    updateFailLl();
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
        }
        //在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
        mapView.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //在activity执行onResume时执行mMapView.onResume ()，实现地图生命周期管理
        mapView.onResume();
        // Restarts location only when no fix has been received yet.
        if (mLocationClient != null && myPoiInfo.getLatLng() == null) {
            mLocationClient.startLocation();
        }
        // After a resume, the next fix may recentre the camera again.
        canMoveToMyLocation = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        //在activity执行onPause时执行mMapView.onPause ()，实现地图生命周期管理
        mapView.onPause();
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
        }
        canMoveToMyLocation = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //在activity执行onSaveInstanceState时执行mMapView.onSaveInstanceState (outState)，实现地图生命周期管理
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Add items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_location, menu);

        MenuItem sendItem = menu.findItem(R.id.location_send);
        View actionView = sendItem.getActionView();
        sendButton = actionView.findViewById(R.id.toolbar_text_button);
        // Starts disabled; updateSendButton enables it once a row is selected.
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(v -> {
            // Ignores taps while a screenshot is pending.
            if (sending) {
                return;
            }
            sending = true;
            // Clears all markers before the screenshot.
            aMap.clear();
            aMap.getMapScreenShot(new AMap.OnMapScreenShotListener() {
                @Override
                public void onMapScreenShot(Bitmap bitmap) {

                }

                // Only this two-argument callback does the work; the one-argument form is left
                // empty.
                @Override
                public void onMapScreenShot(Bitmap bitmap, int status) {
                    // The flag is reset before the null check, so a failed screenshot still allows
                    // another try.
                    sending = false;
                    if (bitmap == null) {
                        return;
                    }
                    String d = FileUtils.getCurrentAccountDirectory(FileUtils.PathType.Tmp);
                    // A timestamped name inside the account's temp directory; the same path is
                    // sent in the payload.
                    String fileName = "location" + System.currentTimeMillis();
                    ImagePresenter.saveImage(bitmap, d, fileName, 80);
                    // When the first row is selected, its coordinates are replaced with the
                    // current camera target before sending.
                    if (adapter.getNow() == 0) {
                        adapter.getItem(adapter.getNow()).setLatLng(nowLatLng);
                    }
                    NotificationCenter.post(ON_SEND_LOCATION_NOTIFICATION, new Object[]{
                            sessionId,
                            adapter.getItem(adapter.getNow()),
                            nowZoom,
                            d + "/" + fileName
                    });
                    finish();
                }
            });
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * 停止定位
     *
     */
    public void deactivate() {
        // Stops and releases the client, then nulls the field so onResume, onPause and onDestroy
        // skip it.
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
        }
        mLocationClient = null;
    }

    @Override
    public void onTouch(MotionEvent motionEvent) {
        // Any touch stops later fixes from moving the camera and marks the coming camera stop as
        // user-driven, so nearby places reload.
        canMoveToMyLocation = false;
        locationChanged = true;
    }

    public void onScrollEnd() {
    }

    /**
     * Once the camera animation finishes or is cancelled, moves the marker to the target it was
     * given.
     */
    class MyCancelCallback implements AMap.CancelableCallback {
        LatLng targetLatlng;

        public void setTargetLatlng(LatLng latlng) {
            targetLatlng = latlng;
        }

        @Override
        public void onFinish() {
            if (locationMarker != null && targetLatlng != null) {
                locationMarker.setPosition(targetLatlng);
            }
        }

        @Override
        public void onCancel() {
            if (locationMarker != null && targetLatlng != null) {
                locationMarker.setPosition(targetLatlng);
            }
        }
    }

    /**
     * Pins the marker to its current screen pixel so it stays put while the camera pans for 1000
     * ms; myCancelCallback then sets its real position.
     */
    private void startMoveLocationAndMap(LatLng latLng) {
        // 移动地图
        if (projection == null) {
            projection = aMap.getProjection();
        }
        if (locationMarker != null) {
            if (projection != null) {
                LatLng markerCurrent = locationMarker.getPosition();
                Point markerPoint = aMap.getProjection().toScreenLocation(markerCurrent);
                locationMarker.setPositionByPixels(markerPoint.x, markerPoint.y);
            }
        }
        myCancelCallback.setTargetLatlng(latLng);
        aMap.animateCamera(CameraUpdateFactory.changeLatLng(latLng), 1000, myCancelCallback);
    }

    /**
     * Moves only the marker, and only when its position differs from the new fix.
     */
    private void startChangeLocation(LatLng latLng) {
        if (locationMarker != null) {
            LatLng location = locationMarker.getPosition();
            if (location == null || !location.equals(latLng)) {
                locationMarker.setPosition(latLng);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the relocate icon acts, and only when the camera target differs from the own fix;
        // it then returns to the own position.
        if (id != R.id.location_center_imageview && id == R.id.location_imageview) {
            if (nowLatLng != null && myPoiInfo.getLatLng() != null && !nowLatLng.equals(myPoiInfo.getLatLng())) {
                switchTo(-1);
            }
        }

    }
}

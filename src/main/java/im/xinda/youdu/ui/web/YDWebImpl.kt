/*
 * Bridges a web page in a Tencent X5 WebView to the native app. The page calls the
 * @JavascriptInterface methods, usually with JSON text that fastjson parses. Those calls are sent
 * to SDK models, to ActivityDispatcher screens or to the host through interactWebImplCall. Answers
 * go back through the on*Result style methods, which run a named page function with
 * webView.loadUrl("javascript:..."). The flags locationing and scaningQRCode stop repeat requests
 * until the matching result method clears them. svrType, opType and bucketId keep the values from
 * the last download or upload request.
 */
package im.xinda.youdu.ui.web

import android.content.Context
import android.net.wifi.WifiManager
import android.webkit.JavascriptInterface

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.tencent.smtt.sdk.WebView

import im.xinda.youdu.sdk.YouduSDK
import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.sdk.item.LocationInfo
import im.xinda.youdu.sdk.item.UIFileInfo
import im.xinda.youdu.sdk.lib.log.Logger
import im.xinda.youdu.sdk.lib.notification.NotificationCenter
import im.xinda.youdu.sdk.lib.task.Task
import im.xinda.youdu.sdk.lib.task.TaskManager
import im.xinda.youdu.sdk.lib.utils.StringUtils
import im.xinda.youdu.sdk.loader.AttachmentDownloader
import im.xinda.youdu.sdk.model.YDCipherHttp
import im.xinda.youdu.sdk.segment.MsgSegmentBase
import im.xinda.youdu.sdk.utils.LanguageUtil
import im.xinda.youdu.sdk.utils.OperationManager.OperationManager
import im.xinda.youdu.sdk.utils.getString
import im.xinda.youdu.sdk.utils.Utils
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.activities.BaseActivity
import im.xinda.youdu.ui.dialog.ListDialog
import im.xinda.youdu.ui.presenter.ActivityDispatcher
import im.xinda.youdu.ui.presenter.PermissionPresenter
import im.xinda.youdu.ui.service.NotificationService

/**
 * interactWebImplCall is the host screen, which supplies the context, the current web view and UI
 * actions such as the toolbar, menu, orientation and camera.
 */
class YDWebImpl(val interactWebImplCall: InteractWebImplCall) {

    /**
     * Set to true by either startLocation overload and cleared only in onLocationResult. While it
     * is true, further startLocation calls return at once.
     */
    private var locationing: Boolean = false
    /**
     * 1：会话空间，其他：网盘
     */
    var svrType: Int = 0
        /**
         * Only startDownloadFile and startUploadFile write this value, so readers see the value
         * from the most recent of those two calls.
         */
        private set

    /**
     * Read from the page's "optType" key in startDownloadFile. It gets 0 when the key is missing,
     * because getIntValue returns 0.
     */
    private var opType: Int = 0

    /**
     * Holds the names of page functions that the page has registered through onLoaded. Because
     * this is a set, registering the same name twice keeps one entry.
     */
    private val functions = HashSet<String>()
    /**
     * Set to true when a scan starts and cleared by onScanQRCodeResult, so a second scan request
     * during a running scan is ignored.
     */
    private var scaningQRCode: Boolean = false

    /**
     * Holds the "bucketId" from the last startUploadFile call, for the upload flow that runs after
     * the picker dialog.
     */
    var bucketId = ""
        private set

    /**
     * Lets the host check that the page has declared a function before it calls that function by
     * name.
     */
    fun isJSFunctionExists(methodName: String?): Boolean {
        return functions.contains(methodName)
    }

    /**
     * clearFunctions and isFunctionsClean let the host reset and check the registry, for example
     * between page loads.
     */
    fun clearFunctions() {
        functions.clear()
    }

    fun isFunctionsClean(): Boolean {
        return functions.isEmpty()
    }

    /**
     * Only entries whose type is exactly "function" are recorded. Any other type is ignored.
     */
    @JavascriptInterface
    fun onLoaded(type: String, methodName: String) {
        if ("function" == type) functions.add(methodName)
    }

    /**
     * This method and webViewWillDisapear send lifecycle events to page functions with fixed
     * names. The page must define those functions to receive them.
     */
    fun onWebViewAppear(webView: WebView) {
        webView.loadUrl("javaScript:onWebViewAppeared()")
    }

    fun webViewWillDisapear(webView: WebView) {
        webView.loadUrl("javaScript:webViewWillDisappear()")
    }

    /**
     * This overload passes "[]" as the preselected list, so the gids argument becomes the fixed
     * member list in the three-argument overload.
     */
    @JavascriptInterface
    fun openUserChooser(maxSize: Int, gids: String?) {
        openUserChooser(maxSize, "[]", gids)
    }

    fun onUserChooserResult(webView: WebView,
                            list: List<Pair<Long, List<Pair<String, String>>>>) {
        // userDataToString gives a JSON array, so the page function receives an array literal
        // rather than a string.
        webView.loadUrl("javascript:onUserChooserResult(" + userDataToString(list) + ")")
    }

    fun onGetFileStateResult(webView: WebView, fileState: String?) {
        // Encoding the text again with toJSONString turns it into a quoted JS string literal, so
        // the page gets a string that holds JSON. A null value arrives as the text "null" because
        // of toString().
        webView.loadUrl("javascript:onGetFileStateResult(" + JSON.toJSONString(fileState.toString()) + ")")
    }

    fun onDownloadFileResult(webView: WebView, fileResult: String?) {
        // The value is put inside single quotes without escaping, so the page receives it as a raw
        // string.
        webView.loadUrl("javascript:onDownloadFileResult('" + fileResult + "')")
    }

    fun onOpenFileResult(webView: WebView, fileId: String?, fileName: String?) {
        val json = JSONObject()
        json["fileId"] = fileId
        json["fileName"] = fileName

        // The object is serialized twice, so the callback argument is a JSON text string, such as
        // "{\"fileId\":\"a\",\"fileName\":\"b\"}".
        webView.loadUrl("javascript:onOpenFileResult(" + JSON.toJSONString(json.toJSONString()) + ")")
    }

    /**
     * Expects input like {"fileId":[{"FileId":"a","Name":"x"}]} and returns early when the text
     * parses to null. The answer comes later, through the attachment model's callback.
     */
    @JavascriptInterface
    fun getFileState(fileIdJson: String?) {
        val jsonObject = JSON.parseObject(fileIdJson) ?: return
        val jsonArray = jsonObject.getJSONArray("fileId")
        val list = ArrayList<android.util.Pair<String, String>>()//格式[<id,name>,<id,name>...]
        val length = jsonArray.size
        for (i in 0 until length) {
            val obj = jsonArray.getJSONObject(i)
            val tmp = obj.getString("FileId")
            val tmpName = obj.getString("Name")
            list.add(android.util.Pair(tmp, tmpName))
        }
        // Inside the callback, the target web view is looked up again from the host instead of
        // being captured at call time. An answer might look like
        // {"fileState":[{"fileId":"a","state":1,"fileName":"x"}]}, where state is 1 if the file
        // exists and 0 if not.
        YDApiClient.getModelManager().attachmentModel.requestFilesWithName(list) {
            val result = JSONObject()
            val jsonArry = JSONArray()
            val length = it.size
            (0 until length).forEach {index ->
                val json = JSONObject()
                json["fileId"] = it[index].fileId
                json["state"] = if (it[index].isExist) 1 else 0
                json["fileName"] = it[index].name
                jsonArry.add(json)
            }
            result["fileState"] = jsonArry
            onGetFileStateResult(interactWebImplCall.getActivityCurrentWebView(), result.toJSONString())
        }
    }

    /**
     * Example input: {"svrType":1,"fileInfoList":[{"fileGuid":"g","fileName":"n"}]}. Each entry is
     * downloaded as SESSION_SPACE_FILE. Any svrType other than 1 uses NET_DISK_FILE. This method
     * reports nothing back to the page.
     */
    @JavascriptInterface
    fun startDownloadFile(fileInfo: String?) {
        val obj = JSON.parseObject(fileInfo) ?: return
        svrType = obj.getIntValue("svrType")

        opType = obj.getIntValue("optType")
        val jsonArray = obj.getJSONArray("fileInfoList")
        val length = jsonArray.size
        for (i in 0 until length) {
            val item = jsonArray.getJSONObject(i)
            val fileGuid = item.getString("fileGuid")
            val fileName = item.getString("fileName")
            AttachmentDownloader.downloadFile(fileGuid, fileName, false, if (svrType == 1) MsgSegmentBase.ContentType.SESSION_SPACE_FILE else MsgSegmentBase.ContentType.NET_DISK_FILE, null, 0)
        }
    }

    /**
     * Stores svrType and bucketId for the later upload, then shows a dialog that cannot be
     * dismissed, with four sources: take picture, video, picture and file.
     */
    @JavascriptInterface
    fun startUploadFile(svrTypeInfo: String?) {
        val jsonObject = JSON.parseObject(svrTypeInfo) ?: return
        this.svrType = jsonObject.getIntValue("svrType")
        this.bucketId = jsonObject.getString("bucketId")

        val list = ArrayList<String>()
        list.add(getString(R.string.take_pic))
        list.add(getString(R.string.video))
        list.add(getString(R.string.picture))
        list.add(getString(R.string.file))
        val listDialog = ListDialog(interactWebImplCall.getContext(), list)
        listDialog.setTitle(getString(R.string.open_with)).setFirstButton(getString(R.string.cancel)).setCancelable(false)
        listDialog.setOnItemClickListener(object : ListDialog.OnItemClickListener {
            override fun onItemClick(item: String) {
                // The cancel label and the "/out_side" item return without calling dismiss here,
                // so only the real choices reach the dispatch below.
                if (item == getString(R.string.cancel)) {
                    return
                } else if (item == "/out_side") {
                    return
                }
                listDialog.dismiss()
                // Picture opens the album with request code 17. File opens the SD card browser
                // with codes 9 and 16. Camera and video first ask for permissions, with request
                // codes 3 and 7, through UploadPermissionListener.
                if (getString(R.string.picture) == item)
                    ActivityDispatcher.selectPhotoFromAlbum(YouduSDK.currentActivity(), 17)
                else if (getString(R.string.file) == item)
                    ActivityDispatcher.gotoSDCard(interactWebImplCall.getContext(), 9, 16)
                else if (getString(R.string.take_pic) == item || getString(R.string.video) == item) {
                    //相机视频录制有权限需要提前请求
                    val permissionListener = UploadPermissionListener(this@YDWebImpl)
                    if (getString(R.string.take_pic) == item)
                        PermissionPresenter.checkPermission(permissionListener, PermissionPresenter.permissionsCamera, 3)
                    else if (getString(R.string.video) == item)
                        PermissionPresenter.checkPermission(permissionListener, PermissionPresenter.permissionsVideo, 7)
                }

            }
        })
        listDialog.show()
    }

    @JavascriptInterface
    fun cancelUploadFile(clientGuidInfo: String?) {
        // Expects {"clientGuid":...} and hands that id to OperationManager.retrieve.
        val jsonObject = JSON.parseObject(clientGuidInfo)?: return
        OperationManager.retrieve(jsonObject.getString("clientGuid"))}

    @JavascriptInterface
    fun openFile(fileInfo: String?) {
        // Returns early when the text parses to null. A missing fileName becomes "" and a missing
        // fileSize becomes 0. svrType is set only when a "type" key is present, otherwise
        // UIFileInfo keeps its own value.
        val obj = JSON.parseObject(fileInfo) ?: return
        val info = UIFileInfo()
        info.id = obj.getString("fileId")
        info.isQiniuFile = false
        info.name = obj.getString("fileName")?:""
        info.size = obj.getIntValue("fileSize")
        if(obj.containsKey("type")) info.svrType = obj.getIntValue("type")
        ActivityDispatcher.gotoChatFile(interactWebImplCall.getContext(), info, null, 0, 9)
    }

    @JavascriptInterface
    fun cancelDownloadFile(fileInfo: String?) {
        // Expects {"fileId":...} and passes the id to YDCipherHttp.cancelDownload.
        val jsonObject = JSON.parseObject(fileInfo)?: return
        YDCipherHttp.cancelDownload(jsonObject.getString("fileId"))
    }


    @JavascriptInterface
    fun pauseRingAndVibrate() {
        // Logs at error level so the page's request shows up in the logs, then stops the
        // conference ring and vibration.
        Logger.error("stopRingAndVibrateForConference网页调用")
        NotificationService.getInstance().stopRingAndVibrateForConference()
    }

    @JavascriptInterface
    fun openUserChooser(maxSize: Int, selectedGids: String?, fixGids: String?) {
        // A maxSize of zero or less is ignored. For both lists, null, empty or "undefined" (in any
        // case) is treated as "[]".
        if (maxSize <= 0) return
        var json = if (StringUtils.isEmptyOrNull(fixGids)||"undefined".equals(fixGids,true))
            "[]"
        else
            fixGids

        // Example: selectedGids "[1,2]" with fixGids "undefined" gives selected members [1,2] and
        // fixed members []. A parse result of null falls back to an empty list.
        val fixMembers = JSON.parseArray(json, Long::class.java)
                ?: ArrayList<Long>()

        json = if (StringUtils.isEmptyOrNull(selectedGids)||"undefined".equals(selectedGids,true))
            "[]"
        else
            selectedGids

        val selectedMembers = JSON.parseArray(json, Long::class.java)
                ?: ArrayList<Long>()

        // Opens the org selector with request code 100. The selection comes back later through
        // onUserChooserResult.
        ActivityDispatcher.gotoOrgSelector(interactWebImplCall.getContext(),
                ArrayList(selectedMembers),
                ArrayList(fixMembers),
                getString(R.string.select),
                maxSize,
                true,
                100,
                false, ArrayList<Long>())
    }

    @JavascriptInterface
    fun openDeptChooser(maxSize: Int, selectedDeptIds: String?) {
        // Follows the same rules as openUserChooser: a maxSize of zero or less is ignored, and
        // missing or "undefined" ids mean an empty preselection.
        if (maxSize <= 0) return

        val json = if (StringUtils.isEmptyOrNull(selectedDeptIds)||"undefined".equals(selectedDeptIds,true))
            "[]"
        else
            selectedDeptIds

        val selectedDepts = JSON.parseArray(json, Long::class.java)
                ?: ArrayList<Long>()
        // Request code 102. The result comes back through onDeptChooserResult.
        ActivityDispatcher.gotoOrgSelectorForDept(interactWebImplCall.getContext(),
                maxSize, ArrayList(selectedDepts), getString(R.string.select),
                102)
    }

    fun onDeptChooserResult(webView: YDWebView, list: List<Pair<Long, String>>) {
        // deptDataToString makes one object per department, so the page receives an array literal.
        webView.loadUrl("javascript:onDeptChooserResult(" + deptDataToString(list) + ")")
    }

    @JavascriptInterface
    fun setStatusBarColor(color: String, statusTextIsWhite: Boolean) {
        interactWebImplCall.setStatusBarColor(color, statusTextIsWhite)
    }

    fun webViewWillGoBack(webView: YDWebView) {
        webView.loadUrl("javaScript:webViewWillGoBack()")
    }

    @JavascriptInterface
    fun newWindowPage(url: String) {
        // Opens a new web screen with the application context from YDApiClient, not the host
        // context.
        ActivityDispatcher.gotoYouduWeb(YDApiClient.getContext(), url)
    }

    @JavascriptInterface
    fun retryToMenuUrl(info: String) {
        // The info argument is not used. Only the retry notification is posted.
        NotificationCenter.post("kNotificationRetryUpload")
    }

    @JavascriptInterface
    fun share(url: String) {
        interactWebImplCall.share(url)
    }

    @JavascriptInterface
    fun goBackToLoginTab() {
        interactWebImplCall.goBackToLoginTab()
    }

    @JavascriptInterface
    fun openSession(sessionIdInfo: String) {
        // Expects {"sessionId":...} and opens that chat session.
        val jsonObj = JSON.parseObject(sessionIdInfo)
        val sessionId = jsonObj.getString("sessionId")
        ActivityDispatcher.gotoSession(interactWebImplCall.getContext(), sessionId)
    }

    @JavascriptInterface
    fun startCamera() {
        interactWebImplCall.startCamera()
    }

    @JavascriptInterface
    fun getLanguage() {
        // Runs on the main executor so that the web view lookup and loadUrl happen there. The
        // answer goes to onGetLanguage.
        TaskManager.getMainExecutor().post(object : Task() {
            override fun run() {
                onGetLanguage(interactWebImplCall.getActivityCurrentWebView(), LanguageUtil.getLanguageKey())
            }
        })
    }

    @JavascriptInterface
    fun setMenuName(menuName: String) {
        // This method and the enable*ByYD methods below pass host UI changes through the main
        // executor instead of running them on the bridge's calling thread.
        TaskManager.getMainExecutor().post(object : Task() {
            override fun run() {
                interactWebImplCall.setMenuName(menuName)
            }
        })
    }

    fun onMenuClick(webView: WebView, menuName: String) {
        // The menu name is placed inside single quotes as a JS string literal.
        webView.loadUrl("javascript:onMenuClick('$menuName')")
    }

    @JavascriptInterface
    fun enableMenuByYD(enable: Boolean) {
        TaskManager.getMainExecutor().post(object : Task() {
            override fun run() {
                interactWebImplCall.enableMenu(enable)
            }
        })
    }

    @JavascriptInterface
    fun enableGoBackByYD(enable: Boolean) {
        TaskManager.getMainExecutor().post(object : Task() {
            override fun run() {
                interactWebImplCall.enableGoBack(enable)
            }
        })
    }

    @JavascriptInterface
    fun enableHomeByYD(enable: Boolean) {
        TaskManager.getMainExecutor().post(object : Task() {
            override fun run() {
                interactWebImplCall.enableHome(enable)
            }
        })
    }

    @JavascriptInterface
    fun enableToolbarByYD(enable: Boolean) {
        TaskManager.getMainExecutor().post(object : Task() {
            override fun run() {
                interactWebImplCall.enableToolbar(enable)
            }
        })
    }

    @JavascriptInterface
    fun setNewSmsObserver() {
        TaskManager.getMainExecutor().post(object : Task() {
            override fun run() {
                interactWebImplCall.onSmsContentObserver()
            }
        })
    }

    @JavascriptInterface
    fun fetchSmsBy(requestId: Int, index: Int, count: Int, lowerTime: Long, key: String?) {
        Logger.info("fetchSmsBy:$requestId,$index,$count")
        // Calls with a negative requestId or index, or with a count of zero or less, are dropped.
        // A null key is passed on as "".
        if (index < 0 || count <= 0 || requestId < 0) return
        TaskManager.getMainExecutor().post(object : Task() {
            override fun run() {
                interactWebImplCall.fetchSmsBy(requestId, index, count, lowerTime, key ?: "")
            }
        })
    }

    @JavascriptInterface
    fun showAlbumByYD() {
        // Does nothing when there is no current activity. Otherwise it opens the album for one
        // selection with request code 7.
        val activity = YouduSDK.currentActivity() ?: return
        ActivityDispatcher.gotoAlbum(activity, true, 1, false,
            getString(R.string.determine),
            7)
    }

    fun onAlbumSelected(webView: WebView, path: String?) {
        // The path is encoded as a quoted string literal. A null path arrives as "null".
        webView.loadUrl("javascript:onYDAlbumSelected(" + JSON.toJSONString(path.toString()) + ")")
        Logger.info("onAlbumSelected:" + path?.length)
    }

    @JavascriptInterface
    fun uploadImageByYD(imagePath: String?, reduceQuality: Boolean) {
        Logger.info("uploadImageByYD:$reduceQuality")
        // A null or empty path returns here, so the non-null assertion in the task below always
        // holds.
        if (StringUtils.isEmptyOrNull(imagePath)) return
        TaskManager.getMainExecutor().post(object : Task() {
            override fun run() {
                interactWebImplCall.onUploadImage(imagePath!!, reduceQuality)
            }
        })
    }

    fun onUploadResult(webView: WebView, path: String, pair: Pair<String, Int>) {
        // Sends the path as a quoted literal, pair.second as a bare number and pair.first inside
        // single quotes.
        webView.loadUrl("javascript:onYDUploadResult(" + JSON.toJSONString(path) + ", " + pair.second + ", '" + pair.first + "')")
        Logger.info("onUploadResult:" + pair.second)
    }

    @JavascriptInterface
    fun startLocation() {
        Logger.info("startLocation:$locationing")
        // The guard is set before the post, so a second call made before the result arrives is
        // dropped.
        if (locationing) return
        locationing = true
        TaskManager.getMainExecutor().post(object : Task() {
            override fun run() {
                interactWebImplCall.observerLocation(false)
            }
        })
    }

    @JavascriptInterface
    fun startLocation(mode: String) {
        Logger.info("startLocation:$locationing")
        if (locationing) return
        locationing = true
        // The mode text is parsed here and handed to StartLocationTask, which runs on the main
        // executor.
        val json = JSON.parseObject(mode)
        TaskManager.getMainExecutor().post(StartLocationTask(json, this))
    }

    fun onLocationResult(webView: WebView?, locationInfo: LocationInfo?) {
        Logger.info("location:end")
        // If a location request was active, CloseLocationTask is scheduled after 10 * 1000 ms (10
        // seconds). The flag is cleared even when webView is null.
        if (locationing) TaskManager.getMainExecutor().postDelayed(CloseLocationTask(), 10 * 1000)
        locationing = false
        if (webView == null) return
        var json: JSONObject? = null
        locationInfo?.let { json = locationInfo.toJsonObject() }
        if (json == null) {
            json = JSONObject()
        }
        // With no location, the page gets {"type":<Fail value>,"typeName":"定位失败"}. Otherwise it
        // gets the fields from toJsonObject.
        if (locationInfo == null) {
            json!!["type"] = LocationInfo.Type.Fail.value
            json!!["typeName"] = "定位失败"
        }
        webView.loadUrl("javascript:onLocationChanged(" + json!!.toJSONString() + ")")
        Logger.info("onLocationResult:" + json!!["typeName"])
        Logger.info("longitude is " + locationInfo?.longitude + " ,latitude is " + locationInfo?.latitude )
    }

    @JavascriptInterface
    fun scanQRCodeByYD(needResult: Boolean) {
        Logger.info("scanQRCode:" + needResult + "," + scaningQRCode)
        // Returns while a scan is running. onScanQRCodeResult resets the flag.
        if (scaningQRCode) return
        scaningQRCode = true
        TaskManager.getMainExecutor().post(object : Task() {
            override fun run() {
                interactWebImplCall.scanQRCode(needResult)
            }
        })
    }

    fun onScanQRCodeResult(webView: WebView?, result: String?) {
        scaningQRCode = false
        if (webView == null) return
        // The first argument says whether a result exists. A null result makes the call (false,
        // "null").
        webView.loadUrl("javascript:onScanQRCodeResult(" + (result != null) + ", " + JSON.toJSONString(result.toString()) + ")")
        Logger.info("onScanQRCodeResult:" + (result != null))
    }


    @JavascriptInterface
    fun getUserAvatar(gIdJson: String?) {
        // Runs on the global executor rather than the main one. GetUserAvatarTask receives this
        // instance to deliver its result.
        TaskManager.getGlobalExecutor().post(GetUserAvatarTask(gIdJson, this))
    }


    fun onGetUserAvatarResult(webView: WebView, list: List<Pair<String, String>>) {
        Logger.debug("onGetUserAvatarResult")
        // The avatar JSON is placed inside single quotes without escaping.
        webView.loadUrl("javascript:onGetUserAvatarResult('" + userAvatarToString(list) + "')")
    }


    /**
     * Example: [("1","a.png")] becomes {"avatars":{"1":"a.png"}}. If a key appears twice, the
     * later value replaces the earlier one.
     */
    private fun userAvatarToString(list: List<Pair<String, String>>): String {
        val json = JSONObject()
        val jsonAvatars = JSONObject()
        for (item in list) {
            jsonAvatars[item.first] = item.second
        }
        json["avatars"] = jsonAvatars
        return json.toJSONString()
    }

    @JavascriptInterface
    fun getWiFiBSSID() {
        // Gets the WifiManager from the application context, and GetWifiBssidTask reads it on the
        // main executor.
        val wifiMgr = (interactWebImplCall.getContext().applicationContext.getSystemService(Context.WIFI_SERVICE)) as WifiManager
        TaskManager.getMainExecutor().post(GetWifiBssidTask(wifiMgr, this))
    }

    @JavascriptInterface
    fun getWiFiBSSID(model: String) {
        // The model argument is ignored, and this call behaves exactly like the overload with no
        // arguments.
        getWiFiBSSID()
    }

    @JavascriptInterface
    fun closeWindow() {
        (interactWebImplCall.getContext() as BaseActivity).finish()
    }

    @JavascriptInterface
    fun getDevId() {
        interactWebImplCall.getDevId()
    }

    fun onGetWiFiBSSID(webView: WebView, bssid: String, ssid: String) {
        Logger.debug("onGetWiFiBSSID,bssid: $bssid, ssid: $ssid")
        val json = JSONObject()
        val jsonWiFiInfo = JSONObject()
        jsonWiFiInfo.put("bssid", bssid)
        jsonWiFiInfo.put("ssid", ssid)
        json["wifiInfo"] = jsonWiFiInfo
        // Sends {"wifiInfo":{"bssid":..,"ssid":..}} as a JSON text string.
        webView.loadUrl("javascript:onGetWiFiBSSID(" + JSON.toJSONString(json.toJSONString()) + ")")
    }

    @JavascriptInterface
    fun getIdentifyToken() {
        // The token is read on the calling thread, and a null token becomes "". Only the web view
        // call is moved to the main executor.
        val token = YDApiClient.getModelManager().otherModel.getIdentifyToken()?:""
        TaskManager.getMainExecutor().post(object : Task() {
            override fun run() {
                onGetIdentifyToken(interactWebImplCall.getActivityCurrentWebView(), token)
            }
        })
    }

    fun onGetIdentifyToken(webView: WebView, token: String) {
        Logger.debug("onGetIdentifyToken")
        val json = JSONObject()
        json.put("token", token)
        // The JSON text is inserted inside single quotes, so the page gets a string, not an
        // object.
        webView.loadUrl("javascript:onGetIdentifyToken('" + json.toJSONString() + "')")
    }

    fun onGetLanguage(webView: WebView, language: String) {
        Logger.debug("onGetLanguage,language:$language")
        val json = JSONObject()
        json.put("lang", language)
        webView.loadUrl("javascript:onGetLanguage('" + json.toJSONString() + "')")
    }

    @JavascriptInterface
    fun sendMobileBindState(state: String) {
        val result = JSON.parseObject(state)
        val stateInt = result.getInteger("state")
        Logger.info("binding mobile state is $state")
        // Only a "state" of 0 marks the mobile as bound, by passing 1 to onMobileStateChange, and
        // posts kWebImpNotification with 0. Any other value, or a missing one, is only logged.
        if (stateInt != null && stateInt == 0) {
            YDApiClient.getModelManager().settingModel.onMobileStateChange(1)

            Logger.info("bind mobile state is  " + state)
            NotificationCenter.post("kWebImpNotification", stateInt)
        }
    }

    @JavascriptInterface
    fun showConfirmDialog(content: String) {
        (interactWebImplCall.getContext() as BaseActivity).showConfirmDialog(content, null)
    }

    @JavascriptInterface
    fun showAlertDialog(content: String) {
        (interactWebImplCall.getContext() as BaseActivity).showAlterDialog(content)
    }

    @JavascriptInterface
    fun prompt(message: String) {
        (interactWebImplCall.getContext() as BaseActivity).showHintConfirmDialog(message, null)
    }

    @JavascriptInterface
    fun vibrate(time: Long) {
        // The time value is passed unchanged to Utils.vibrator.
        Utils.vibrator(time)
    }

    @JavascriptInterface
    fun orientationLandscape() {
        interactWebImplCall.orientationLandscape()
    }

    @JavascriptInterface
    fun orientationPortrait() {
        interactWebImplCall.orientationPortrait()
    }

    @JavascriptInterface
    fun orientationUnspecified() {
        interactWebImplCall.orientationUnspecified()
    }

    @JavascriptInterface
    fun requestMediaPermission() {
        interactWebImplCall.requestMediaPermission()
    }

    @JavascriptInterface
    fun forbidMenu(enable: Boolean) {
        // The enable flag is passed unchanged to disableLongClick.
        interactWebImplCall.disableLongClick(enable)
    }

    /**
     * Example: (5, [("name","A"),("gender","1")]) becomes [{"gid":5,"name":"A","gender":1}].
     * Gender is turned into a number with Integer.valueOf, which throws NumberFormatException if
     * the text is not numeric.
     */
    private fun userDataToString(list: List<Pair<Long, List<Pair<String, String>>>>): String {
        val result = JSONArray()

        for (item in list) {
            val json = JSONObject()

            json["gid"] = item.first

            for (sub in item.second) {
                if (sub.first == "gender")
                    json[sub.first] = Integer.valueOf(sub.second)
                else
                    json[sub.first] = sub.second
            }

            result.add(json)
        }

        return result.toJSONString()
    }

    /**
     * Each pair becomes an object with a single key, the id as a string. For example, (3,"Sales")
     * becomes [{"3":"Sales"}].
     */
    private fun deptDataToString(list: List<Pair<Long, String>>): String {
        val result = JSONArray()

        for (item in list) {
            val json = JSONObject()

            json[item.first.toString()] = item.second

            result.add(json)
        }

        return result.toJSONString()
    }

    companion object

}

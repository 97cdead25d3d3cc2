/*
 * Implements the app's assorted model operations on top of a shared ModelManager. These cover QR
 * code rendering and saving, QR login scanning and confirmation, server settings read from scanned
 * codes, login-device and wipe lists, device kick-out, invitations, and several cached access
 * tokens. Most public methods post work to the global executor and call the data managers or HTTP
 * helpers there. They hand results back through a TaskCallback, often re-posted to the main
 * executor, or through NotificationCenter names. Mutable fields cache fetched lists and tokens
 * together with the time they were obtained, and are read and written both from callers and from
 * background tasks.
 */
package im.xinda.youdu.sdk.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import im.xinda.youdu.jgapi.ApiClient;
import im.xinda.youdu.sdk.impl.ConfigHelper;
import im.xinda.youdu.sdk.impl.EventImpl;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.ClientItem;
import im.xinda.youdu.sdk.item.DeviceInfo;
import im.xinda.youdu.sdk.item.InvitationInfo;
import im.xinda.youdu.sdk.item.ServerInfo;
import im.xinda.youdu.sdk.item.WipeInfo;
import im.xinda.youdu.sdk.jgapi_impl.PlatformApiImpl;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.presenter.ImagePresenter;
import im.xinda.youdu.sdk.storage.YDOkHttp;
import im.xinda.youdu.sdk.utils.FeloHttpUtil;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.MeetingHttpUtil;
import im.xinda.youdu.sdk.utils.OperationManager.OperationManager;
import im.xinda.youdu.sdk.utils.OperationManager.OperationTask;
import im.xinda.youdu.sdk.utils.OperationManager.YDCallable;
import im.xinda.youdu.sdk.utils.TaskCallback;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import okhttp3.Response;

/**
 * Every network and storage operation goes through the data managers and session model reached
 * from the ModelManager passed to the constructor.
 */
public class OtherModel extends YDOtherModel {

    private final ModelManager modelMgr;

    /**
     * Becomes true after the first successful parse of the login-device list; until then
     * fetchActiveClients gives no immediate cached reply.
     */
    private boolean isFetchClientItems;

    /**
     * Last filtered list of other login devices; null before any fetch or when the server reports
     * no devices, and kickOutDevice removes entries from it on success.
     */
    private List<ClientItem> clientItems;

    /**
     * JWT token and the time it was fetched; getJWTToken reuses it for one hour (3600000 ms).
     */
    private String jwtToken;
    private long lastGetJWTTokenTime = 0L;

    /**
     * Minutes token and its fetch time; getMinutesToken reuses it for two hours (7200000 ms).
     */
    private String minutesToken;
    private long lastGetMinutesTokenTime = 0L;

    /**
     * Recognition SDK token and its fetch time; getRecognitionSDKToken reuses it for one hour.
     */
    private String recognitionSDKToken;
    private long lastGetRecognizeSDKTokenTime = 0L;

    /**
     * Meeting app id, kept for the object's lifetime once a non-empty value has been fetched.
     */
    private String meetingAppId;

    /**
     * Login type and time of the last successful QR login confirmation; the type stays -1 until
     * confirmQrcode succeeds.
     */
    private int lastScanCodeLoginType;
    private long lastScanCodeLoginTime;

    /**
     * Sorted login-device list last fetched by fetchDevices; showDeviceUnread also reads it.
     */
    private List<DeviceInfo> mDeviceInfos;
    /**
     * Set by fetchChatExt on success and cleared on failure; fetchVoteEntrance uses it to decide
     * whether a fetch is needed first.
     */
    private boolean hasFetchChatExt;

    /**
     * Only the scan-login type and chat-ext flag get explicit starting values; the token times
     * start at zero, so the first getter call always fetches.
     */
    protected OtherModel(ModelManager modelManager) {
        this.lastScanCodeLoginType = -1;
        this.hasFetchChatExt = false;
        this.modelMgr = modelManager;
    }

    /**
     * Uses the configured logo when a ConfigHelper exists; with no helper the logo is null and a
     * plain QR code is saved.
     */
    public static boolean saveToQrcodeWithLogo(String content) {
        ConfigHelper configHelper = YDApiClient.INSTANCE.getConfigHelper();
        final Bitmap logo = configHelper != null ? configHelper.getLogo() : null;
        return saveToQrcode(content, logo);
    }

    /**
     * Renders at 300 by 300, passing the two constants as the dark and light module colors.
     */
    public static boolean saveToQrcode(String content, Bitmap logo) {
        return saveToQrcode(content, 300, 300, -16777216, -1, logo);
    }

    /**
     * Returns false only when rendering or saving throws; if rendering yields null, nothing is
     * written and the method still returns true.
     */
    private static boolean saveToQrcode(String content, int width, int height, int color_black, int color_withe, Bitmap logo) {
        try {
            Bitmap bitmap = getQrcodeWithlogo(content, width, height, color_black, color_withe, logo);
            if (bitmap != null) {
                // Saved under the fixed name "Qrcode.jpg" in the internal file path, so each call
                // targets the same file.
                ImagePresenter.saveImage(bitmap, FileUtils.INTERNAL_FILE_PATH, "Qrcode.jpg");
            }
        } catch (Exception e) {
            Logger.error(e);
            return false;
        }
        return true;
    }

    /**
     * Encodes the content, crops the matrix to the dark modules plus a margin, paints the pixels
     * in the given colors and overlays the logo. WriterException from the encoder propagates to
     * the caller.
     */
    public static Bitmap getQrcodeWithlogo(String content, int width, int height, int color_black, int color_withe, Bitmap logo) throws WriterException {
        int left = -1;
        int right = -1;
        int top = -1;
        int bottom = -1;
        Hashtable localHashtable = new Hashtable();
        localHashtable.put(EncodeHintType.CHARACTER_SET, "utf-8");
        // Level H is the highest QR error-correction level, which lets the code remain readable
        // with a logo drawn over its center.
        localHashtable.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        BitMatrix localBitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, localHashtable);
        // Finds the bounding box of all dark modules; each edge stays -1 until the first dark
        // module is seen, then is widened by min or max.
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                if (localBitMatrix.get(j, i)) {
                    if (left == -1) {
                        left = j;
                    } else {
                        left = Math.min(left, j);
                    }
                    if (right == -1) {
                        right = j;
                    } else {
                        right = Math.max(right, j);
                    }
                    if (top == -1) {
                        top = i;
                    } else {
                        top = Math.min(top, i);
                    }
                    if (bottom == -1) {
                        bottom = i;
                    } else {
                        bottom = Math.max(bottom, i);
                    }
                }
            }
        }
        // The margin is half the left blank border and is applied on all four sides. Example: with
        // left=20, right=279, top=20, bottom=279 in a 300-wide matrix, margin=10, the crop runs
        // from 10 to 289, and both spans are 280.
        int margin = left / 2;
        // Clamping keeps the crop inside the encoded matrix, so no read goes past 0 or width-1 and
        // height-1.
        int fixedLeft = Math.max(0, left - margin);
        int fixedRight = Math.min(width - 1, right + margin);
        int fixedTop = Math.max(0, top - margin);
        int fixedBottom = Math.min(height - 1, bottom + margin);
        // fixedWidth is the span of rows and fixedHeight the span of columns; the row stride and
        // the bitmap size below use them in that order.
        int fixedWidth = fixedBottom - fixedTop + 1;
        int fixedHeight = fixedRight - fixedLeft + 1;
        int[] arrayOfInt = new int[fixedWidth * fixedHeight];
        for (int i = fixedTop; i <= fixedBottom; i++) {
            for (int j = fixedLeft; j <= fixedRight; j++) {
                if (localBitMatrix.get(j, i)) {
                    // Each pixel's index is its crop-relative row times fixedWidth plus its
                    // crop-relative column.
                    arrayOfInt[(i - fixedTop) * fixedWidth + j - fixedLeft] = color_black;
                } else {
                    arrayOfInt[(i - fixedTop) * fixedWidth + j - fixedLeft] = color_withe;
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(fixedWidth, fixedHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(arrayOfInt, 0, fixedWidth, 0, 0, fixedWidth, fixedHeight);
        // The cropped bitmap goes through addLogo, which returns it unchanged when no logo is
        // given.
        return bitmap == null ? bitmap : addLogo(bitmap, logo);
    }

    /**
     * Returns null for a null or zero-sized base bitmap, the base bitmap itself when the logo is
     * null or zero-sized, and otherwise a new bitmap with the logo centered.
     */
    private static Bitmap addLogo(Bitmap bitmap, Bitmap logo) {
        if (bitmap == null) {
            return null;
        }
        if (logo == null) {
            return bitmap;
        }
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        int logoWidth = logo.getWidth();
        int logoHeight = logo.getHeight();
        if (bitmapWidth == 0 || bitmapHeight == 0) {
            return null;
        }
        if (logoWidth == 0 || logoHeight == 0) {
            return bitmap;
        }
        // Makes the drawn logo one quarter of the QR width. Example: a 280-wide QR and a 140-wide
        // logo give 280/4/140 = 0.5, so the logo is drawn 70 pixels wide; height uses the same
        // factor, keeping the logo's aspect ratio.
        float scaleFactor = bitmapWidth * 1F / 4 / logoWidth;
        Bitmap newBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(newBitmap);
            canvas.drawBitmap(bitmap, 0, 0, null);
            // The scale is taken around the bitmap center, so the logo drawn centered in unscaled
            // coordinates stays centered after shrinking.
            canvas.scale(scaleFactor, scaleFactor, bitmapWidth / 2, bitmapHeight / 2);
            canvas.drawBitmap(logo, (bitmapWidth - logoWidth) / 2, (bitmapHeight - logoHeight) / 2, null);
            canvas.save();
            canvas.restore();
        } catch (Exception e) {
            e.getStackTrace();
            newBitmap = null;
        }
        return newBitmap;
    }

    /**
     * Parses the login UUID and login type from scanned text and reports the server's answer by
     * notification.
     */
    @Override
    public void scanQrcode(final String content) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                boolean result = false;
                String uuid = StringUtils.getUUID(content);
                int loginType = StringUtils.getLoginType(content);
                // The server is only asked when both a UUID and a login type were found; otherwise
                // the result stays false.
                if (!StringUtils.isEmptyOrNull(uuid) && loginType != -1) {
                    result = modelMgr.getDataManager().getOtherDataManager().scanQrcode(uuid);
                }
                // Posted on every scan, including failed parses, with the result, login type and
                // UUID, so listeners can tell the cases apart.
                NotificationCenter.post("kNotificationScanCode", (Object) result, loginType, uuid);
            }
        });
    }

    /**
     * Sends the user's confirm action for a QR login and posts the outcome with all inputs echoed.
     */
    @Override
    public void confirmQrcode(final int ctype, final String uuid, final int action) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                boolean confirmResult = modelMgr.getDataManager().getOtherDataManager().confirmQRCode(ctype, uuid, action);
                NotificationCenter.post("kNotificationConfirmQrCode", (Object) confirmResult, ctype, uuid, action);
                // The type and time are recorded only after a successful confirmation, and after
                // the notification has already been posted.
                if (confirmResult) {
                    lastScanCodeLoginType = ctype;
                    lastScanCodeLoginTime = System.currentTimeMillis();
                }
            }
        });
    }

    /**
     * Returns 1 with null when the text has no server scheme, an empty or unparsable payload, and
     * 1 with the parsed info when it is not an enterprise setting. It returns 2 when all five
     * fields equal the stored setting and 0 when they differ.
     */
    @Override
    public Pair<Integer, ServerInfo> checkServerInfo(String content, boolean base64) {
        boolean hasServer = content.contains("youdu_server://");
        if (!hasServer) return new Pair<>(1, null);

        String serverInfoStr = content.substring(15);

        if (StringUtils.isEmptyOrNull(serverInfoStr)) {
            return new Pair<>(1, null);
        }
        if (base64) {
            // Base64 payloads are decoded as UTF-8 before JSON parsing; a bad Base64 string throws
            // here, outside the try below.
            serverInfoStr = new String(Base64.decode(serverInfoStr, Base64.NO_WRAP), StandardCharsets.UTF_8);
        }
        try {
            JSONObject jsonObject = JSONObject.parseObject(serverInfoStr);

            // Missing numeric fields read as 0 through getIntValue, so they become "0" in the
            // ServerInfo.
            int buin = jsonObject.getIntValue("buin");
            String host = jsonObject.getString("host");
            int port = jsonObject.getIntValue("port");
            String cooName = jsonObject.getString("org");
            String intranetHost = jsonObject.getString("intranetHost");

            // Missing string fields become empty strings so the equals comparison with the stored
            // setting cannot hit null on the scanned side.
            if (cooName == null) {
                cooName = "";
            }

            if (intranetHost == null) {
                intranetHost = "";
            }

            if (host == null) {
                host = "";
            }

            ServerInfo info = LoginModel.getInstance().getServerSetting();
            ServerInfo readCodeServerSetting = new ServerInfo();
            readCodeServerSetting.name = cooName;
            readCodeServerSetting.port = "" + port;
            readCodeServerSetting.server = host;
            readCodeServerSetting.buin = "" + buin;
            readCodeServerSetting.intranet = "" + intranetHost;


            if (!readCodeServerSetting.isEnterprise()) {
                return new Pair<>(1, readCodeServerSetting);
            }

            //存储于本地的服务器信息与扫码得到的服务器信息相同
            if (info.buin.equals("" + buin) && info.name.equals(cooName) && info.server.equals(host) && info.port.equals("" + port) && info.intranet.equals("" + intranetHost)) {
                // All five of buin, name, server, port and intranet must match the stored setting
                // for the code to count as unchanged.
                return new Pair<>(2, readCodeServerSetting);
            }
            return new Pair<>(0, readCodeServerSetting);
        } catch (Exception e) {
            // Any parse or comparison exception is treated as an invalid code.
            Logger.error(e);
            return new Pair<>(1, null);
        }
    }

    /**
     * 存储新的服务器信息，并生成本地二维码进行显示
     */
    @Override
    public void saveServerInfo(String content, ServerInfo newServerInfo) {
        // Call after checkServerInfo has produced newServerInfo; the original scanned text, not
        // the parsed info, is what gets encoded into the saved image.
        LoginModel.getInstance().saveServerSetting(newServerInfo);/////更换当前登录的服务器信息为扫码得到的服务器信息
        OtherModel.saveToQrcodeWithLogo(content); /////生成二维码图片将扫码得到的服务器信息以二维码图片的形式存到本地
    }

    @Override
    public boolean saveToQrcode(String content) {
        // Saves a plain QR code with no logo.
        return saveToQrcode(content, null);
    }

    /**
     * Returns the locally stored invitation JSON at once, possibly null, and refreshes it in the
     * background; a newer value arrives only via the notification.
     */
    @Override
    public JSONObject getInvitationConfig() {
        JSONObject invitationJson = modelMgr.getDataManager().getCollectionDataManager().getInvitationJson();
        ///异步获取最新数据进行更新，不影响本次返回值
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                JSONObject json = modelMgr.getDataManager().getOtherDataManager().getInvitationConfig();
                // A null server answer leaves the stored JSON untouched and posts nothing.
                if (json != null) {
                    modelMgr.getDataManager().getCollectionDataManager().setInvitationJson(json);
                    NotificationCenter.post("kNotificationInvitationGet", json);
                }
            }
        });
        return invitationJson;
    }

    @Override
    public void sendInviteMsg(final List<Long> gids, final String str) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                modelMgr.getDataManager().getOtherDataManager().sendInviteMsg(gids, str);
            }
        });
    }

    /**
     * 获取已登录设备
     *
     * @param reload 该参数为false时会立即返回内存中缓存的数据，并且注册FETCHACTIVECLIENTS通知来获取网络返回的数据后的结果，
     *               为true时直接从网络获取在线设备列表
     */
    @Override
    public void fetchActiveClients(boolean reload, final TaskCallback<List<ClientItem>> callback) {
        // When reload is false and a list has been fetched before, the cached list is delivered
        // first. Delivery goes to the callback on the main thread, or to the notification when
        // there is no callback. The network fetch below still runs in either case.
        if (!reload && this.isFetchClientItems) {
            if (callback != null) {
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    public void run() throws Exception {
                        callback.onFinished(clientItems);
                    }
                });
            } else {
                NotificationCenter.post("FETCHACTIVECLIENTS", clientItems);
            }
        }
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                // The local device id is read so the current device can be flagged and then
                // removed from the list.
                final ApiClient client = new PlatformApiImpl().GetApiClient();
                List<ClientItem> clientItems = YDCipherHttp.post(YDURL.Multiclient.LOGINDEVICES_LIST, new YDHttpCallback<List<ClientItem>>() {
                    @Override
                    public List<ClientItem> onSuccess(YDHttpResponse response) {
                        if (response.getJsonResult() == null) return null;
                        JSONArray jsonArray = response.getJsonResult().getJSONArray("devices");
                        // The list is created lazily, so an empty devices array leaves it null and
                        // the cache is then cleared to null.
                        List<ClientItem> clientItemList = null;
                        for (int i = 0; i < jsonArray.size(); i++) {
                            if (clientItemList == null) {
                                clientItemList = new ArrayList<>();
                            }
                            JSONObject clientJson = jsonArray.getJSONObject(i);
                            ClientItem clientItem = new ClientItem();
                            clientItem.setDeviceId(clientJson.getString("devId"));
                            clientItem.setLoginState(clientJson.getIntValue("state"));
                            clientItem.setClienType(clientJson.getIntValue("type"));
                            clientItem.setVersion(clientJson.getString("version"));
                            clientItem.setLoginTime(clientJson.getLongValue("ontime"));
                            clientItem.setCurrentDevice(client.DeviceId().equals(clientItem.getDeviceId()));
                            clientItemList.add(clientItem);
                        }
                        if (clientItemList != null) {
                            List<ClientItem> removeLists = new ArrayList<>();
                            for (int i = 0; i < clientItemList.size(); i++) {
                                ClientItem item = clientItemList.get(i);
                                // The current device and clients of types 7, 9, 11, 10, 1 and 3
                                // are excluded from the list kept and reported.
                                if (item.isCurrentDevice() || item.getClienType() == 7 || item.getClienType() == 9 || item.getClienType() == 11 || item.getClienType() == 10 ||
                                        item.getClienType() == 1 || item.getClienType() == 3) {
                                    removeLists.add(item);
                                }
                            }
                            clientItemList.removeAll(removeLists);
                            // recoverFileApp runs when the filtered list is non-empty and its size
                            // differs from the previous cached list, or there was none. Example: a
                            // previous size of 2 and a new size of 3 trigger it, while 3 and 3 do
                            // not.
                            if (clientItemList.size() > 0 && (OtherModel.this.clientItems == null || clientItemList.size() != OtherModel.this.clientItems.size())) {
                                if (Logger.DEBUG) {
                                    for (ClientItem item : clientItemList) {
                                        Logger.debug("client Type:" + item.getClienType());
                                    }
                                }
                                modelMgr.getSessionModel().recoverFileApp();
                            }
                        }
                        // The cache and the fetched flag are updated only on a successful
                        // response, so a failure keeps the previous list.
                        OtherModel.this.clientItems = clientItemList;
                        OtherModel.this.isFetchClientItems = true;
                        return OtherModel.this.clientItems;
                    }

                    @Override
                    public List<ClientItem> onFailure(YDHttpResponse response) {
                        return null;
                    }
                });
                // Sorting happens after the cache was assigned; when the call returns the cached
                // list itself, the cache is sorted too.
                if (clientItems != null) {
                    Collections.sort(clientItems);
                }
                // The notification carries the value returned by the request, null on failure,
                // while the callback reads the cached field, which still holds the previous list
                // after a failure.
                if (callback == null) {
                    NotificationCenter.post("FETCHACTIVECLIENTS", clientItems);
                } else {
                    TaskManager.getMainExecutor().post(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onFinished(OtherModel.this.clientItems);
                        }
                    });
                }
            }
        });

    }

    /**
     * Reports the kicked device id by notification on success and an empty string on failure or
     * when the item has no device id.
     */
    @Override
    public void kickOutDevice(final ClientItem item) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                if (StringUtils.isEmptyOrNull(item.getDeviceId())) {
                    NotificationCenter.post("kOnDeviceKickout", "");
                    return;
                }
                JSONObject json = new JSONObject();
                json.put("deviceId", item.getDeviceId());
                YDCipherHttp.post(YDURL.Multiclient.KICK_OUT, json.toJSONString(), new YDHttpCallback<Object>() {
                    @Override
                    public Object onSuccess(YDHttpResponse response) {
                        NotificationCenter.post("kOnDeviceKickout", item.getDeviceId());
                        // Removal from the cache relies on the item being the same or an equal
                        // ClientItem; the cache must be non-null here, which holds when the item
                        // came from a fetched list.
                        OtherModel.this.clientItems.remove(item);
                        return null;
                    }

                    @Override
                    public Object onFailure(YDHttpResponse response) {
                        NotificationCenter.post("kOnDeviceKickout", "");
                        return null;
                    }
                });
            }
        });
    }

    /**
     * Runs synchronously on the caller's thread and returns the server's "secret" field, or null
     * on failure or an empty result.
     */
    @Override
    public String getIdentifyToken() {
        return YDCipherHttp.post(YDURL.LoginInfo.GET_TOKEN, new YDHttpCallback<String>() {
            @Override
            public String onSuccess(YDHttpResponse response) {
                if (response.getJsonResult() == null) return null;
                return response.getJsonResult().getString("secret");
            }

            @Override
            public String onFailure(YDHttpResponse response) {
                return null;
            }
        });
    }

    /**
     * Reuses the cached token while it is non-empty and under one hour old; otherwise it fetches
     * synchronously on the caller's thread.
     */
    @Override
    public String getJWTToken() {
        if (StringUtils.isEmptyOrNull(jwtToken) || System.currentTimeMillis() - lastGetJWTTokenTime > 3600000) {
            return renewJwtToken();
        }
        return jwtToken;
    }

    /**
     * Returns an empty string for no response, an unparsable body or a non-zero status code; only
     * a successful fetch updates the token and its time.
     */
    private String renewJwtToken() {
        JSONObject request = new JSONObject();
        JSONObject header = new JSONObject();

        // Each request gets a fresh random requestId and carries the current HTTP token from
        // ApiWrapper.
        header.put("requestId", UUID.randomUUID().toString());
        header.put("token", ApiWrapper.getInstance().getHttpToken());
        request.put("header", header);
        Response response = YDOkHttp.INSTANCE.postTo(YDURL.LoginInfo.GET_JWT_TOKEN.getUrl(), request.toJSONString());

        if (response == null) {
            return "";
        }

        String responseString = null;
        try {
            responseString = response.body().string();
        } catch (IOException e) {
            Logger.error(e);
        }

        // An empty body is only logged; the parse result check below decides what is returned.
        if (StringUtils.isEmptyOrNull(responseString)) {
            Logger.error("OtherModel empty body");
        }

        JSONObject responseJson = JSON.parseObject(responseString);

        if (responseJson == null) {
            Logger.error("OtherModel parse body failed");
            return "";
        }

        // The status code is read from a nested "status" object, unlike the minutes token, whose
        // code sits at the top level.
        int responseCode = responseJson.getJSONObject("status").getIntValue("code");

        if (responseCode == 0) {
            lastGetJWTTokenTime = System.currentTimeMillis();
            jwtToken = responseJson.getString("jwtToken");
            return jwtToken;
        } else {
            Logger.error("OtherModel " + responseString);
            return "";
        }
    }

    /**
     * Asks the meeting config endpoint without authentication and returns result.appId, or an
     * empty string when the meeting status code is not OK.
     */
    private String syncGetMeetClientId() {
        JSONObject request = new JSONObject();

        YDHttpResponse response = MeetingHttpUtil.postNoAuth(YDURL.Meeting.GET_MEETING_CONFIG.getUrl(), request.toJSONString());
        if (response.isMeetingStatusCodeOk()) {
            JSONObject jsonResult = response.getJsonResult();
            return jsonResult.getJSONObject("result").getString("appId");
        }
        return "";
    }

    /**
     * Fetches the meeting client id afresh on every call rather than using meetingAppId, then
     * exchanges it for an auth code. It returns null on failure.
     */
    @Override
    public String syncGetAuthCode() {
        JSONObject request = new JSONObject();
        request.put("clientId", syncGetMeetClientId());
        YDHttpResponse response = FeloHttpUtil.post(YDURL.LoginInfo.GET_AUTH_CODE.getUrl(), request.toJSONString());
        if (response.isJsonStatusCodeOk()) {
            return response.getJsonResult().getString("code");
        }
        return null;
    }

    /**
     * Returns the cached id when non-empty; otherwise it runs the fetch through OperationManager
     * and blocks in task.get until the result arrives.
     */
    @Override
    public String getMeetingClientId() {
        if (!StringUtils.isEmptyOrNull(meetingAppId)) return meetingAppId;
        OperationTask<String> task = new OperationTask<String>(new YDCallable<String>() {
            @Override
            public String call() throws Exception {
                return syncGetMeetClientId();
            }
        });
        OperationManager.post(task);
        // An empty result is cached too, but the non-empty check above means the next call fetches
        // again.
        meetingAppId = task.get();
        return meetingAppId;
    }

    /**
     * Reports true only when the device list has not been entered yet and either the cached or a
     * freshly loaded device list is non-empty. The callback runs on the background thread and must
     * not be null.
     */
    @Override
    public void showDeviceUnread(final TaskCallback<Boolean> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                boolean hasEnterDeviceList = modelMgr.getDataManager().getOtherDataManager().hasEnterDeviceList();
                if (hasEnterDeviceList) {
                    callback.onFinished(false);
                } else {
                    if (OtherModel.this.mDeviceInfos != null && OtherModel.this.mDeviceInfos.size() > 0) {
                        callback.onFinished(true);
                        return;
                    }
                    List<DeviceInfo> deivces = modelMgr.getDataManager().getOtherDataManager().getLoginDeivceList();
                    if (deivces != null && deivces.size() > 0) {
                        callback.onFinished(true);
                    } else {
                        callback.onFinished(false);
                    }
                }
            }
        });
    }

    /**
     * Sends the locally stored chat-ext version and stores the returned version and chat
     * extensions. The callback, if any, is told whether it succeeded and is called from the HTTP
     * callback's thread.
     */
    @Override
    public void fetchChatExt(final TaskCallback<Boolean> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                // Example: a stored version of 5 yields the body {"version":5}.
                String params = String.format("{\"version\":%d}", modelMgr.getDataManager().getCollectionDataManager().getChatExtVersion());
                YDCipherHttp.post(YDURL.Apps.ChatExtGet, params, new YDHttpCallback<Void>() {
                    @Override
                    public Void onSuccess(YDHttpResponse response) {
                        // The success path expects an extInfo object in the result; its version
                        // and chatexts are both saved before the flag is set.
                        long version = response.getJsonResult().getJSONObject("extInfo").getLongValue("version");
                        JSONObject data = response.getJsonResult().getJSONObject("extInfo").getJSONObject("chatexts");
                        modelMgr.getDataManager().getCollectionDataManager().setChatExtVersion(version);
                        modelMgr.getDataManager().getCollectionDataManager().saveChatExts(data);
                        hasFetchChatExt = true;

                        if (callback != null) {
                            callback.onFinished(true);
                        }
                        return null;
                    }

                    @Override
                    public Void onFailure(YDHttpResponse response) {
                        hasFetchChatExt = false;
                        if (callback != null) {
                            callback.onFinished(false);
                        }
                        return null;
                    }
                });
            }
        });
    }

    /**
     * When chat exts have not been fetched, it fetches them first and then reads the vote entrance
     * whether or not the fetch succeeded, delivering on the main thread. Otherwise it calls back
     * immediately on the caller's thread.
     */
    @Override
    public void fetchVoteEntrance(final TaskCallback<String> callback) {
        if (!hasFetchChatExt) {
            fetchChatExt(new TaskCallback<Boolean>() {
                @Override
                public void onFinished(Boolean object) {
                    final String entrance = modelMgr.getDataManager().getCollectionDataManager().getVoteEntrance();
                    TaskManager.getMainExecutor().post(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onFinished(entrance);
                        }
                    });
                }
            });
        } else {
            callback.onFinished(modelMgr.getDataManager().getCollectionDataManager().getVoteEntrance());
        }
    }

    /**
     * Only the first callback of the varargs is used. It can be called twice on the background
     * thread: once with the cached list, possibly null, and again with the freshly loaded list
     * when that is non-null.
     */
    @Override
    public void fetchDevices(final TaskCallback<List<DeviceInfo>>... callbacks) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                TaskCallback<List<DeviceInfo>> callback = null;
                if (callbacks.length > 0) {
                    callback = callbacks[0];
                }
                // The cache is sorted in place before being handed out.
                if (OtherModel.this.mDeviceInfos != null) {
                    Collections.sort(mDeviceInfos);
                }
                if (callback != null) {
                    callback.onFinished(mDeviceInfos);
                }
                // A null load keeps the previous cache and skips the second callback.
                List<DeviceInfo> deivces = modelMgr.getDataManager().getOtherDataManager().getLoginDeivceList();
                if (deivces != null) {
                    Collections.sort(deivces);
                    OtherModel.this.mDeviceInfos = deivces;
                }
                if (callback != null && deivces != null) {
                    callback.onFinished(deivces);
                }
            }
        });
    }

    /**
     * Delivers the wipe list on the main thread, with a three-second fallback of (true, null) if
     * the real result has not been delivered by then.
     */
    @Override
    public void fetchWipeList(final TaskCallback<Pair<Boolean, List<WipeInfo>>>... callbacks) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                TaskCallback<Pair<Boolean, List<WipeInfo>>> callback = null;
                if (callbacks.length > 0) {
                    callback = callbacks[0];
                }
                // A one-element array lets the anonymous tasks share a mutable flag. Both tasks
                // run on the main executor, so the flag is read and written on the same thread.
                final boolean[] hasReturn = {false};
                final TaskCallback<Pair<Boolean, List<WipeInfo>>> finalCallback = callback;
                // If the load takes longer than 3000 ms, the fallback fires first and the real
                // result still follows, so the callback is called twice.
                TaskManager.getMainExecutor().postDelayed(new Task() {
                    @Override
                    protected void run() throws Exception {
                        if (!hasReturn[0] && finalCallback != null) {
                            finalCallback.onFinished(new Pair<Boolean, List<WipeInfo>>(true, null));
                        }
                    }
                }, 3000);
                // The load runs synchronously on this background thread after the timer is
                // scheduled.
                final Pair<Boolean, List<WipeInfo>> resultPair = modelMgr.getDataManager().getOtherDataManager().getWipeList();
                if (callback != null) {
                    TaskManager.getMainExecutor().post(new Task() {
                        @Override
                        public void run() throws Exception {
                            hasReturn[0] = true;
                            finalCallback.onFinished(resultPair);
                        }
                    });
                }
            }
        });
    }

    /**
     * Reads the offline-password setting, the stored offline password and the background state off
     * the main thread, then reports on the main thread.
     */
    @Override
    public void offlinePswEnable(final TaskCallback<Boolean> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                final boolean enable = modelMgr.getDataManager().getOtherDataManager().offlinePswEnable();
                final String userPsw = modelMgr.getDataManager().getCollectionDataManager().getOfflinePassword();
                final boolean isBackGround = AppModel.getAppModel().getIsInBackground();
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    public void run() throws Exception {
                        if (callback != null) {
                            callback.onFinished(enable);
                        }
                        // The create-password event fires only when the feature is enabled, no
                        // offline password is stored and the app is in the foreground.
                        if (enable && StringUtils.isEmptyOrNull(userPsw) && !isBackGround) {
                            EventImpl event = YDApiClient.INSTANCE.getEventImpl();
                            if (event != null) {
                                event.onCreatePassword();
                            }
                        }

                    }
                });
            }
        });
    }

    /**
     * The callback is called without a null check on the background thread and receives the device
     * id with the request's result.
     */
    @Override
    public void wipe(final String deviceId, final TaskCallback<Pair<String, Boolean>> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                boolean result = modelMgr.getDataManager().getOtherDataManager().setWipe(deviceId);
                callback.onFinished(new Pair<>(deviceId, result));
            }
        });
    }

    /**
     * Same shape as wipe, but the callback is optional and the group id is passed along.
     */
    @Override
    public void setWiped(final long gid, final String deviceId, final TaskCallback<Pair<String, Boolean>> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                boolean result = modelMgr.getDataManager().getOtherDataManager().setWiped(gid, deviceId);
                if (callback != null) {
                    callback.onFinished(new Pair<>(deviceId, result));
                }
            }
        });
    }

    /**
     * Stores the flag synchronously on the caller's thread, then posts a notification of the same
     * name.
     */
    @Override
    public void setHasEnterDeviceList(final boolean newValue) {
        modelMgr.getDataManager().getOtherDataManager().setHasEnterDeviceList(newValue);
        NotificationCenter.post("setHasEnterDeviceList");
    }

    /**
     * hasVideoConferenceFeature always returns false here, so the new value is always written.
     */
    @Override
    public void setHasVideoConferenceFeature(final boolean newValue) {
        if (!hasVideoConferenceFeature()) {
            modelMgr.getDataManager().getOtherDataManager().setHasVideoConferenceFeature(newValue);
        }
    }

    @Override
    public boolean hasVideoConferenceFeature() {
        return false;
    }

    /**
     * When the server reports a required password change, the event is raised on the main thread;
     * getEventImpl must return non-null at that point.
     */
    @Override
    public void checkChangePsw() {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                boolean changePsw = modelMgr.getDataManager().getOtherDataManager().getChangePsw();

                if (changePsw) {
                    TaskManager.getMainExecutor().post(new Task() {
                        @Override
                        protected void run() throws Exception {
                            YDApiClient.INSTANCE.getEventImpl().onChangePsw();
                        }
                    });
                }
            }
        });
    }

    /**
     * The callback must not be null and is called on the main thread.
     */
    @Override
    public void hasRemindScreenShot(final TaskCallback<Boolean> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                final boolean hasReminded = modelMgr.getDataManager().getOtherDataManager().hasRemindScreenShot();

                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    protected void run() throws Exception {
                        callback.onFinished(hasReminded);
                    }
                });
            }
        });
    }

    /**
     * The write happens in the background; nothing confirms completion.
     */
    @Override
    public void setHasRemindScreenShot(final boolean hasRemind) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                modelMgr.getDataManager().getOtherDataManager().setHasRemindScreenShot(hasRemind);
            }
        });
    }

    /**
     * Requests the member-invite link, with reset asking for a new one. The callback runs on the
     * main thread only on success, and is never called on failure.
     */
    @Override
    public void getShareLink(final TaskCallback<JSONObject> callback, final boolean reset) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                YDHttpResponse response;
                JSONObject obj = new JSONObject();
                obj.put("path", "/invite/member");
                obj.put("reset", reset);
                response = FeloHttpUtil.post(YDURL.OTHER.SHARE_LINK.getUrl(), obj.toJSONString());

                if (response.isJsonStatusCodeOk()) {
                    final JSONObject data = response.getJsonResult().getJSONObject("data");
                    TaskManager.getMainExecutor().post(new Task() {
                        @Override
                        protected void run() throws Exception {
                            callback.onFinished(data);
                        }
                    });
                }
            }
        });
    }

    /**
     * The callback must not be null and always receives true or false on the main thread.
     */
    @Override
    public void sendInviteMsgByEmails(final List<String> emails, final TaskCallback<Boolean> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                YDHttpResponse response;
                JSONObject obj = new JSONObject();
                obj.put("emails", emails);
                response = FeloHttpUtil.post(YDURL.OTHER.INVITE_EMAIL.getUrl(), obj.toJSONString(), true);

                if (response.isJsonStatusCodeOk()) {
                    TaskManager.getMainExecutor().post(new Task() {
                        @Override
                        protected void run() throws Exception {
                            callback.onFinished(true);
                        }
                    });
                } else {
                    TaskManager.getMainExecutor().post(new Task() {
                        @Override
                        protected void run() throws Exception {
                            callback.onFinished(false);
                        }
                    });
                }
            }
        });
    }

    /**
     * The key is formatted into the invitation URL. On success with data the callback gets the
     * parsed info on the main thread; success without data calls nothing.
     */
    @Override
    public void getInvitationInfo(final String key, final boolean needCheck, final TaskCallback<InvitationInfo> invitationInfoTaskCallback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                YDHttpResponse response;
                JSONObject obj = new JSONObject();
                JSONObject innerObj = new JSONObject();
                innerObj.put("needCheck", needCheck);
                obj.put("data", innerObj);
                response = FeloHttpUtil.post(String.format(YDURL.OTHER.GET_INVITATION.getUrl(), key), obj.toJSONString());

                if (response.isJsonStatusCodeOk()) {
                    JSONObject data = response.getJsonResult().getJSONObject("data");
                    if (data != null) {
                        final InvitationInfo invitationInfo = new InvitationInfo(data);
                        TaskManager.getMainExecutor().post(new Task() {
                            @Override
                            protected void run() throws Exception {
                                invitationInfoTaskCallback.onFinished(invitationInfo);
                            }
                        });
                    }
                } else {
                    // On failure the last invite key is cleared and the callback is not called.
                    YDLoginModel.getInstance().setLastInviteKey("");
                }
            }
        });
    }

    /**
     * Posts an empty JSON body to the given URL and always reports the status flag with the
     * response's error message on the main thread.
     */
    @Override
    public void postLinkMessage(final String url, final TaskCallback<Pair<Boolean, String>> pairTaskCallback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                YDHttpResponse response;
                response = FeloHttpUtil.post(url, "{}");
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    protected void run() throws Exception {
                        pairTaskCallback.onFinished(new Pair<>(response.isJsonStatusCodeOk(), response.getErrorMessage2()));
                    }
                });
            }
        });

    }

    /**
     * Reuses the cached token while it is non-empty and under two hours old; otherwise it fetches
     * synchronously.
     */
    @Override
    public String getMinutesToken() {
        if (StringUtils.isEmptyOrNull(minutesToken) || System.currentTimeMillis() - lastGetMinutesTokenTime > 7200000) {
            return renewMinutesToken2();
        }
        return minutesToken;
    }

    /**
     * Obtains an identify token first, so one renewal makes two synchronous requests. It returns
     * an empty string on any failure and updates the cache only on success.
     */
    private String renewMinutesToken2() {
        JSONObject request = new JSONObject();

        // A failed identify token is sent as null; the server's answer then decides the result.
        request.put("identifyToken", getIdentifyToken());
        request.put("language", LanguageUtil.getLanguageKey());
        Response response = YDOkHttp.INSTANCE.postTo(YDURL.Meeting.GET_MINUTES_TOKEN.getUrl(), request.toJSONString());

        if (response == null) {
            return "";
        }

        String responseString = null;
        try {
            responseString = response.body().string();
        } catch (IOException e) {
            Logger.error(e);
        }

        if (StringUtils.isEmptyOrNull(responseString)) {
            Logger.error("OtherModel empty body");
        }

        JSONObject responseJsonObject = JSON.parseObject(responseString);

        if (responseJsonObject == null) {
            Logger.error("OtherModel parse body failed");
        }

        // The code starts at -1 and reading it is guarded, so a body that failed to parse ends in
        // the failure branch rather than throwing.
        int responseCode = -1;
        try {
            responseCode = responseJsonObject.getIntValue("code");
        } catch (Exception e) {
            Logger.error(e);
        }
        // Success here is code 200 at the top level of the body, with the token under
        // result.minutesToken.
        if (200 == responseCode) {
            lastGetMinutesTokenTime = System.currentTimeMillis();
            JSONObject resJsonObject = responseJsonObject.getJSONObject("result");
            minutesToken = resJsonObject.getString("minutesToken");
            return minutesToken;
        } else {
            Logger.error("OtherModel " + responseString);
            return "";
        }
    }

    /**
     * Checks only for null, so an empty cached token would be reused; doGetRecoSDKToken never
     * stores an empty one, and failures return "" without caching.
     */
    @Override
    public String getRecognitionSDKToken() {

        if (recognitionSDKToken == null || System.currentTimeMillis() - lastGetRecognizeSDKTokenTime > 3600000) {
            return doGetRecoSDKToken();
        }

        return recognitionSDKToken;
    }

    /**
     * Refreshes the token in the background regardless of its age and discards the returned value.
     */
    @Override
    public void renewRecognizeSDKToken() {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                doGetRecoSDKToken();
            }
        });
    }

    /**
     * Requests a recognition SDK token for the "MS" channel and caches it with the current time
     * only when the meeting status code is OK.
     */
    private String doGetRecoSDKToken() {
        YDHttpResponse response;
        JSONObject request = new JSONObject();
        request.put("thirdChannel", "MS");
        response = MeetingHttpUtil.post(YDURL.Meeting.GET_RECO_SDK_TOKEN.getUrl(), request.toJSONString());
        if (response == null) {
            return "";
        }
        // On failure the old token and time are kept, so a previously fetched token stays in use
        // until it expires.
        if (response.isMeetingStatusCodeOk()) {
            recognitionSDKToken = response.getJsonResult().getString("result");
            lastGetRecognizeSDKTokenTime = System.currentTimeMillis();
        } else {
            return "";
        }
        return recognitionSDKToken;
    }

    /**
     * Forces a background refresh of the minutes token regardless of its age.
     */
    @Override
    public void reGenMinutesToken() {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                renewMinutesToken2();
            }
        });
    }

    @Override
    public void convertVideo(String fileId, long size, final TaskCallback<Pair<Boolean, String>> callback) {
    }
}

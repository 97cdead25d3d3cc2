/*
 * Declares a grab-bag client contract: result codes, event keys and many abstract operations for
 * servers, tokens, QR codes, devices, invitations, wipes and meetings. A few static helpers have
 * bodies. qrcodePictureToString loads an image from a path, turns its pixels into a luminance
 * source, binarises it, and runs a ZXing QR reader, returning the text or null. autoReplaceTag
 * calls getServerFor and getTokenFor through OtherModel and turns a null at either step into a
 * negative code. getServerFor and getTokenFor rewrite placeholder markers in a URL.
 */
package im.xinda.youdu.sdk.model;

import android.graphics.Bitmap;
import android.util.Pair;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.ClientItem;
import im.xinda.youdu.sdk.item.DeviceInfo;
import im.xinda.youdu.sdk.item.InvitationInfo;
import im.xinda.youdu.sdk.item.ServerInfo;
import im.xinda.youdu.sdk.item.WipeInfo;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.presenter.ImagePresenter;
import im.xinda.youdu.sdk.utils.TaskCallback;
import im.xinda.youdu.sdk.utils.Utils;

import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class YDOtherModel {

    /**
     * The value lacks the k prefix and matches the name of the setHasEnterDeviceList method below.
     */
    public static final String kSetHasEnterDeviceList = "setHasEnterDeviceList";

    /**
     * NEW_SERVER has the same value 0 as SUCCESS_CODE, so a bare 0 does not show which set of
     * codes it came from.
     */
    public static final int NEW_SERVER = 0; // 搜索服务器
    public static final int FAIL = 1;   //搜索失败
    public static final int EXITS_SERVER = 2;   //服务器已经存在
    public static final int NOT_SERVER = 3; // 没有这个服务器

    public static final int SUCCESS_CODE = 0;   // 成功code
    public static final int MEETING_SUCCESS_CODE =200;   // meeting成功code

    /**
     * 设备踢出通知。
     */
    public static final String kOnDeviceKickout = "kOnDeviceKickout";

    public final static String FETCHACTIVECLIENTS = "FETCHACTIVECLIENTS";

    public static final String kNotificationConfirmQrCode = "kNotificationConfirmQrCode";
    public static final String kNotificationInvitationGet = "kNotificationInvitationGet";
    public static final String kNotificationScanCode = "kNotificationScanCode";

    /**
     * Protected, so unlike YDOrgModel this class can be subclassed from any package.
     */
    protected YDOtherModel() {}

    public abstract void setHasEnterDeviceList(boolean hasEnterDeviceList);

    public static String qrcodePictureToString(String path) {
        QRCodeReader reader = new QRCodeReader();
        Hashtable<DecodeHintType, String> hints = new Hashtable<>();
        // Tells the reader to treat encoded text as UTF-8 when it decodes byte content.
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        Bitmap scanBitmap;
        try {
            scanBitmap = ImagePresenter.getImagePreview(path, false);
        } catch (Exception e) {
            Logger.error(e.toString());
            return null;
        }
        // Returns null when loading the preview throws or yields no bitmap, and later also when
        // decoding throws, for example when no QR code is found. Each thrown exception is logged
        // first.
        if (scanBitmap == null) {
            return null;
        }
        // One int per pixel. A 640×480 preview, for example, needs 307,200 ints.
        int[] pixels = new int[scanBitmap.getWidth() * scanBitmap.getHeight()];
        // A stride equal to the width packs rows back to back from offset 0, which is the layout
        // RGBLuminanceSource reads with the same width and height.
        scanBitmap.getPixels(pixels, 0, scanBitmap.getWidth(), 0, 0, scanBitmap.getWidth(), scanBitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(scanBitmap.getWidth(), scanBitmap.getHeight(), pixels);
        BinaryBitmap bitmap1 = new BinaryBitmap(new HybridBinarizer(source));
        String resultString;
        try {
            Result result1 = reader.decode(bitmap1, hints);
            resultString = result1.getText();
        } catch (Exception e) {
            Logger.error(e.toString());
            return null;
        }
        return resultString;
    }

    /**
     * 外部链接转换
     *
     * @param url
     * @return
     */
    public static Pair<Integer, String> autoReplaceTag(String url) {
        // Returns -502 with null when the server step yields null, -501 with null when the token
        // step does, and otherwise 0 with the fully rewritten URL.
        String server = OtherModel.getServerFor(url);
        if (server == null) {
            return new Pair<>(-502, null);
        }
        String token = OtherModel.getTokenFor(server);
        if (token == null) {
            return new Pair<>(-501, null);
        }
        return new Pair<>(0, token);
    }

    /**
     * 服务器转换
     *
     * @param url
     * @return
     */
    public static String getServerFor(String url) {
        int tag0Index = url.indexOf("$ip:port$");
        if (tag0Index < 0) {
            return url;
        }

        // Skips past the 9-character "$ip:port$" marker. For "$ip:port$abc?x=1", the start moves
        // from 0 to 9, the "?" is found at 12, and the server key is "abc". The result is
        // getFullUrl("abc", false) followed by "?x=1". The URL comes back unchanged when the
        // marker is absent or has no "?" after it, and null when the lookup is empty.
        tag0Index += 9;
        int tag1Index = url.indexOf("?", tag0Index);
        if (tag1Index < 0) {
            return url;
        }

        String server = url.substring(tag0Index, tag1Index);
        String serverHost = ApiWrapper.getInstance().getFullUrl(server, false);
        if (StringUtils.isEmptyOrNull(serverHost)) {
            return null;
        }

        // Finds where the server key ends so only the text after it is appended. Everything before
        // it, including the marker, is replaced by serverHost.
        tag0Index = url.indexOf(server);
        if (tag0Index < 0) {
            return null;
        }
        tag0Index += server.length();
        return serverHost + url.substring(tag0Index);
    }

    /**
     * 替换链接中的token占位符
     *
     * @param url
     * @return
     */
    public static String getTokenFor(String url) {
        // %24 is the percent-encoding of "$", so this looks for an encoded token placeholder. A
        // URL without it comes back unchanged, and no token is read.
        if (StringUtils.indexOfIgnoreCase(url, "%24token%24") == -1) {
            return url;
        }
        String identifyToken = YDApiClient.INSTANCE.getModelManager().getOtherModel().getIdentifyToken();
        if (identifyToken == null) {
            return null;
        }
        // String.replace swaps every occurrence in one pass. Each copy becomes the token after
        // Utils.toURLEncoded.
        while (url.contains("%24token%24")) {
            url = url.replace("%24token%24", Utils.toURLEncoded(identifyToken));
        }
        return url;
    }

    // 从 "//host:port/v" 形式的地址中取出域名和端口
    private static Pair<String, String> getDomainAndPort(String url) {
        Pair<String, String> pair = null;
        if (url == null) {
            return null;
        }
        // The greedy pattern spans from the first "//" to the last "/v". For "//host:8080/v1" it
        // matches "//host:8080/v", which is trimmed to "host:8080" and split into ("host",
        // "8080"). One part gives (host, null). Three or more parts leave the pair null, and the
        // loop breaks after the first match.
        Matcher matcher = Pattern.compile("//" + "(.*)" + "/v").matcher(url);
        while (matcher.find()) {
            String match = matcher.group();
            if (!match.startsWith("//") || !match.endsWith("/v")) {
                continue;
            }
            String[] parts = match.substring(2, match.length() - 2).trim().split(":");
            if (parts.length == 1) {
                return new Pair<>(parts[0], null);
            }
            if (parts.length == 2) {
                pair = new Pair<>(parts[0], parts[1]);
            }
            break;
        }
        return pair;
    }

    public abstract void fetchChatExt(TaskCallback<Boolean> callback);


    public abstract Pair<Integer, ServerInfo> checkServerInfo(final String url, final boolean ignoreServerInfo);


    public abstract void saveServerInfo(String url, ServerInfo serverInfo);

    /**
     * 获取认证Token
     *
     * @return
     */
    public abstract String getIdentifyToken();

    public abstract String getJWTToken();


    public abstract void confirmQrcode(int qrcode, String latestCt, int type);

    public abstract void hasRemindScreenShot(final TaskCallback<Boolean> callback);

    public abstract void setHasRemindScreenShot(boolean hasLogined);

    public abstract void postLinkMessage(final String sid, final TaskCallback<Pair<Boolean, String>> callback);

    public abstract void convertVideo(final String cid, final long gid, final TaskCallback<Pair<Boolean, String>> callback);

    public abstract void scanQrcode(final String qrcode);

    public abstract boolean saveToQrcode(String path);

    public abstract void kickOutDevice(ClientItem clientItem);

    public abstract void checkChangePsw();

    public abstract void offlinePswEnable(final TaskCallback<Boolean> callback);

    public abstract void setWiped(final long gid, final String clientAppId, final TaskCallback<Pair<String, Boolean>> callback);

    public abstract void showDeviceUnread(TaskCallback<Boolean> callback);

    public abstract boolean hasVideoConferenceFeature();

    public abstract void setHasVideoConferenceFeature(boolean bo);

    public abstract void sendInviteMsg(final List<Long> users, final String asSendBulkMessageAsEMail);

    public abstract void getInvitationInfo(final String invitationCode, final boolean preview, final TaskCallback<InvitationInfo> callback);

    public abstract JSONObject getInvitationConfig();

    /**
     * The callbacks are varargs, so callers may pass none, one or several. Because TaskCallback is
     * generic, each call builds a generic array and raises an unchecked warning.
     */
    public abstract void fetchWipeList(final TaskCallback<Pair<Boolean, List<WipeInfo>>>... callback);

    public abstract void wipe(final String test, final TaskCallback<Pair<String, Boolean>> callback);

    public abstract void fetchDevices(final TaskCallback<List<DeviceInfo>>... callback);


    public abstract void fetchVoteEntrance(final TaskCallback<String> callback);

    public abstract void fetchActiveClients(boolean sync, TaskCallback<List<ClientItem>> taskCallback);

    public abstract void sendInviteMsgByEmails(final List<String> emails, final TaskCallback<Boolean> callback);

    /**
     * 智能视频分析：获取和创建minutesToken，每个token只生成一次
     */
    public abstract String getMinutesToken();

    public abstract void reGenMinutesToken();

    /**
     * 智能视频分析：获取语音私有云SDKToken，每天更新
     */
    public abstract String getRecognitionSDKToken();

    public abstract String syncGetAuthCode();

    public abstract void getShareLink(TaskCallback<JSONObject> callback, final boolean sync);

    public abstract void renewRecognizeSDKToken();

    // 获取视频会议Id
    public abstract String getMeetingClientId();


}

/*
 * Static helpers used by the statistics code. They write a string to a file, format today's date,
 * build URL-encoded query strings, compute MD5 hex digests, and map the device's active network
 * and locale to small integer codes.
 */
package im.xinda.youdu.sdk.statistics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Pair;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class StatisticsUtils {

    /**
     * A null content returns before touching the disk. Missing parent directories are created, an
     * existing file is overwritten, and any IOException is printed and swallowed. The text is
     * written with the platform default charset.
     */
    public static void saveContent(String content, String parentDir, String fileName) {
        if (content == null) {
            return;
        }
        try {
            File saveDir = new File(parentDir);
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }
            File file = new File(parentDir, fileName);

            FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(content.getBytes());
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getTodayString() {
        long time = System.currentTimeMillis();
        // The date uses the default time zone. A new formatter is made on every call, so no
        // SimpleDateFormat instance is shared between threads.
        return new SimpleDateFormat("yyyy-MM-dd").format(time);
    }

    /**
     * Null or empty input gives "", and any encoding error is logged and also gives "". URLEncoder
     * turns spaces into "+", so "a b&c" becomes "a+b%26c".
     */
    public static String toURLEncoded(String string) {
        if (string == null || "".equals(string)) {
            return "";
        } else {
            try {
                // The default-charset bytes are decoded again as UTF-8; where the default is
                // UTF-8, as on Android, the string comes back unchanged.
                String result = new String(string.getBytes(), StandardCharsets.UTF_8);
                return URLEncoder.encode(result, "UTF-8");
            } catch (Exception exception) {
                Logger.error(exception);
                return "";
            }
        }
    }


    /**
     * Pairs are joined with "&", and only values are encoded; keys are appended as they are. An
     * empty list gives an empty builder. For example, [(a,"1 2"),(b,"x")] gives "a=1+2&b=x".
     */
    public static StringBuilder addParams(List<Pair<String, String>> paramList) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < paramList.size(); i++) {
            Pair<String, String> param = paramList.get(i);
            if (i != 0) {
                stringBuilder.append("&");
            }
            addParam(stringBuilder, param);
        }
        return stringBuilder;
    }

    public static void addParam(StringBuilder stringBuilder, Pair<String, String> param) {
        stringBuilder.append(param.first);
        stringBuilder.append("=");
        stringBuilder.append(StatisticsUtils.toURLEncoded(param.second));
    }


    /**
     * Pads the input with NUL characters up to 16 characters before hashing. "ab" is hashed as
     * "ab" followed by 14 NULs, and input of 16 or more characters is hashed unchanged.
     */
    public static String MD5ForRTX(String str) {

        StringBuilder sb = new StringBuilder();

        sb.append(str);

        while (sb.length() < 16) {

            sb.append('\0');
        }

        return MD5(sb.toString());
    }

    /**
     * The result is 32 lowercase hex characters of the MD5 of the default-charset bytes. If
     * hashing throws, the error is logged and the input is returned as it is.
     */
    public static String MD5(String str) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(str.getBytes());
            byte[] updateBytes = md5.digest();
            return parseByte2HexStr(updateBytes);

        } catch (Exception e) {
            Logger.error(e.toString());
            return str;
        }
    }

    private static String parseByte2HexStr(byte buf[]) {

        StringBuilder sb = new StringBuilder(40);

        for (byte aBuf : buf) {

            // Masking to 0..255 stops negative bytes from sign-extending, so (byte)-1 becomes 255
            // and then "ff".
            int loop = ((int) aBuf) & 0xFF;

            // Values below 16 get a leading zero, for example 10 becomes "0a", so every byte gives
            // exactly two characters.
            if (loop >> 4 == 0) {

                sb.append("0");
            }

            sb.append(Integer.toHexString(loop));

        }

        return sb.toString();

    }

    /**
     * Returns 0 when there is no active network or it is not connected or connecting. Wi-Fi and
     * any type other than mobile give 1. Mobile is handed to getNetWorkClass, which gives 2, 3 or
     * 4.
     */
    public static int getNetworkType() {
        ConnectivityManager connectMgr = (ConnectivityManager) YDApiClient.INSTANCE.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = connectMgr.getActiveNetworkInfo();
        if (mNetworkInfo != null && mNetworkInfo.isConnectedOrConnecting()) {
            int netType = 1;
            int type = mNetworkInfo.getType();
            if (type == ConnectivityManager.TYPE_WIFI) {
                netType = 1;
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
                netType = getNetWorkClass(YDApiClient.INSTANCE.getContext());
            }
            return netType;
        } else {
            return 0;
        }
    }

    /**
     * Radio technologies are grouped as follows: GPRS, EDGE, CDMA, 1xRTT and iDEN give 2; the
     * UMTS, EVDO, HSPA and eHRPD family give 3; LTE gives 4. Any type not listed gives 1, the same
     * code as Wi-Fi.
     */
    public static int getNetWorkClass(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        switch (telephonyManager.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return 2;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return 2;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return 2;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return 2;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 2;

            case TelephonyManager.NETWORK_TYPE_UMTS:
                return 3;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return 3;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return 3;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return 3;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return 3;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return 3;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return 3;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return 3;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return 3;

            case TelephonyManager.NETWORK_TYPE_LTE:
                return 4;

            default:

                return 1;
        }

    }

    /**
     * The codes are 1 for Chinese locales other than exactly zh_HK or zh_TW, 2 for those two, 3
     * for any English locale, and 4 for everything else or an empty string. Only exact strings get
     * 2, so a zh_TW locale with a script suffix in its string gets 1.
     */
    public static int getSystemLanguage() {
        String language = Locale.getDefault().toString();
        int deviceLanguage = 0;
        if (StringUtils.isEmptyOrNull(language)) {
            deviceLanguage = 4;
        } else if (language.startsWith("zh")) {
            if ("zh_HK".equals(language) || "zh_TW".equals(language)) {
                deviceLanguage = 2;
            } else {
                deviceLanguage = 1;
            }
        } else if (language.startsWith("en")) {
            deviceLanguage = 3;
        } else {
            deviceLanguage = 4;
        }
        return deviceLanguage;
    }
}

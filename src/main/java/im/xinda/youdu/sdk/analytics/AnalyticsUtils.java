/*
 * Helpers for analytics: naming and appending to the per-day event file, classifying the mobile
 * network generation, judging whether the device is 32- or 64-bit, and generating hexadecimal
 * request ids. AnalyticsModel writes each event through appendEventDataToCurrentEventFile and
 * uploads the file named by getTodayFile. The architecture check tries three sources in turn, and
 * the id joins the current time with random bytes.
 */
package im.xinda.youdu.sdk.analytics;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Pair;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.lib.utils.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class AnalyticsUtils {

    public static String getTodayFile() {
        return getDateString(0);
    }

    /**
     * day is an offset from today: 0 names today's file and -1 yesterday's, each as yyyy-MM-dd.dat
     * under the analytics directory.
     */
    private static String getDateString(int day) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, day);
        return FileUtils.combineFilePath(FileUtils.getAnalyticsFilePath(), format.format(cal.getTime()) + ".dat");
    }


    /**
     * Each pair with a non-empty value becomes key=value, pairs are joined by & and the line ends
     * with a newline. The & test uses the index, not whether a later pair is kept, so
     * [(a,1),(b,empty)] writes "a=1&".
     */
    public static boolean appendEventDataToCurrentEventFile(List<Pair<String, String>> params) {

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < params.size(); i++) {
            Pair<String, String> pair = params.get(i);
            if (!StringUtils.isEmptyOrNull(pair.second)) {
                sb.append(pair.first);
                sb.append("=");
                sb.append(pair.second);

                if (i < params.size() - 1) {
                    sb.append("&");
                }
            }
        }
        sb.append("\n");


        StringBuilder data = sb;
        // An empty list writes nothing and returns false; otherwise the result is true, including
        // when the write below fails and the IOException is only printed.
        if (params.isEmpty()) {
            return false;
        }

        String target = data.toString();

        FileOutputStream output = null;
        try {
            //check file
            String todayFileName = getTodayFile();
            File dir = new File(FileUtils.getAnalyticsFilePath());
            if (!dir.exists()) {
                // Creates the analytics directory on first use so the FileOutputStream can create
                // the file.
                dir.mkdirs();

            }

            File file = new File(FileUtils.combineFilePath(FileUtils.getAnalyticsFilePath(), FileUtils.getFileName(todayFileName)));

            //update file
            output = new FileOutputStream(file, true);
            output.write(target.getBytes());
            output.flush();
            output.close();
        } catch (IOException e) {
            // ToDo 记录异常日志
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Maps the telephony network type to a generation number: 2, 3 or 4, and 1 for any type not
     * listed, including unknown. Needs a non-null YDApiClient context and telephony service.
     */
    public static int getNetworkType() {

        TelephonyManager mTelephonyMgr = (TelephonyManager) YDApiClient.INSTANCE.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);

        int netType = mTelephonyMgr.getNetworkType();

        switch (netType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN: {
                // 2G
                return 2;
            }

            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP: {
                // 3G
                return 3;
            }

            case TelephonyManager.NETWORK_TYPE_LTE:
                // 4G
                return 4;

            default: {
                // other
                return 1;
            }

        }
    }

    /**
     * Returns "64" at the first positive sign from the ro.product.cpu.abilist64 property, the
     * first line of /proc/cpuinfo, or the libc ELF headers, checked in that order, and "32"
     * otherwise.
     */
    public static String getArchType(Context context) {
        String abi = "32";
        String abiStr = getSystemProperty("ro.product.cpu.abilist64", "");
        if (abiStr.length() > 0) {
            abi = "64";
        } else {
            if (isCPUInfo64()) {
                abi = "64";
            } else {
                if (isLibc64()) {
                    abi = "64";
                }
            }
        }
        return abi;
    }
    /**
     * Reads a property through reflection on android.os.SystemProperties.get. The call itself
     * passes an empty default; defaultValue is returned only when reflection throws.
     */
    private static String getSystemProperty(String key,
                                            String defaultValue) {
        String value = defaultValue;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            value = (String) (get.invoke(c, key, ""));
        } catch (Exception e) {

        }
        return value;
    }

    /**
     * Only the first line is read, lower-cased; a line such as "Processor : AArch64" contains
     * arch64 and gives true. Any read error gives false.
     */
    private static boolean isCPUInfo64() {
        File fi = new File("/proc/cpuinfo");
        if (fi == null || !fi.exists()) {
            return false;
        }
        FileInputStream fis = null;
        BufferedReader bufferReader = null;
        try {
            fis = new FileInputStream(fi);
            bufferReader = new BufferedReader(new InputStreamReader(fis), 512);
            String line = bufferReader.readLine();
            if (line != null && line.length() > 0) {
                return line.toLowerCase(Locale.US).contains("arch64");
            }
        } catch (Throwable e) {
        } finally {
            try {
                if (bufferReader != null) {
                    bufferReader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Checks /system/lib/libc.so, then /system/lib64/libc.so. In the ELF identification bytes,
     * index 4 is the file class and 2 marks a 64-bit object.
     */
    private static boolean isLibc64() {
        byte[] elfhead = null;
        File fi = new File("/system/lib/libc.so");
        if (fi.exists()) {
            elfhead = readELFHeadrIndentArray(fi);
            if (elfhead != null && elfhead[4] == 2) {
                return true;
            }
        }
        fi = new File("/system/lib64/libc.so");
        if (fi.exists()) {
            elfhead = readELFHeadrIndentArray(fi);
            if (elfhead != null && elfhead[4] == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first 16 bytes of the file, or null when the file is missing, a read throws, or
     * a single read returns fewer than 16 bytes.
     */
    private static byte[] readELFHeadrIndentArray(File fileName) {
        if (fileName == null || !fileName.exists()) {
            return null;
        }
        int result = -1;
        FileInputStream fis = null;
        byte[] elfhead = new byte[16];
        try {
            fis = new FileInputStream(fileName);
            result = fis.read(elfhead, 0, 16);
            if (result == 16) {
                return elfhead;
            }
        } catch (Throwable e) {
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The id is 4 bytes of Unix seconds, big-endian, followed by 16 random bytes, giving 20 bytes
     * and 40 lowercase hex characters; a timestamp of 0x01020304 starts the id with 01020304.
     */
    public static String genRid() {
        int ts = (int) (System.currentTimeMillis() / 1000L);
        byte[] bts = randomBytes();
        return getHexString(unitByteArray(intToByteArray(ts), bts));
    }

    /**
     * Holds the SecureRandom in a nested class so it is created on first use; class initialisation
     * makes that creation thread-safe.
     */
    private static class Holder {

        static final SecureRandom random = new SecureRandom();
    }


    private static byte[] randomBytes() {
        byte[] arrby = new byte[16];
        Holder.random.nextBytes(arrby);
        // Byte 6 keeps its low 4 bits and gets bit 0x40 set; byte 8 keeps its low 6 bits and gets
        // its top bit set.
        arrby[6] = (byte) (arrby[6] & 15);
        arrby[6] = (byte) (arrby[6] | 64);
        arrby[8] = (byte) (arrby[8] & 63);
        arrby[8] = (byte) (arrby[8] | 128);
        return arrby;
    }

    private static byte[] unitByteArray(byte[] byte1, byte[] byte2) {
        byte[] byte3 = new byte[byte1.length + byte2.length];
        System.arraycopy(byte1, 0, byte3, 0, byte1.length);
        System.arraycopy(byte2, 0, byte3, byte1.length, byte2.length);
        return byte3;
    }

    private static String getHexString(byte[] b) {
        String result = "";
        for (int i = 0; i < b.length; ++i) {
            // Masking with 255 stops sign extension, so byte -1 becomes "ff" rather than
            // "ffffffff"; one-digit values get a leading 0, e.g. 10 becomes "0a".
            String hex = Integer.toHexString(b[i] & 255);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            result = result + hex;
        }
        return result;
    }

    /**
     * Big-endian: the highest byte comes first, so 0x01020304 gives {1, 2, 3, 4}.
     */
    private static byte[] intToByteArray(int i) {
        return new byte[]{(byte) (255 & i >> 24), (byte) (255 & i >> 16), (byte) (255 & i >> 8), (byte) (255 & i >> 0)};
    }
}

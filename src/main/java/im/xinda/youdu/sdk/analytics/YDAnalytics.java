/*
 * Defines the analytics contract and the event records it writes. getInstance binds the singleton
 * to AnalyticsModel on first use; a caller takes a key from analyticStart and hands it back with a
 * filled EventInfo to analyticsEnd, while login uses loginStart and loginEnd. Each EventInfo
 * subclass builds its line by taking the base list of common fields and appending its own, so a
 * line always holds the common fields first and the event-specific ones after.
 */
package im.xinda.youdu.sdk.analytics;

import android.util.Pair;

import im.xinda.youdu.sdk.lib.utils.DeviceUtils;
import im.xinda.youdu.sdk.lib.utils.PackageUtils;
import im.xinda.youdu.sdk.impl.YDApiClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Usage analytics: events are timed between a start and an end call and appended, one line of
 * "key=value&..." per event, to the day's file that AnalyticsModel uploads.
 */
public abstract class YDAnalytics {

    /**
     * Set on the first getInstance call and kept from then on.
     */
    private static YDAnalytics instance;

    /**
     * Synchronized so that threads racing on the first call all get the same object.
     */
    public static synchronized YDAnalytics getInstance() {
        if (instance == null) {
            instance = AnalyticsModel.getInstance();
        }
        return instance;
    }

    // returns the key to pass to analyticsEnd
    public abstract String analyticStart();

    public abstract void analyticsEnd(String key, EventInfo info);

    public abstract void loginStart(int loginMode);

    public abstract void loginEnd(int errorCode);

    public enum EventType {
        LOGIN,
        MESSAGE
    }

    public enum EventContentType {
        PLAIN_TEXT,
        IMG_TEXT,
        FILE,
        VOTE,
        REVOCATION,
        LOCATION,
        SMS,
        AT,
        VOICE,
        COMPOUND_MESSAGES,
        APP_FILE,
        APP_TEXT,
        APP_IMG,
        VOIP
    }

    /**
     * eventType and time stay null and 0 until their setters run.
     */
    public static class EventInfo {
        private EventType eventType;
        private long time;

        public EventType getEventType() {
            return eventType;
        }

        public void setEventType(EventType eventType) {
            this.eventType = eventType;
        }

        public long getTime() {
            return time;
        }

        // time the event took, ms
        public void setTime(long time) {
            this.time = time;
        }

        /**
         * event is the lowercase enum name ("login", "message", or "" when unset); ts is in
         * seconds, so 123456789 ms becomes "123456"; net comes from AnalyticsUtils.
         */
        public List<Pair<String, String>> generateParams() {
            List<Pair<String, String>> params = new ArrayList<>();
            params.add(new Pair<>("rid", AnalyticsUtils.genRid()));
            params.add(new Pair<>("event", eventType == null ? "" : eventType.name().toLowerCase()));
            params.add(new Pair<>("ts", String.valueOf(System.currentTimeMillis() / 1000L)));
            params.add(new Pair<>("time", String.valueOf(time)));
            params.add(new Pair<>("net", String.valueOf(AnalyticsUtils.getNetworkType())));
            // The three context fields are added in order and the try stops at the first one that
            // throws, so if devId fails, ver is kept but devId and arch are dropped.
            try {
                params.add(new Pair<>("ver", PackageUtils.getVersionName(YDApiClient.INSTANCE.getContext())));
                params.add(new Pair<>("devId", DeviceUtils.getDeviceIdFromLocal(YDApiClient.INSTANCE.getContext())));
                params.add(new Pair<>("arch", AnalyticsUtils.getArchType(YDApiClient.INSTANCE.getContext())));
            } catch (Exception ignored) {
                // no context yet: the common fields are optional
            }
            return params;
        }
    }

    /**
     * Adds the login result after the common fields: is_success as "1" or "0", and err_co and
     * login_mode as given.
     */
    public static class LoginEventInfo extends EventInfo {
        private boolean is_success;
        private int err_co;
        private int login_mode;

        public void setIs_success(boolean is_success) {
            this.is_success = is_success;
        }

        public void setErr_co(int err_co) {
            this.err_co = err_co;
        }

        public void setLogin_mode(int login_mode) {
            this.login_mode = login_mode;
        }

        @Override
        public List<Pair<String, String>> generateParams() {
            List<Pair<String, String>> params = super.generateParams();
            params.add(new Pair<>("is_success", is_success ? "1" : "0"));
            params.add(new Pair<>("err_co", String.valueOf(err_co)));
            params.add(new Pair<>("login_mode", String.valueOf(login_mode)));
            return params;
        }
    }

    /**
     * Adds message details after the common fields; every int and long value defaults to 0 when
     * its setter is not called.
     */
    public static class MsgEventInfo extends EventInfo {
        private EventContentType contentType;
        private String subtype;
        private boolean is_success;
        private boolean is_receipt;
        private int err_co;
        private int number;
        private int size;
        private long use_time;

        public void setContentType(EventContentType contentType) {
            this.contentType = contentType;
        }

        // name of the content type, "" if not set
        public String getType() {
            return contentType == null ? "" : contentType.name();
        }

        public void setSubtype(String subtype) {
            this.subtype = subtype;
        }

        public void setIs_success(boolean is_success) {
            this.is_success = is_success;
        }

        public void setIs_receipt(boolean is_receipt) {
            this.is_receipt = is_receipt;
        }

        public void setErr_co(int err_co) {
            this.err_co = err_co;
        }

        // members of the session
        public void setNumber(int number) {
            this.number = number;
        }

        // text length or file size
        public void setSize(int size) {
            this.size = size;
        }

        // voice/video length, or call duration for VoIP
        public void setUse_time(long use_time) {
            this.use_time = use_time;
        }

        @Override
        public List<Pair<String, String>> generateParams() {
            List<Pair<String, String>> params = super.generateParams();
            // Lowercase content type, e.g. IMG_TEXT gives "img_text", or "" when no type was set.
            params.add(new Pair<>("type", getType().toLowerCase()));
            // Passed as set, so the value is null when setSubtype was never called.
            params.add(new Pair<>("subtype", subtype));
            params.add(new Pair<>("is_success", is_success ? "1" : "0"));
            params.add(new Pair<>("is_receipt", is_receipt ? "1" : "0"));
            params.add(new Pair<>("err_co", String.valueOf(err_co)));
            params.add(new Pair<>("number", String.valueOf(number)));
            params.add(new Pair<>("size", String.valueOf(size)));
            params.add(new Pair<>("use_time", String.valueOf(use_time)));
            return params;
        }
    }
}

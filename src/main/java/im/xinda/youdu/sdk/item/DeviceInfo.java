/*
 * Holds one logged-in device entry. setDeviceId compares the id with this device's IMEI to mark
 * the current device, and setLoginTime scales the given time by 1000. compareTo sorts entries by
 * login time, newest first, and showWipe combines the current-device mark with flag.
 */
package im.xinda.youdu.sdk.item;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.utils.DeviceUtils;

public class DeviceInfo implements Comparable<DeviceInfo> {

    private String deviceId;
    private int deviceType;
    private String deviceName;
    private String deviceLabel;
    private long loginTime;
    private boolean isCurrentDevice;
    private int flag;
    
    public boolean isCurrentDevice() {
        return isCurrentDevice;
    }

    public void setCurrentDevice(boolean isCurrentDevice) {
        this.isCurrentDevice = isCurrentDevice;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;

        // deviceId must not be null here. The mark is only ever set to true, so a later different
        // id does not clear it.
        String imei = DeviceUtils.getImei(YDApiClient.INSTANCE.getContext());
        if (deviceId.equals(imei)) {
            isCurrentDevice = true;
        }
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceLabel() {
        return deviceLabel;
    }

    public void setDeviceLabel(String deviceLabel) {
        this.deviceLabel = deviceLabel;
    }

    public long getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(long loginTime) {
        // Stores 1000 times the argument, e.g. 5 becomes 5000, and getLoginTime returns the scaled
        // value.
        this.loginTime = 1000L * loginTime;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    /**
     * Wipe is offered only for devices other than this one whose flag is 0.
     */
    public boolean showWipe() {
        return !this.isCurrentDevice()
                && this.getFlag() == 0;
    }

    @Override
    public int compareTo(DeviceInfo another) {
        if (this.loginTime < another.getLoginTime()) {
            return 1;
        } else if (this.loginTime > another.getLoginTime()) {
            return -1;
        }
        return 0;
    }
}

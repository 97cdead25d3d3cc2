/*
 * Describes one logged-in client device of the account: its client type code, login state and
 * time, device id, version, and whether it is the current device. It is serializable and orders
 * itself so that sorting a list puts the most recent login first.
 */
package im.xinda.youdu.sdk.item;

import java.io.Serializable;

public class ClientItem implements Serializable,Comparable {
    public static final int TYPE_PC = 0;
    public static final int TYPE_IPHONE = 1;
    public static final int TYPE_IPAD = 2;
    public static final int TYPE_ANDROIDPHONE = 3;
    public static final int TYPE_ANDROIDPAD = 4;
    public static final int TYPE_MAC = 5;
    public static final int TYPE_WEB = 6;
    public static final int TYPE_WECHAT = 7;
    public static final int TYPE_RTX= 8;
    public static final int HUAWEI = 9;
    public static final int XIAOMI = 10;
    public static final int MEIZU = 11;
    private int clienType;
    private int loginState;
    private long loginTime;
    private String deviceId;
    private String version;
    private boolean isCurrentDevice;

    public int getClienType() {
        return clienType;
    }

    public void setClienType(int clientType) {
        this.clienType = clientType;
    }

    public int getLoginState() {
        return loginState;
    }

    public void setLoginState(int loginState) {
        this.loginState = loginState;
    }

    public long getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(long loginTime) {
        this.loginTime = loginTime;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isCurrentDevice() {
        return isCurrentDevice;
    }

    public void setCurrentDevice(boolean currentDevice) {
        isCurrentDevice = currentDevice;
    }

    /**
     * Sorts by login time descending, then by client type ascending. For example, logins at 200
     * and 100 put the 200 entry first, and equal times put type 1 before type 3. The argument must
     * be a ClientItem, or the cast throws ClassCastException.
     */
    @Override
    public int compareTo(Object another) {
        ClientItem ClientItem = (ClientItem) another;
        if(loginTime<ClientItem.getLoginTime()){
            return 1;
        }else if(loginTime>ClientItem.getLoginTime()){
            return -1;
        }else{
            if(clienType < ClientItem.clienType){
                return -1;
            }else if(clienType > ClientItem.clienType){
                return 1;
            }else{
                return 0;
            }
        }
    }
}

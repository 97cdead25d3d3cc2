/*
 * Holds one configurable switch with a numeric value and tip text; onOff decides whether it is
 * hidden or enabled.
 */
package im.xinda.youdu.sdk.item;

import java.io.Serializable;

public class CommonConfig implements Serializable {
    private int onOff;  //0：关闭；1：开启；-1：隐藏
    private int value;
    private String tip;

    public CommonConfig() {
    }

    public boolean isHide() {return this.onOff == -1;}

    public boolean isEnable() {return this.onOff == 1;}

    public void setOnOff(int onOff){ this.onOff = onOff;}

    /**
     * Treats value as megabytes; for example, 5 gives 5 * 1024 * 1024 = 5242880 bytes.
     */
    public long getValueByMB() {
        return this.value * 1024 * 1024L;
    }
    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }
}

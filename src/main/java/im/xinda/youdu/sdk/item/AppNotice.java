/*
 * A plain bean with no logic. The count defaults to 0 and the strings to null, and the setters
 * accept any value, negative counts included.
 */
package im.xinda.youdu.sdk.item;

// 应用通知: 应用的未读数和提示文字; 以 JSON 数组缓存在 ACache
public class AppNotice {

    private String appId;

    private int count;

    private String tip;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }
}

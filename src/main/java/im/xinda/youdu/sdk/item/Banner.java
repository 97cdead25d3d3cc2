/*
 * Holds the work panel banner's display name, image file id and type code, plus whether the values
 * came from the network. Only the type affects whether the banner is shown.
 */
package im.xinda.youdu.sdk.item;

// 工作台横幅, 来自通用配置 "ydEntAppWorkPanel": {"text","fileId","type"}
public class Banner {

    public static final int TYPE_DEFAULT = 0; // 默认横幅
    public static final int TYPE_CUSTOM = 1;  // 自定义图片
    public static final int TYPE_HIDE = 2;    // 不显示

    private String appName;

    private String fileId;

    /**
     * Defaults to TYPE_DEFAULT. Any value other than TYPE_HIDE counts as shown, unknown values
     * included.
     */
    private int type = TYPE_DEFAULT;

    // false: 取自本地缓存的配置
    private boolean netWork = true;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * True by default. It is false only when a caller sets it for values read from the local
     * cache.
     */
    public boolean isNetWork() {
        return netWork;
    }

    public void setNetWork(boolean netWork) {
        this.netWork = netWork;
    }

    /**
     * Only TYPE_HIDE hides the banner. For example, type 1 and an unknown type 5 both return true.
     */
    public boolean show() {
        return type != TYPE_HIDE;
    }
}

/*
 * Pairs a menu icon resource id with a tag string.
 */
package im.xinda.youdu.sdk.item;

/*
 * 菜单信息类
 */
public class MenuInfo {
    public int iconId;
    public String tag;

    public MenuInfo(int iconId, String tag) {
        this.iconId = iconId;
        this.tag = tag;
    }
}

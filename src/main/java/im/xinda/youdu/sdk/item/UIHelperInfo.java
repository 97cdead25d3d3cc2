/*
 * Holds a contact card's title, phone and QQ entries plus help links kept as two parallel lists,
 * where index i of titles pairs with index i of urls.
 */
package im.xinda.youdu.sdk.item;

import java.util.ArrayList;
import java.util.List;

// 助手的联系方式卡片: 电话、QQ 和一组帮助链接(titles 与 urls 一一对应)
public class UIHelperInfo {

    private String title;
    private String mobileTitle;
    private String mobile;
    private String qqTitle;
    private String qq;
    /**
     * Both lists start empty and the setters replace null with a new empty list, so the getters
     * never return null.
     */
    private List<String> titles = new ArrayList<>();
    private List<String> urls = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMobileTitle() {
        return mobileTitle;
    }

    public void setMobileTitle(String mobileTitle) {
        this.mobileTitle = mobileTitle;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getQqTitle() {
        return qqTitle;
    }

    public void setQqTitle(String qqTitle) {
        this.qqTitle = qqTitle;
    }

    public String getQq() {
        return qq;
    }

    public void setQq(String qq) {
        this.qq = qq;
    }

    public List<String> getTitles() {
        return titles;
    }

    public void setTitles(List<String> titles) {
        // The given list is stored as is, not copied, so later changes by the caller show here;
        // lists of different lengths break the pairing with urls.
        this.titles = titles != null ? titles : new ArrayList<String>();
    }

    public List<String> getUrls() {
        return urls;
    }

    public void setUrls(List<String> urls) {
        this.urls = urls != null ? urls : new ArrayList<String>();
    }

    /**
     * Appends to both lists together, which keeps them the same length and aligned.
     */
    public void addLink(String title, String url) {
        titles.add(title);
        urls.add(url);
    }
}

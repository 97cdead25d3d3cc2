/*
 * Holds one help link as a title and a URL, filled either through the two-argument constructor or
 * through the no-argument constructor and setters.
 */
package im.xinda.youdu.sdk.item;

// 关于页的帮助链接
public class HelpInfo {

    private String title;

    private String url;

    public HelpInfo() {
    }

    public HelpInfo(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

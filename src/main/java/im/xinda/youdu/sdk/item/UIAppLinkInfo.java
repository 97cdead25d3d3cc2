/*
 * Represents one link entry of an app message, built from a fastjson object or filled through
 * setters. The JSON constructor accepts two key spellings for subtitle, summary, media id and
 * params via firstOf. getSummary turns a missing summary into an empty string.
 */
package im.xinda.youdu.sdk.item;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.sdk.lib.utils.StringUtils;

// 应用消息中的一条图文链接(单图文/多图文/紧凑链接)
public class UIAppLinkInfo {

    /**
     * These are the values expected in linkType; other values are not rejected, including the 0
     * that a missing key gives.
     */
    public static final int LINK_TYPE_VIEW = 1;  // 查看全文
    public static final int LINK_TYPE_WRITE = 2; // 立即填写

    private String title;
    private String subTitle;
    private String summary;
    private String tips;
    // 封面图的文件 id
    private String mediaId;
    private String articleId;
    private String url;
    // 打开应用网页时带上的参数
    private String params;
    private int linkType;

    public UIAppLinkInfo() {
    }

    public UIAppLinkInfo(JSONObject json) {
        // Null input leaves all fields unset: strings null and linkType 0.
        if (json == null) {
            return;
        }
        title = json.getString("title");
        subTitle = firstOf(json, "subTitle", "subtitle");
        summary = firstOf(json, "summary", "digest");
        tips = json.getString("tips");
        mediaId = firstOf(json, "mediaId", "media_id");
        articleId = json.getString("articleId");
        url = json.getString("url");
        params = firstOf(json, "params", "param");
        // getIntValue returns 0 when the key is absent, so linkType 0 matches neither constant.
        linkType = json.getIntValue("linkType");
    }

    /**
     * Returns the value under key, else the value under other; for example {"digest":"d"} with
     * summary/digest yields "d", and the result is null when both are absent.
     */
    private static String firstOf(JSONObject json, String key, String other) {
        String value = json.getString(key);
        return value != null ? value : json.getString(other);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    // 不为 null
    public String getSummary() {
        // A null or empty stored value both return "", so callers cannot tell them apart.
        return StringUtils.isEmptyOrNull(summary) ? "" : summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getArticleId() {
        return articleId;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public int getLinkType() {
        return linkType;
    }

    public void setLinkType(int linkType) {
        this.linkType = linkType;
    }
}

/*
 * Holds a text message's raw content, the link entries found in it and the styled builder used to
 * display it.
 */
package im.xinda.youdu.sdk.item;

import android.text.SpannableStringBuilder;

import java.util.ArrayList;

public class UITextInfo {
    private String content;
    private ArrayList<UILinkInfo> linkInfos;
    private SpannableStringBuilder builder;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public ArrayList<UILinkInfo> getLinkInfos() {
        return linkInfos;
    }

    public void setLinkInfos(ArrayList<UILinkInfo> linkInfos) {
        this.linkInfos = linkInfos;
    }

    public void addUILinkInfo(int start, String content, String id, int type) {
        // Wraps the start offset, text, id and type in a new UILinkInfo and appends it through the
        // overload below.
        addUILinkInfo(new UILinkInfo(start, content, id, type));
    }

    public void addUILinkInfo(UILinkInfo info) {
        // The list is created on the first add, so getLinkInfos returns null until a link is added
        // or a list is set.
        if (null == linkInfos) {
            linkInfos = new ArrayList<UILinkInfo>();
        }
        linkInfos.add(info);
    }

    public void setBuilder(SpannableStringBuilder builder) {
        this.builder = builder;
    }

    public SpannableStringBuilder getTextBuilder() {
        return builder;
    }
}

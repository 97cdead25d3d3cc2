/*
 * Describes one custom chat menu entry and the message kinds it applies to. setMenuType parses a
 * comma-separated list into the compatibleType bit mask. convertMsgType maps a message type code
 * onto the same bits, and isCompatible ANDs the two. So a caller converts a message's type first,
 * then asks each menu whether it matches. The remaining fields are plain display and launch data.
 */
package im.xinda.youdu.sdk.item;

import android.graphics.drawable.Drawable;

import im.xinda.youdu.sdk.lib.utils.StringUtils;

import java.io.Serializable;

/**
 * 自定义对话框菜单类
 */
public class CustomChatMenuItem extends IChatMenuItem implements Serializable {
    private Drawable imgRes;
    //逗号分隔的兼容消息类型，如 text,complex,file
    private String menuType;
    /**
     * Each flag is its own bit so several can be OR-ed together into compatibleType.
     */
    public static final int MENU_TYPE_PLAIN_TEXT = 1;
    public static final int MENU_TYPE_COMPLEX = 2;
    public static final int MENU_TYPE_FILE = 4;
    /**
     * 兼容的消息类型按位记录
     */
    private int compatibleType;
    private String menuUrl;//URL信息
    private int openType;//打开方式
    private int popHeight;//这两个字段分别描述内嵌窗口的长度宽度
    private int popWidth;
    private String menuId;//应用标识
    private String logo;//应用logo URL地址

    public String getMenuType() {
        return menuType;
    }

    public void setMenuType(String menuType) {
        this.menuType = menuType;
        // A null or empty list leaves compatibleType unchanged; any other value rebuilds the mask
        // from zero. Example: "text,FILE" gives 1 | 4 = 5. Tokens are not trimmed, so " file" or
        // unknown words add no bit.
        if (!StringUtils.isEmptyOrNull(menuType)) {
            compatibleType = 0;
            String[] types = menuType.split(",");
            for (int i = 0; i < types.length; i++) {
                if ("text".equalsIgnoreCase(types[i])) {
                    compatibleType |= MENU_TYPE_PLAIN_TEXT;
                }
                if ("complex".equalsIgnoreCase(types[i])) {
                    compatibleType |= MENU_TYPE_COMPLEX;
                }
                if ("file".equalsIgnoreCase(types[i])) {
                    compatibleType |= MENU_TYPE_FILE;
                }
            }
        }
    }
    /**
     * True when msgType shares a bit with the mask, e.g. 4 against mask 5 is true, 2 against 5 is
     * false, and 0 never matches.
     */
    public boolean isCompatible(int msgType){
        return (msgType & compatibleType) != 0;
    }
    public int getCompatibleType() {
        return compatibleType;
    }

    public String getMenuUrl() {
        return menuUrl;
    }

    public void setMenuUrl(String menuUrl) {
        this.menuUrl = menuUrl;
    }

    public int getOpenType() {
        return openType;
    }

    public void setOpenType(int openType) {
        this.openType = openType;
    }

    public int getPopHeight() {
        return popHeight;
    }

    public void setPopHeight(int popHeight) {
        this.popHeight = popHeight;
    }

    public int getPopWidth() {
        return popWidth;
    }

    public void setPopWidth(int popWidth) {
        this.popWidth = popWidth;
    }

    public String getMenuId() {
        return menuId;
    }

    public void setMenuId(String menuId) {
        this.menuId = menuId;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setImgRes(Drawable imgRes) {
        this.imgRes = imgRes;
    }

    public Drawable getImgRes() {
        return imgRes;
    }
    //把消息类型映射为菜单兼容类型
    public static int convertMsgType(int youduMessageType){
        // Codes not listed return 0, which isCompatible treats as matching no menu.
        switch (youduMessageType){
            case 0:
                return CustomChatMenuItem.MENU_TYPE_PLAIN_TEXT;
            case 1:
            case 5:
                return CustomChatMenuItem.MENU_TYPE_COMPLEX;
            case 2:
            case 9:
                return CustomChatMenuItem.MENU_TYPE_FILE;
            default:
                return 0;
        }
    }
}

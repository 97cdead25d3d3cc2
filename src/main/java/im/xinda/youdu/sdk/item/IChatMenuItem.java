/*
 * Base for chat menu entries that only stores a menu name. Subclasses pass the name to the
 * protected constructor or set it later.
 */
package im.xinda.youdu.sdk.item;

/**
 * 对话框扩展菜单抽象类，主要提供菜单名称标识
 */
public abstract class IChatMenuItem {
    private String menuName;

    protected IChatMenuItem(String menuName) {
        this.menuName = menuName;
    }

    public IChatMenuItem() {
    }

    public String getMenuName() {
        return menuName;
    }

    public void setMenuName(String menuName) {
        this.menuName = menuName;
    }
}

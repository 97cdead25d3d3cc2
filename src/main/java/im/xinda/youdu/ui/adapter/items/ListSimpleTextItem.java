/*
 * List entry extending Item with one public, mutable subtitle string.
 */
package im.xinda.youdu.ui.adapter.items;

import im.xinda.youdu.ui.adapter.base.Item;

public class ListSimpleTextItem extends Item {

    public String subTitle;

    /**
     * Protected, so only subclasses or same-package code can construct it.
     */
    protected ListSimpleTextItem() {
        super("", false, false);
    }

}

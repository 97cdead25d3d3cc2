/*
 * Holds only the category type string, which stays null until set.
 */
package im.xinda.youdu.sdk.datastructure.searchresult;

// "查看更多"行, type 为结果分类(如 "1.result_contacts")
public class SearchFooterItem extends SearchItem {

    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

}

/*
 * Holds the text and the drawable resource id for one category heading. The id is 0 until set.
 */
package im.xinda.youdu.sdk.datastructure.searchresult;

// 结果分类的标题行
public class SearchHeaderItem extends SearchItem {

    private String title;

    private int drawableId;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getDrawableId() {
        return drawableId;
    }

    public void setDrawableId(int drawableId) {
        this.drawableId = drawableId;
    }

}

/*
 * A view-side target that the loaders fill. They set its uri and then either a default Drawable or
 * a loaded Bitmap, along with hints for selection and frequent-contact marking. The default
 * methods let implementations ignore borders, common marking and download progress.
 */
package im.xinda.youdu.sdk.loader;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public interface Thumbnail {
    String getUri();
    void setUri(String uri);
    void setDrawable(Drawable drawable);
    void setBitmap(Bitmap bitmap, boolean isLarge);
    /**
     * hint:
     * 此方法请不要调用，由UI层回调上来的。
     * 调用请用下面方法，再进行处理:{@link im.xinda.youdu.sdk.loader.Thumbnail#setBitmap(Bitmap, boolean)}
     *          {@link im.xinda.youdu.sdk.loader.Thumbnail#setCommon(boolean)}
     * @param select
     */
    void setSelect(boolean select);
    //边框粗细
    default void setBorderWidth(int dp) {
    }
    //边框颜色
    default void setBorderColor(int color) {
    }
    default boolean isLarge() {
        return false;
    }
    /**
     * 如果是常用联系人，显示
     * @param common
     */
    default void setCommon(boolean common) {
    }

    default void onDownloading() {}
}

package im.xinda.youdu.sdk.loader;

import android.graphics.drawable.Drawable;
import android.util.Pair;

/**
 * Callbacks a loader uses per size type. By default nothing is downloaded, no path is given and
 * every uri may load.
 */
public interface LoaderHelper {

    /**
     * 获取默认图
     */
    Drawable defaultDrawable(int sizeType);

    /**
     * if return true, will search and cache
     */
    default boolean download(String path, int sizeType) {
        return false;
    }

    /**
     * return path for flag
     */
    default Pair<String, Boolean> getPath(String uri, int sizeType) {
        return null;
    }

    /**
     * if return true ,the uri will be load
     */
    default boolean canLoad(String uri) {
        return true;
    }

    default boolean isSelected(String uri) {
        return false;
    }
}

package im.xinda.youdu.ui.widget;

import com.zhihu.matisse.filter.Filter;

/**
 * Matisse filter for the picture picker: GIFs must be at least minWidth x minHeight pixels and at most
 * maxSize bytes.
 */
public class GifSizeFilter extends Filter {

    private final int minWidth;
    private final int minHeight;
    private final int maxSize;

    public GifSizeFilter(int minWidth, int minHeight, int maxSizeInBytes) {
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.maxSize = maxSizeInBytes;
    }

    /** Whether a GIF of that size and byte count may be picked. */
    public boolean accept(int width, int height, long size) {
        return width >= minWidth && height >= minHeight && size <= maxSize;
    }
}

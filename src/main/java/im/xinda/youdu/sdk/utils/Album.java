package im.xinda.youdu.sdk.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A named, ordered list of images (a folder of the gallery, or all of it).
 */
public class Album {

    private final List<Image> imageList = new ArrayList<>();
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Image get(int index) {
        return imageList.get(index);
    }

    public int size() {
        return imageList.size();
    }

    public void pushBack(Image image) {
        imageList.add(image);
    }

    /** The backing list; changes to it change the album. */
    public List<Image> getImageList() {
        return imageList;
    }

    public Image getFirstImage() {
        // Returns null for an empty album.
        return imageList.isEmpty() ? null : imageList.get(0);
    }

    /** Newest first. */
    public void sort() {
        Collections.sort(imageList, new Comparator<Image>() {
            @Override
            public int compare(Image a, Image b) {
                // b before a gives descending time. Collections.sort is stable, so equal times
                // keep their insertion order.
                return Long.compare(b.time, a.time);
            }
        });
    }
}

/*
 * Shows the files of one Album as grid cells, each an ImageOneItem whose picture ImageLoader loads
 * from the file path. A null album gives an empty grid. setAlbum only swaps the field without
 * notifying, so the caller must trigger a refresh.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import im.xinda.youdu.sdk.loader.ImageLoader;
import im.xinda.youdu.sdk.utils.Album;
import im.xinda.youdu.sdk.utils.Image;
import im.xinda.youdu.ui.widget.ImageOneItem;

public class AlbumAdapter extends BaseAdapter {

    private final Context context;
    private Album album;
    private boolean isSingle;

    public AlbumAdapter(Context context, Album album, boolean isSingle) {
        this.isSingle = isSingle;
        this.context = context;
        this.album = album;
    }

    public void setAlbum(Album album) {
        this.album = album;
    }

    @Override
    public int getCount() {
        if(album==null) return 0;
        return album.size();
    }

    @Override
    public Image getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageOneItem item;
        // New cells fill the whole space the grid gives them; a recycled view is cast back, since
        // getView only ever returns ImageOneItem cells.
        if (convertView == null) {
            item = new ImageOneItem(context,isSingle);
            item.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        } else {
            item = (ImageOneItem) convertView;
        }
        // The kind of file comes only from the path suffix: ".mp4" counts as video, ".gif" as GIF,
        // anything else as a still image. The first sign flag is set for either kind, the second
        // only for video.
        boolean isVideo = album.get(position).path.endsWith(".mp4");
        boolean isGif = album.get(position).path.endsWith(".gif");
        item.setIsBrowserMode(isSingle);
        item.setSignIcon(isGif || isVideo, isVideo);

        ImageLoader.getInstance().loadImage(item, album.get(position).path, ImageLoader.Flag.ALBUM);

        return item;
    }
}

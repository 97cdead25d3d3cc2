/*
 * Builds a fixed list of album summaries (cover path, name, count) from a map of albums in the
 * constructor, and shows each as a row with cover, name, count and a check mark. The combined
 * album comes first. It is found under the pictures-and-videos name, or under the all-pictures
 * name when that key is missing. The map loop skips it so it appears only once, and the other
 * albums follow in the map's iteration order. getItem and isAlbumFirstPath work on cover paths;
 * getName and the check mark work on names.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import im.xinda.youdu.sdk.loader.ImageLoader;
import im.xinda.youdu.sdk.utils.Album;
import im.xinda.youdu.sdk.utils.RUtilsKt;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.activities.AlbumActivity;
import im.xinda.youdu.ui.widget.AsyImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AlbumListAdapter extends BaseAdapter {
    private final Context context;
    private final List<AlbumSummmary> summaryList;

    public AlbumListAdapter(Context context, Map<String, Album> albumMap) {
        this.context = context;
        summaryList = new ArrayList<>();

        // allInOne ends up holding whichever key found the combined album, so the loop below skips
        // exactly that entry.
        String allInOne = RUtilsKt.getString(R.string.pictures_and_videos);

        Album album = albumMap.get(allInOne);
        if (album == null) {
            allInOne = RUtilsKt.getString(R.string.all_pictures);
            album = albumMap.get(allInOne);
        }
        // An empty combined album gets no row, but its key is still skipped below.
        if (album.size() > 0) {
            summaryList.add(new AlbumSummmary(album.getFirstImage().path, album.getName(), album.size()));
        }


        // Every other album is added no matter its size, with its first image as the cover.
        for (Map.Entry<String, Album> entry : albumMap.entrySet()) {
            if (allInOne.equals(entry.getKey())) continue;
            Album subAlbum = entry.getValue();
            summaryList.add(new AlbumSummmary(subAlbum.getFirstImage().path, subAlbum.getName(), subAlbum.size()));
        }
    }

    public String getName(int postion) {
        return summaryList.get(postion).name;
    }

    @Override
    public int getCount() {
        return summaryList.size();
    }

    @Override
    public String getItem(int position) {
        return summaryList.get(position).path;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Linear scan. Returns true when the path is the cover of any listed album, including the
     * combined one.
     */
    public boolean isAlbumFirstPath(String path) {
        for (int i = 0; i < summaryList.size(); i++) {
            if (summaryList.get(i).path.equals(path))
                return true;
        }
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.album_listview_item, parent, false);
            viewHolder.img = (AsyImageView) view.findViewById(R.id.album_listview_item_img);
            viewHolder.name = (TextView) view.findViewById(R.id.album_listview_item_name);
            viewHolder.selected = (ImageView) view.findViewById(R.id.album_listview_item_selected);
            viewHolder.size = (TextView) view.findViewById(R.id.album_listview_item_num);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }

        AlbumSummmary summmary = summaryList.get(position);

        viewHolder.name.setText(summmary.name);
        // The count is made into a string before it goes into the fs_pieces format; for example,
        // 12 is passed as "12".
        viewHolder.size.setText(RUtilsKt.getString(R.string.fs_pieces, summmary.size + ""));

        // The mark is compared by name on each bind, so it follows AlbumActivity.nowName as it is
        // when the row is drawn; two albums with the same name would both be marked.
        viewHolder.selected.setVisibility(summmary.name.equals(AlbumActivity.nowName) ? View.VISIBLE : View.GONE);

        ImageLoader.getInstance().loadImage(viewHolder.img, summmary.path, ImageLoader.Flag.ALBUM);

        return view;
    }

    class ViewHolder {
        AsyImageView img;
        TextView name;
        TextView size;
        ImageView selected;
    }

    /**
     * A snapshot taken in the constructor. Later changes to an Album show only in a newly built
     * adapter.
     */
    class AlbumSummmary {
        String path;
        String name;
        int size;

        AlbumSummmary(String path, String name, int size) {
            this.path = path;
            this.name = name;
            this.size = size;
        }
    }
}

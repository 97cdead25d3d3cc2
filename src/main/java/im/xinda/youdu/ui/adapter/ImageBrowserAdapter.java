/*
 * Shows a RecyclerView grid of album images and videos, split into time groups by header rows, all
 * read from one Album list that this adapter also edits in place when entries are deleted. Binding
 * reads the selectedMode flag and the SelectFileHelper's selected paths to show checkboxes, tints
 * and each group's select/cancel label. Each bound view carries its Image as a tag, so the click
 * handlers can find the entry. A long press outside selection mode starts multi-select with that
 * image selected. A tap in selection mode toggles one path, and a header tap selects or clears a
 * whole group.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import im.xinda.youdu.sdk.loader.ImageLoader;
import im.xinda.youdu.sdk.utils.Album;
import im.xinda.youdu.sdk.utils.File;
import im.xinda.youdu.sdk.utils.Image;
import im.xinda.youdu.sdk.utils.RUtilsKt;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.widget.AsyImageView;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ImageBrowserAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {
    private final Context context;

    private final Album album;

    private boolean selectedMode;

    public ImageBrowserAdapter(Context context, Album album) {
        this.context = context;
        this.album = album;
        selectedMode = false;
    }

    /**
     * Removes deleted paths from the album, then tidies headers that no longer head any items. For
     * each path, only the first entry with that path is removed.
     */
    public void onDeleteSet(Set<String> set) {
        Iterator<String> iterator = set.iterator();
        while (iterator.hasNext()) {
            String p = iterator.next();
            for (int i = 0; i < album.size(); i++) {
                if (album.get(i).path.equals(p)) {
                    notifyItemRemoved(i);
                    album.getImageList().remove(i);
                    break;
                }
            }
        }

        // Drops trailing headers, since a header at the end of the list has no items after it.
        while (album.size() > 0 && album.get(album.size() - 1).isSectionHeader()) {
            notifyItemRemoved(album.size() - 1);
            album.getImageList().remove(album.size() - 1);
        }

        // Of two adjacent headers, the earlier one is empty and is removed; i is stepped back to
        // recheck the new pair. Example: [H0, A, H1, B] with A deleted gives [H0, H1, B], then i=1
        // removes H0, leaving [H1, B].
        for (int i = 1; i < album.size(); i++) {
            if (album.get(i).isSectionHeader() && album.get(i - 1).isSectionHeader()) {
                notifyItemRemoved(i - 1);
                album.getImageList().remove(i - 1);
                i--;
            }
        }
    }

    /**
     * find the file by uri matching
     *
     * @param uri uri of the file
     * @return the file found  or null
     */
    public File findFile(String uri) {
        for (int i = 0; i < album.size(); i++) {
            if (album.get(i).equals(uri)) {
                return album.get(i);
            }
        }
        return null;
    }

    private SelectFileHelper selectFileHelper;

    public void setSelectFileHelper(SelectFileHelper selectFileHelper) {
        this.selectFileHelper = selectFileHelper;
    }

    /**
     * Rebinds every row so checkboxes appear or disappear and header labels update.
     */
    public void setSelectedMode(boolean selectedMode) {
        this.selectedMode = selectedMode;
        notifyItemRangeChanged(0, album.size());
    }

    @Override
    public int getItemViewType(int position) {
        // 1 marks a header row and 0 an image row; onCreateViewHolder maps these same two values
        // to their layouts.
        return album.get(position).isSectionHeader() ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        switch (viewType) {
            case 0:
                View view = LayoutInflater.from(context).inflate(R.layout.album_image_item, viewGroup, false);
                return new ImageItem(view);
            case 1:
                View view2 = LayoutInflater.from(context).inflate(R.layout.file_header_item, viewGroup, false);
                return new Header(view2);
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Image item = album.get(position);
        if (holder instanceof ImageItem) {
            final ImageItem imageItem = Utils.forceTransform(holder);
            // Type 1 entries get the video badge.
            imageItem.videoIcon.setVisibility(item.type == 1 ? View.VISIBLE : View.GONE);
            imageItem.selected.setVisibility(selectedMode ? View.VISIBLE : View.GONE);

            ImageLoader.getInstance().loadImage(imageItem.img, item.path, ImageLoader.Flag.ALBUM);

            // An entry shows as selected only when selection mode is on, a helper is set and the
            // helper holds its path; otherwise any tint from a reused holder is cleared.
            if (!selectedMode || selectFileHelper == null || !selectFileHelper.contain(item.path)) {
                imageItem.img.setColorFilter(null);
                imageItem.selected.setImageResource(R.drawable.checkbox_gallary);
            } else {
                // A half-transparent white overlay (alpha 125 of 255) marks a selected image.
                imageItem.img.setColorFilter(Color.argb(125, 0xFF, 0xFF, 0xFF));
                imageItem.selected.setImageResource(R.drawable.checkbox_click);
            }
            // The Image tag is what onClick and onLongClick read back to find the tapped entry.
            imageItem.selected.setTag(album.get(position));
            imageItem.img.setTag(album.get(position));

            imageItem.img.setOnClickListener(this);
            imageItem.img.setOnLongClickListener(this);

        } else if (holder instanceof Header) {
            String s = getTimeString(item.getTimeType());
            Header header = Utils.forceTransform(holder);
            header.title.setText(s);

            header.selected.setVisibility(selectedMode ? View.VISIBLE : View.GONE);
            if (selectedMode) {
                String title;
                // The label becomes cancel when every item in this time group is selected, so the
                // header toggles between selecting and clearing the group.
                if (isAllSelected(item.getTimeType())) {
                    title = RUtilsKt.getString(R.string.cancel);
                } else {
                    title = RUtilsKt.getString(R.string.select);
                }
                header.selected.setText(title);
                header.selected.setOnClickListener(this);
                header.selected.setTag(album.get(position));
                // The label is stored under tag_first so onClick can tell which action the header
                // currently offers.
                header.selected.setTag(R.id.tag_first, title);
            }
        }
    }

    /**
     * Checks only non-header entries with the given timeType. It returns true when the group has
     * no items.
     */
    public boolean isAllSelected(int timeType) {
        for (int i = 0; i < album.size(); i++) {
            if (album.get(i).getTimeType() == timeType && !album.get(i).isSectionHeader()) {
                if (!selectFileHelper.contain(album.get(i).path))
                    return false;
            }
        }
        return true;
    }

    /**
     * 0 maps to the last 7 days and 1 to a week earlier; any other value falls back to a month
     * earlier.
     */
    private String getTimeString(int timeType) {
        if (timeType == 0) {
            return RUtilsKt.getString(R.string.recent_7_days);
        }
        if (timeType == 1) {
            return RUtilsKt.getString(R.string.a_week_earlier);
        }
        return RUtilsKt.getString(R.string.a_month_earlier);
    }

    @Override
    public int getItemCount() {
        return album.size();
    }

    @Override
    public void onClick(View v) {
        // Without a helper no selection can be stored, so taps do nothing.
        if (selectFileHelper == null) {
            return;
        }

        Image image = (Image) v.getTag();
        int id = v.getId();
        // Tapping the image or its checkbox toggles that single path, only while selection mode is
        // on.
        if (id == R.id.album_gridview_item_selected || id == R.id.album_gridview_item_img) {
            if (selectedMode) {
                boolean res = false;
                String fullpath = image.path;
                if (selectFileHelper.contain(fullpath)) {
                    res = selectFileHelper.onRemoved(fullpath);
                } else {
                    res = selectFileHelper.onSelected(fullpath);
                }
                // The whole list is rebound only when the helper reports that it accepted the
                // change.
                if (res) {
                    notifyDataSetChanged();
                }
            }
        } else if (id == R.id.file_header_selected) {
            String tag = (String) v.getTag(R.id.tag_first);
            // Collects the paths of every item in the header's time group; the set form lets them
            // be selected in one call.
            HashSet<String> stringHashSet = new HashSet<>();
            for (int i = 0; i < album.size(); i++) {
                if (album.get(i).getTimeType() == image.getTimeType() && !album.get(i).isSectionHeader()) {
                    stringHashSet.add(album.get(i).path);
                }
            }
            boolean res = false;
            if (RUtilsKt.getString(R.string.select).equals(tag)) {
                res = selectFileHelper.onSelected(stringHashSet);
            } else {
                // Clearing removes each path one by one and always refreshes, whatever each
                // removal returns.
                for (String pa : stringHashSet) {
                    selectFileHelper.onRemoved(pa);
                }
                res = true;
            }
            if (res) {
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Outside selection mode a long press switches the helper to multi-select and selects the
        // pressed image, then consumes the event. In selection mode it returns false and leaves
        // the press unhandled.
        if (!selectedMode) {
            Image image = (Image) v.getTag();
            selectFileHelper.onMultiSelected();
            selectFileHelper.onSelected(image.path);

            notifyDataSetChanged();
            return true;
        }
        return false;
    }


    class ImageItem extends RecyclerView.ViewHolder {
        AsyImageView img;

        ImageView selected;
        ImageView videoIcon;


        public ImageItem(View itemView) {
            super(itemView);
            View rl = itemView.findViewById(R.id.album_gridview_item_rl);
            img = (AsyImageView) itemView.findViewById(R.id.album_gridview_item_img);
            videoIcon = (ImageView) itemView.findViewById(R.id.album_video_icon);
            selected = (ImageView) itemView.findViewById(R.id.album_gridview_item_selected);

            // four square cells per row
            int width = Utils.getDeviceWidth(context);
            // Each cell is a quarter of the device width on each side; on a 1080 px wide screen
            // that is 270 px.
            int w = width / 4;
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, w);
            rl.setLayoutParams(layoutParams);
        }

    }

    class Header extends RecyclerView.ViewHolder {
        TextView title;

        TextView selected;
        RelativeLayout rl;

        public Header(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.file_header_title);
            selected = (TextView) itemView.findViewById(R.id.file_header_selected);
            rl = (RelativeLayout) itemView.findViewById(R.id.file_header_rl);
        }
    }
}

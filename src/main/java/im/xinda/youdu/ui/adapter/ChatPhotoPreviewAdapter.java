/*
 * Shows chat images and videos in a RecyclerView split into time groups, with a header row where
 * each group starts, and supports selecting many items through a SelectFileHelper. An entry's
 * group is its getType value: 0 for the last seven days, 1 for a week earlier, anything else for a
 * month earlier. A tap on an image outside select mode passes its message id to
 * ChatPhotoPreviewActivity, so the context must be that activity. A long press calls the helper's
 * onMultiSelected and selects the pressed image; the adapter's own selectedMode changes only
 * through setSelectedMode. Selection changes are followed by a full rebind.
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

import im.xinda.youdu.sdk.item.ChatImageInfo;
import im.xinda.youdu.sdk.loader.ImageLoader;
import im.xinda.youdu.sdk.segment.MsgSegmentBase;
import im.xinda.youdu.sdk.utils.RUtilsKt;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.activities.ChatPhotoPreviewActivity;
import im.xinda.youdu.ui.widget.AsyImageView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 图片缩览
 */
public class ChatPhotoPreviewAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {
    private final Context context;
    private final List<ChatImageInfo> list;
    /**
     * Null until it is set; while it is null, onClick ignores every tap.
     */
    private SelectFileHelper selectFileHelper;
    private boolean selectedMode;

    public ChatPhotoPreviewAdapter(Context context, List<ChatImageInfo> list) {
        this.context = context;
        this.list = list;
        this.selectedMode = false;
    }

    public void setSelectFileHelper(SelectFileHelper selectFileHelper) {
        this.selectFileHelper = selectFileHelper;
    }

    /**
     * Rebinds everything, because the checkboxes, overlays and header buttons all depend on this
     * flag.
     */
    public void setSelectedMode(boolean selectedMode) {
        this.selectedMode = selectedMode;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) return 1;
        return list.get(position).getType() == list.get(position - 1).getType() ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(context).inflate(R.layout.album_image_item, parent, false);
                return new ImageItem(view);
            case 1:
                view = LayoutInflater.from(context).inflate(R.layout.file_header_item, parent, false);
                return new Header(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final ChatImageInfo imageInfo = list.get(position);
        if (holder instanceof ImageItem) {
            ImageItem imageItem = (ImageItem) Utils.forceTransform(holder);

            // The icon is hidden first so a recycled cell shows it only for video entries; every
            // other file type leaves it hidden.
            imageItem.videoIcon.setVisibility(View.GONE);
            if (imageInfo.getFileType() == MsgSegmentBase.ContentType.IMAGE.getValue()) {
                imageItem.videoIcon.setVisibility(View.GONE);
            } else if (imageInfo.getFileType() == MsgSegmentBase.ContentType.VIDEO.getValue()) {
                imageItem.videoIcon.setVisibility(View.VISIBLE);
            }

            imageItem.selected.setVisibility(selectedMode ? View.VISIBLE : View.GONE);
            ImageLoader.getInstance().loadImage(imageItem.img, imageInfo.getUiImageInfo().getId(), ImageLoader.Flag.ALBUM);
            if (selectedMode) {
                if (selectFileHelper != null && selectFileHelper.contain(imageInfo.getUiImageInfo().getId())) {
                    // A selected image gets a white overlay at alpha 125 of 255, about half
                    // opacity, plus the checked box.
                    imageItem.img.setColorFilter(Color.argb(125, 255, 255, 255));
                    imageItem.selected.setImageResource(R.drawable.checkbox_click);
                } else {
                    imageItem.img.setColorFilter(null);
                    imageItem.selected.setImageResource(R.drawable.checkbox_gallary);
                }
            } else {
                imageItem.img.setColorFilter(null);
                imageItem.selected.setImageResource(R.drawable.checkbox_gallary);
            }

            // The entry is stored on the views' tags so the shared onClick and onLongClick know
            // which image was hit.
            imageItem.selected.setTag(imageInfo);
            imageItem.img.setTag(imageInfo);
            imageItem.img.setOnClickListener(this);
            imageItem.img.setOnLongClickListener(this);

        } else if (holder instanceof Header) {
            String headerTitle = getTimeString(imageInfo.getType());
            Header header = (Header) Utils.forceTransform(holder);
            header.title.setText(headerTitle);
            header.selected.setVisibility(selectedMode ? View.VISIBLE : View.GONE);
            // The button reads cancel when the whole group is selected and select otherwise. The
            // same label is stored under tag_first, so onClick knows which action was shown.
            if (selectedMode) {
                String selectString;
                if (isAllSelected(imageInfo.getType())) {
                    selectString = RUtilsKt.getString(R.string.cancel);
                } else {
                    selectString = RUtilsKt.getString(R.string.select);
                }
                header.selected.setText(selectString);
                header.selected.setOnClickListener(this);
                header.selected.setTag(imageInfo);
                header.selected.setTag(R.id.tag_first, selectString);
            }
        }
    }

    /**
     * True when every entry of this type with a non-zero message id is held by the helper. Entries
     * with message id 0 are ignored, and a type with no such entries counts as all selected.
     */
    public boolean isAllSelected(int type) {
        for(int i=0;i<list.size();i++){
            if(list.get(i).getType()==type && list.get(i).getMsgId()!=0 && !selectFileHelper.contain(list.get(i).getUiImageInfo().getId()))
                return false;
        }
        return true;
    }

    private String getTimeString(int type) {
        String headerTitle = "";
        if (type == 0) {
            headerTitle = RUtilsKt.getString(R.string.recent_7_days);
        } else if (type == 1) {
            headerTitle = RUtilsKt.getString(R.string.a_week_earlier);
        } else {
            headerTitle = RUtilsKt.getString(R.string.a_month_earlier);
        }
        return headerTitle;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onClick(View view) {
        if (selectFileHelper == null) return;
        final ChatImageInfo imageInfo = (ChatImageInfo) view.getTag();
        int viewId = view.getId();
        // A tap on the image and a tap on its checkbox are handled the same way; the checkbox is
        // visible only in select mode.
        if (viewId == R.id.album_gridview_item_selected || viewId == R.id.album_gridview_item_img) {
            String id = imageInfo.getUiImageInfo().getId();
            if (!selectedMode) {
                ((ChatPhotoPreviewActivity) context).onItemClick(imageInfo.getMsgId(), view);
                return;
            }
            // Toggles by image id and rebinds only when the helper accepts the change.
            if (selectFileHelper.contain(id)) {
                if (selectFileHelper.onRemoved(id)) {
                    notifyDataSetChanged();
                }
            } else {
                if (selectFileHelper.onSelected(id)) {
                    notifyDataSetChanged();
                }
            }
        } else if (viewId == R.id.file_header_selected) {
            String tag = (String) view.getTag(R.id.tag_first);
            boolean success = false;
            // Collects the ids of the header's group, skipping entries with message id 0, the same
            // filter isAllSelected uses.
            HashSet<String> temp = new HashSet<>();
            for (int i=0;i<list.size();i++){
                if(list.get(i).getType()== imageInfo.getType() && list.get(i).getMsgId()!=0)
                    temp.add(list.get(i).getUiImageInfo().getId());
            }
            // The label that was shown decides the action. Select adds the whole set in one call
            // and rebinds only when that call succeeds; otherwise each id is removed in turn and a
            // rebind always follows.
            if(RUtilsKt.getString(R.string.select).equals(tag)) {
                success = selectFileHelper.onSelected(temp);
            }else{
                for (String filePath : temp) selectFileHelper.onRemoved(filePath);
                success = true;
            }
            if (success) notifyDataSetChanged();
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Acts only outside select mode. In select mode the long press is not consumed.
        if (!selectedMode) {
            final ChatImageInfo imageInfo = (ChatImageInfo) view.getTag();
            selectFileHelper.onMultiSelected();
            selectFileHelper.onSelected(imageInfo.getUiImageInfo().getId());
            notifyDataSetChanged();
            return true;
        }
        return false;
    }

    class ImageItem extends RecyclerView.ViewHolder {
        AsyImageView img;
        ImageView videoIcon;
        ImageView selected;

        public ImageItem(View itemView) {
            super(itemView);
            View rl = itemView.findViewById(R.id.album_gridview_item_rl);
            img = (AsyImageView) itemView.findViewById(R.id.album_gridview_item_img);
            videoIcon =  itemView.findViewById(R.id.album_video_icon);
            selected = (ImageView) itemView.findViewById(R.id.album_gridview_item_selected);
            // Cells are square at a quarter of the device width; for example, a width of 1080 px
            // gives 270 by 270.
            int width = Utils.getDeviceWidth(context) / 4;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, width);
            rl.setLayoutParams(params);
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

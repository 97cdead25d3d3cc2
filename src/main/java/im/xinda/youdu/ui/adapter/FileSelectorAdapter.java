/*
 * Backs a ListView for picking files and images. Selection state is kept in static methods on
 * SDCardActivity: native files are keyed by path and other files by the File object, and contain()
 * applies the same split. Rows reuse a cached view holder. Tapping the checkbox adds or removes
 * the entry and then reports its path to the optional listener. Tapping the row opens the file
 * screen for files, or the single-photo viewer for anything else.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.sdk.item.UIFileInfo;
import im.xinda.youdu.sdk.loader.ImageLoader;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.sdk.utils.File;
import im.xinda.youdu.sdk.utils.FileIconHelper;
import im.xinda.youdu.sdk.utils.RUtilsKt;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.activities.SDCardActivity;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;
import im.xinda.youdu.ui.widget.AsyImageView;

import java.util.List;

public class FileSelectorAdapter extends BaseAdapter {

    private final Context context;
    private final List<File> infoList;
    /**
     * Optional; when it is null, checkbox taps only update the selection.
     */
    private OnItemClickListener onItemClickListener;

    public FileSelectorAdapter(Context context, List<File> infoList) {
        this.context = context;
        this.infoList = infoList;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Stored as the row view's tag so recycled rows skip the findViewById lookups.
     */
    class ViewHolder {
        ImageButton selected;
        TextView name, size;
        AsyImageView icon;
        LinearLayout ll;
    }

    @Override
    public int getCount() {
        if (infoList == null) {
            return 0;
        }
        return infoList.size();
    }

    @Override
    public Object getItem(int position) {
        return infoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.file_selector_item,
                    null);

            holder.selected = (ImageButton) convertView.findViewById(R.id.file_selected);
            holder.name = (TextView) convertView.findViewById(R.id.name_textview);
            holder.icon = (AsyImageView) convertView.findViewById(R.id.file_icon);
            holder.size = (TextView) convertView.findViewById(R.id.size_textview);
            holder.ll = (LinearLayout) convertView.findViewById(R.id.file_select_ll);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final File file = infoList.get(position);
        // The checkbox image reflects selection only as of this bind. The click handler below does
        // not change the image, so it updates when the row is next drawn.
        if (contain(file)) {
            holder.selected.setImageDrawable(RUtilsKt.getDrawable(R.drawable.checkbox_click));
        } else {
            holder.selected.setImageDrawable(RUtilsKt.getDrawable(R.drawable.checkbox));
        }
        // A new listener is attached on every bind, capturing the file at this position so a
        // recycled row never acts on its previous entry.
        holder.selected.setOnClickListener(v -> {
            if (contain(file)) {
                if (file.nativeFile){
                    SDCardActivity.remove(file.path);
                } else {
                    SDCardActivity.remove(file);
                }
            } else {
                if (file.nativeFile) {
                    SDCardActivity.addFile(file.path);
                } else {
                    SDCardActivity.addFile(file);
                }
            }
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(file.path);
            }
        });
        // The size line is always hidden in this list.
        holder.size.setVisibility(View.GONE);
        holder.name.setText(file.getName());
        if (file.isFile) {
            holder.icon.setImageDrawable(RUtilsKt.getDrawable(FileIconHelper.getFileDrawable(file.getSuffix())));
        } else {
            // Non-file entries are loaded by path as album images rather than given a type icon.
            ImageLoader.getInstance().loadImage(holder.icon, file.path,
                    ImageLoader.Flag.ALBUM);
        }
        holder.ll.setOnClickListener(v -> {
            if (file.isFile) {
                File file1 = file;
                UIFileInfo info = UIModel.toUiFileInfo(file1);
                ActivityDispatcher.gotoChatFile(context, info, file1.getSessionId(), file1.getMsgId());
            } else {
                ActivityDispatcher.gotoSinglePhoto(context, file.path, "", 0);
            }
        });
        return convertView;
    }

    /**
     * Routes the check to the path-based or object-based lookup on SDCardActivity, matching how
     * add and remove are keyed in the click handler.
     */
    public boolean contain(File file){
        return (file.nativeFile && SDCardActivity.contain(file.path)) ||
                (!file.nativeFile && SDCardActivity.contain(file));
    }
}

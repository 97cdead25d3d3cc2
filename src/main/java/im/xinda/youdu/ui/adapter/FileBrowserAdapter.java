/*
 * Shows a file list grouped by time bucket in a RecyclerView, with header rows that setList
 * inserts into one flat list each time an entry's time type differs from the previous entry's.
 * File rows get their title and subtitle from a lazily created FileContentHelper. In selection
 * mode they show a checkbox whose state is read from SelectFileHelper. The adapter is also the
 * click and long-click listener for every row: a tap toggles selection or opens the file, a header
 * tap selects or clears the files in its group, and a long press enters multi-select. onDeleteSet
 * removes rows by path and then drops headers left with no files under them.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import im.xinda.youdu.sdk.datastructure.tables.Attachment;
import im.xinda.youdu.sdk.item.UIFileInfo;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.sdk.utils.File;
import im.xinda.youdu.sdk.utils.FileIconHelper;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.RUtilsKt;
import im.xinda.youdu.sdk.utils.UiUtils;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;
import im.xinda.youdu.ui.widget.FileCoverView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FileBrowserAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {

    private final Context context;
    /**
     * Holds header rows and file rows together, so an index here is the adapter position used by
     * binding, clicks and removal notifications.
     */
    private List<File> list;
    private boolean selectedMode;
    /**
     * Optional; onClick returns at once while it is null, so neither selection nor opening a file
     * happens.
     */
    private SelectFileHelper selectFileHelper;
    /**
     * Highlighted inside file titles; setKeyWord does not notify, so a new value shows only when
     * rows are next bound.
     */
    private String keyWord;
    private FileContentHelper fileContentHelper;

    public FileBrowserAdapter(final Context context, List<File> list) {
        this.context = context;
        selectedMode = false;
        setList(list);
    }

    public void setSelectFileHelper(SelectFileHelper selectFileHelper) {
        this.selectFileHelper = selectFileHelper;
    }

    /**
     * Created on first use and reused. The title cuts suffix.length() characters off the end of
     * the name: a 10-character name with a 4-character suffix gives its first 6 characters.
     */
    public FileContentHelper getFileContentHelper() {
        if (fileContentHelper == null) {
            fileContentHelper = new FileContentHelper() {
                @Override
                public String getTitle(File info) {
                    String suffix = info.getNameSuffix();
                    return info.getName().substring(0, info.getName().length() - suffix.length());
                }

                @Override
                public String getContent(File info) {
                    return FileUtils.fileBrowserString2(info.getSender(), info.time, info.len);
                }
            };
        }
        return fileContentHelper;
    }

    /**
     * Each path removes at most its first matching row. notifyItemRemoved(i) is issued with the
     * index before the row leaves the list, and indexes after it shift down by one.
     */
    public void onDeleteSet(Set<String> paths) {
        for (String path : paths) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).path.equals(path)) {
                    notifyItemRemoved(i);
                    list.remove(i);
                    break;
                }
            }
        }
        // Headers at the end now have no files after them. Example: [H0, f1, H1, f2] minus f2
        // becomes [H0, f1, H1], and this loop drops H1.
        while (list.size() > 0 && list.get(list.size() - 1).isSectionHeader()) {
            notifyItemRemoved(list.size() - 1);
            list.remove(list.size() - 1);
        }
        // Of two adjacent headers the earlier one has an empty group, so it is removed and i steps
        // back to recheck the new pair. Example: [H0, f1, H1, f2] minus f1 becomes [H0, H1, f2],
        // and H0 is removed at i = 1.
        for (int i = 1; i < list.size(); i++) {
            if (list.get(i).isSectionHeader() && list.get(i - 1).isSectionHeader()) {
                notifyItemRemoved(i - 1);
                list.remove(i - 1);
                i--;
            }
        }
    }

    public File findFile(String path) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).path.equals(path)) {
                return list.get(i);
            }
        }
        return null;
    }

    /**
     * Rebinds every row so checkboxes and header select buttons appear or hide to match the mode.
     */
    public void setSelectedMode(boolean selectedMode) {
        this.selectedMode = selectedMode;
        notifyItemRangeChanged(0, list.size());
    }

    @Override
    public int getItemViewType(int position) {
        // 1 marks a header row and 0 a file row; onCreateViewHolder switches on these same values.
        return list.get(position).isSectionHeader() ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(context).inflate(R.layout.file_item, parent, false);
                return new FileItem(view);
            case 1:
                view = LayoutInflater.from(context).inflate(R.layout.file_header_item, parent, false);
                return new Header(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        File info = list.get(position);
        if (holder instanceof FileItem) { // file
            FileItem fileItem = Utils.forceTransform(holder);
            if (info != null) {
                String suffix = info.getNameSuffix();
                // Uses the current or default helper on every bind, so a helper created once
                // governs all rows.
                fileItem.bottom.setText(getFileContentHelper().getContent(info));
                fileItem.name.setText(UIModel.highLightKeyWord(context, keyWord, getFileContentHelper().getTitle(info)));
                fileItem.icon.setCollected(info.isCollected());
                fileItem.selected.setVisibility(selectedMode ? View.VISIBLE : View.GONE);
                if (selectedMode){
                    // Without a helper every row shows the unselected image.
                    fileItem.selected.setImageBitmap(selectFileHelper != null && selectFileHelper.contain(info.path) ? UiUtils.INSTANCE.getSelectedBitmap() : UiUtils.INSTANCE.getUnselectedBitmap());
                }
                fileItem.icon.setImageDrawable(RUtilsKt.getDrawable(FileIconHelper.getFileDrawable(suffix)));
                // The row's File is stored as the view tag so onClick and onLongClick can recover
                // it from the clicked view.
                fileItem.selected.setTag(info);
                fileItem.content.setTag(info);
                fileItem.selected.setOnClickListener(this);
                fileItem.content.setOnClickListener(this);
                fileItem.content.setOnLongClickListener(this);
                // Any other state leaves the text empty, which also clears text left over from a
                // recycled row.
                String textState = "";
                if (Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue() == info.getFileState()) {
                    textState = LanguageUtil.getString(R.string.not_exist);
                } else if (Attachment.AttachmentState.FAILED.getValue() == info.getFileState()) {
                    textState = LanguageUtil.getString(R.string.failed_to_download);
                } else if (Attachment.AttachmentState.PENDING.getValue() == info.getFileState()) {
                    textState = LanguageUtil.getString(R.string.undownload);
                }
                fileItem.fileStateTv.setText(textState);
            }
        } else if (holder instanceof Header) { // time header
            // The header's time type was copied from the first file of its group in setList.
            String title = getTimeString(info.getTimeType());
            Header fileItem = (Header) Utils.forceTransform(holder);
            if (fileItem != null) {
                fileItem.title.setText(title);
                fileItem.selected.setVisibility(selectedMode ? View.VISIBLE : View.GONE);
                if (selectedMode){
                    // The button label also records the action: it is stored under tag_first so
                    // onClick can compare it with the select string instead of recomputing the
                    // group state.
                    String textSelect = isAllSelected(info.getTimeType()) ? LanguageUtil.getString(R.string.cancel) :  LanguageUtil.getString(R.string.select);
                    fileItem.selected.setText(textSelect);
                    fileItem.selected.setOnClickListener(this);
                    fileItem.selected.setTag(info);
                    fileItem.selected.setTag(R.id.tag_first, textSelect);
                }
            }
        }
    }

    /**
     * Returns true when every file row of the given time type is in the helper, including for a
     * group with no files; header rows are skipped.
     */
    public boolean isAllSelected(int timetype) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getTimeType() == timetype
                    && !list.get(i).isSectionHeader() && !selectFileHelper.contain(list.get(i).path)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 0 maps to the last seven days, 1 to a week earlier, and any other value to a month earlier.
     */
    private String getTimeString(int timeType) {
        if (0 == timeType) {
            return LanguageUtil.getString(R.string.recent_7_days);
        } else if (1 == timeType) {
            return LanguageUtil.getString(R.string.a_week_earlier);
        } else {
            return LanguageUtil.getString(R.string.a_month_earlier);
        }
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    public String getKeyWord() {
        return keyWord;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }

    public interface FileContentHelper {
        String getTitle(File info);

        String getContent(File info);
    }

    @Override
    public void onClick(View view) {
        if (selectFileHelper == null) return;
        File info = (File) view.getTag();
        int id = view.getId();
        // The checkbox image and the row body both land here, so tapping either does the same
        // thing.
        if (id == R.id.cbSelected || id == R.id.ll_file_view) {
            String path = info.path;
            if (selectedMode) { // 选择模式
                if (StringUtils.isEmptyOrNull(path)) { // 没下载下来 -> 触发下载
                    selectFileHelper.requestDownload(info);
                } else {
                    if (selectFileHelper.contain(path)) {
                        selectFileHelper.onRemoved(path);
                    } else {
                        selectFileHelper.onSelected(path);
                    }
                    notifyDataSetChanged();
                }
            } else { // 浏览模式
                UIFileInfo fileInfo = UIModel.toUiFileInfo(info);
                ActivityDispatcher.gotoChatFile(context, fileInfo, info.getSessionId(), info.getMsgId());
            }
        } else if (id == R.id.file_header_selected) {
            // The label captured at the last bind decides whether this tap selects or clears.
            String  text = (String)view.getTag(R.id.tag_first);
            boolean modified = false;
            // Only files of the header's group with a non-empty path are collected, so files not
            // yet downloaded are never bulk-selected.
            HashSet<String> localPaths = new HashSet<>();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getTimeType() == info.getTimeType() && !list.get(i).isSectionHeader()
                        && !StringUtils.isEmptyOrNull(list.get(i).path)) {
                    localPaths.add(list.get(i).path);
                }
            }
            // The helper reports whether selecting changed anything; clearing always counts as a
            // change and triggers a refresh.
            if (LanguageUtil.getString(R.string.select).equals(text)){
                modified = selectFileHelper.onSelected(localPaths);
            }else {
                Iterator<String> iter =  localPaths.iterator();
                while (iter.hasNext()){
                    String localPath = iter.next();
                    selectFileHelper.onRemoved(localPath);
                }
                modified = true;
            }
            if (modified) {
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Only outside selection mode: it asks the helper to start multi-select, selects the
        // pressed file, and returns true to consume the press so no click follows.
        if (!selectedMode) {
            File info = (File) view.getTag();
            selectFileHelper.onMultiSelected();
            selectFileHelper.onSelected(info.path);
            notifyDataSetChanged();
            return true;
        }
        return false;
    }

    class FileItem extends RecyclerView.ViewHolder {
        ImageView selected;
        FileCoverView icon;
        TextView name, bottom;
        LinearLayout main, content;
        View line;
        TextView fileStateTv;

        public FileItem(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name_textview);
            icon = (FileCoverView) itemView.findViewById(R.id.file_icon);
            selected = (ImageView) itemView.findViewById(R.id.cbSelected);
            bottom = (TextView) itemView.findViewById(R.id.bottom_textview);
            main = (LinearLayout) itemView.findViewById(R.id.file_select_ll);
            content = (LinearLayout) itemView.findViewById(R.id.ll_file_view);
            line = itemView.findViewById(R.id.line);
            // The divider is forced visible on every file row when the holder is created.
            line.setVisibility(View.VISIBLE);
            fileStateTv = (TextView) itemView.findViewById(R.id.fileState);
        }
    }

    class Header extends RecyclerView.ViewHolder {
        TextView title,selected;
        RelativeLayout rl;
        public Header(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.file_header_title);
            selected = (TextView) itemView.findViewById(R.id.file_header_selected);
            rl = (RelativeLayout) itemView.findViewById(R.id.file_header_rl);
        }
    }



    public List<File> getList() {
        return list;
    }

    /**
     * Refills the same list instance, so a reference taken from getList stays current. Because
     * lastType starts at -2, the first entry gets a header unless its type is -2. Example: types
     * [0, 0, 1] produce [H0, f, f, H1, f].
     */
    public void setList(List<File> datas) {
        if (list == null) {
            list = new ArrayList<>();
        } else {
            list.clear();
        }
        int lastType = -2;
        if (datas != null) {
            for (File data : datas) {
                if (lastType != data.getTimeType()) {
                    lastType = data.getTimeType();
                    // A placeholder File flagged as a header and carrying the group's time type;
                    // getTimeString uses that type for the label.
                    File info = new File("");
                    info.setSectionHeader(true);
                    info.setTimeType(data.getTimeType());
                    list.add(info);
                }
                list.add(data);
            }
        }
        notifyDataSetChanged();
    }
}

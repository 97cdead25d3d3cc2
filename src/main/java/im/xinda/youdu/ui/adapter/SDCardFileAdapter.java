/*
 * A ListView adapter over one directory's entries. setPath lists the directory, drops names
 * starting with "." and zero-length entries, and sorts folders before files. Each kind has its own
 * row type and holder: file rows show the name without its suffix, a description line, an icon
 * chosen by suffix and a selection mark taken from SDCardFileActivity, while folder rows show only
 * the name. Every clickable view carries its position in tag_first, so onClick reports that
 * entry's path. The context must be SDCardFileActivity.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.utils.FileIconHelper;
import im.xinda.youdu.sdk.utils.RUtilsKt;
import im.xinda.youdu.sdk.utils.UiUtils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.activities.SDCardFileActivity;
import im.xinda.youdu.ui.widget.FileCoverView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SDCardFileAdapter extends BaseAdapter implements View.OnClickListener {
	private final Context context;

	private String path;

	/**
	 * Final and refilled in place by setPath, so getView always reads the current directory's
	 * entries.
	 */
	private final List<File> list = new ArrayList<>();

	public SDCardFileAdapter(Context context, String path) {
		this.context = context;
		setPath(path);
	}

	private OnItemClickListener onItemClickListener;

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	/**
	 * Reloads the entries without notifying; the caller must refresh the ListView afterwards.
	 */
	public void setPath(String path) {
		this.path = path;

		File dir = new File(path);
		// listFiles returns null when the path is not a readable directory, which leaves the list
		// empty.
		File[] files = dir.listFiles();

		list.clear();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (!files[i].getName().startsWith(".") && files[i].length() > 0) {
					list.add(files[i]);
				}
			}

			// sort: directories first, then by path
			Collections.sort(list, (lhs, rhs) -> {
				boolean lhsIsDir = lhs.isDirectory();
				boolean rhsIsDir = rhs.isDirectory();
				// Same kind compares full paths with String.compareTo, which is case-sensitive:
				// "/sd/B.txt" sorts before "/sd/a.txt" because uppercase letters come first.
				if (lhsIsDir && rhsIsDir || !lhsIsDir && !rhsIsDir) {
					return lhs.getPath().compareTo(rhs.getPath());
				} else if (lhsIsDir) {
					return -1;
				} else {
					return 1;
				}
			});
		}

		this.path = path;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		// Two row layouts, matching getItemViewType: 0 for files, 1 for directories.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		File file = list.get(position);
		if (!file.isDirectory()) {
			return 0;
		} else {
			return 1;
		}
	}

	class ViewHolder {
		/**
		 * Records the view type the holder was built for, so getView can tell whether a reused
		 * view fits.
		 */
		int type;
	}

	class FileViewHolder extends ViewHolder {

		TextView name;
		TextView bottom;
		FileCoverView img;
		ImageView selected;
		LinearLayout ll;
	}

	class FolderViewHolder extends ViewHolder {

		TextView name;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		boolean haveView = true;
		ViewHolder holder = null;

		if (convertView == null) {
			haveView = false;
		} else {
			Object obj = convertView.getTag();
			holder = (ViewHolder) obj;
			// A reused view built for the other type is discarded and a fresh one inflated below.
			if (holder.type != getItemViewType(position)) {
				haveView = false;
			}
		}

		if (!haveView) {
			switch (getItemViewType(position)) {
				case 0: {
					holder = new FileViewHolder();
					convertView = View.inflate(context, R.layout.file_item, null);
					((FileViewHolder) holder).name = (TextView) convertView.findViewById(R.id.name_textview);
					((FileViewHolder) holder).bottom = (TextView) convertView.findViewById(R.id.bottom_textview);
					((FileViewHolder) holder).img = (FileCoverView) convertView.findViewById(R.id.file_icon);
					((FileViewHolder) holder).selected = (ImageView) convertView.findViewById(R.id.cbSelected);
					((FileViewHolder) holder).selected.setVisibility(View.VISIBLE);
					((FileViewHolder) holder).ll = (LinearLayout) convertView.findViewById(R.id.ll_file_view);
					break;
				}
				case 1: {
					holder = new FolderViewHolder();
					convertView = View.inflate(context, R.layout.folder_item, null);
					((FolderViewHolder) holder).name = (TextView) convertView.findViewById(R.id.name_textview);
					break;
				}
				default:
					break;
			}

			holder.type = getItemViewType(position);
			convertView.setTag(holder);

		}

		switch (getItemViewType(position)) {
			case 0: {
				File file = list.get(position);
				String fn = file.getName();
				String suffix = FileUtils.getSuffix(fn);
				((FileViewHolder) holder).bottom.setText(FileUtils.fileBrowserString(file));
				// Cuts as many trailing characters as the suffix string holds, so the shown name
				// leaves out whatever getSuffix returned.
				fn = fn.substring(0, fn.length() - suffix.length());
				((FileViewHolder) holder).name.setText(fn);
				Drawable icon = RUtilsKt.getDrawable(FileIconHelper.getFileDrawable(suffix));
				((FileViewHolder) holder).img.setImageDrawable(icon);

				// The selection mark is asked of the hosting activity on every bind, so toggling a
				// file shows after the list redraws.
				Bitmap bitmap = ((SDCardFileActivity) context).isSelected(file.getPath()) ? UiUtils.INSTANCE.getSelectedBitmap() : UiUtils.INSTANCE.getUnselectedBitmap();
				((FileViewHolder) holder).selected.setImageBitmap(bitmap);

				((FileViewHolder) holder).ll.setOnClickListener(this);
				((FileViewHolder) holder).selected.setOnClickListener(this);
				((FileViewHolder) holder).ll.setTag(R.id.tag_first, position);
				((FileViewHolder) holder).selected.setTag(R.id.tag_first, position);

				break;
			}
			case 1: {
				File file = list.get(position);
				((FolderViewHolder) holder).name.setText(file.getName());
				break;
			}
			default:
				break;
		}

		// The whole row is clickable too, which is the only click route for folder rows; file rows
		// route ll, the mark and the row to the same onClick.
		convertView.setOnClickListener(this);
		convertView.setTag(R.id.tag_first, position);

		return convertView;
	}

	@Override
	public void onClick(View v) {
		// Every view given this listener also gets the tag_first position, so this unboxing finds
		// an Integer.
		int position = (int) v.getTag(R.id.tag_first);
		if(onItemClickListener != null) {
			// Only the path is reported; the listener decides whether it is a file or a folder.
			onItemClickListener.onItemClick(list.get(position).getPath());
		}
	}
}

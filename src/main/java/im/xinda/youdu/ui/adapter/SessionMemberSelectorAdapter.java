/*
 * A ListView adapter that lists UIPeopleInfo members for picking from a session. In mode 0, a
 * click returns the member's gid and name to the calling Activity and finishes it. In any other
 * mode, a click toggles the gid in selectSet, capped by maxSize. Gids in selected were chosen
 * beforehand: they cannot be toggled, they count against maxSize, and in mode 1 they show a banned
 * checkbox. getView rebinds the row and its click listener on every call; after a toggle it
 * redraws all rows and sends the gid as a string to the OnItemClickListener.
 */
package im.xinda.youdu.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.sdk.datastructure.tables.UserInfo;
import im.xinda.youdu.sdk.item.UIPeopleInfo;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.loader.ImageLoader;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.sdk.utils.RUtilsKt;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.activities.BaseActivity;
import im.xinda.youdu.ui.widget.HeadPortraitView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SessionMemberSelectorAdapter extends BaseAdapter {
    private final Context context;
    private List<UIPeopleInfo> list;
    /**
     * Gids newly picked in this screen, not counting the ones in selected.
     */
    private final Set<Long> selectSet = new HashSet<>();
    /**
     * Total cap that covers both new picks and the gids in selected.
     */
    private int maxSize;
    private int mode;
    private OnItemClickListener onItemClickListener;
    /**
     * Starts empty so contains and size checks work before setSelected is called.
     */
    private ArrayList<Long> selected = new ArrayList<>();

    public SessionMemberSelectorAdapter(Context context, List<UIPeopleInfo> list) {

        this.context = context;
        this.list = list;
    }

    public void setSelected(ArrayList<Long> selected) {
        // A null argument keeps the current list, so selected stays non-null through this setter.
        if (selected == null) {
            return;
        }

        this.selected = selected;
    }

    public void setMaxSize(int maxSize) {

        this.maxSize = maxSize;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {

        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Does not call notifyDataSetChanged; the caller must do that after replacing the list.
     */
    public void setNewList(List<UIPeopleInfo> list) {

        this.list = list;
    }

    public Set<Long> getSelecteSet() {

        return selectSet;
    }

    public void setMode(int mode) {

        this.mode = mode;
    }

    @Override
    public int getCount() {

        return list.size();
    }

    @Override
    public UIPeopleInfo getItem(int position) {

        return list.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        // Views are inflated once and reused, with the holder kept in the view's tag.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.chat_people_item, null);

            viewHolder.selected = (ImageView) convertView.findViewById(R.id.member_selected_imageview);
            viewHolder.head = (HeadPortraitView) convertView.findViewById(R.id.people_head_imageview);
            viewHolder.job = (TextView) convertView.findViewById(R.id.people_job_textview);
            viewHolder.manage = (TextView) convertView.findViewById(R.id.people_manage_textview);
            viewHolder.name = (TextView) convertView.findViewById(R.id.people_name_textview);
            viewHolder.inter = (TextView) convertView.findViewById(R.id.people_inter_textview);
            viewHolder.all = (LinearLayout) convertView.findViewById(R.id.people_ll);

            convertView.setTag(viewHolder);
        } else {

            viewHolder = (ViewHolder) convertView.getTag();
        }

        final UIPeopleInfo info = list.get(position);
        viewHolder.selected.setVisibility(mode == 0 ? View.GONE : View.VISIBLE);
        // In mode 1 each row shows one of three images: banned for gids already in selected,
        // checked for gids in selectSet, and empty otherwise.
        if (mode == 1) {
            if (selected != null && selected.contains(info.getGid())) {

                viewHolder.selected.setImageDrawable(RUtilsKt.getDrawable(R.drawable.checkbox_ban));
            } else {
                viewHolder.selected.setImageDrawable(selectSet.contains(info.getGid()) ? RUtilsKt.getDrawable(R.drawable.checkbox_click)
                        : RUtilsKt.getDrawable(R.drawable.checkbox));
            }
        }

        viewHolder.name.setText(info.getName());
        viewHolder.manage.setVisibility(info.isAdmin() ? View.VISIBLE : View.GONE);

        // An empty job shows only the bracketed state; otherwise the job follows the state after a
        // space.
        String tips = "[" + UIModel.getUserState(info.getGid()) + "]";
        viewHolder.job.setText(StringUtils.isEmptyOrNull(info.getJob()) ? tips : tips + " " + info.getJob());

        if (UserInfo.isOtherEnt(info.getGid())) {
            viewHolder.inter.setVisibility(View.VISIBLE);
            viewHolder.inter.setText(" · " + info.getEntName());
            // Members of another enterprise get a narrower name. At device width 720, 720/360-1 =
            // 1, so the width is 15+160 = 175 dp, or 145 dp for an admin. Local members are
            // uncapped.
            viewHolder.name.setMaxWidth(Utils.dip2px(context, 15 * (Utils.getDeviceWidth(context) / 360 - 1) + (info.isAdmin() ? 130.0f : 160.0f)));
        } else {
            viewHolder.name.setMaxWidth(Integer.MAX_VALUE);
            viewHolder.inter.setVisibility(View.GONE);
        }

        ImageLoader.getInstance().loadHead(viewHolder.head, info.getGid());
        // A new listener is set on every bind, so it always captures this row's info.
        viewHolder.all.setOnClickListener(clickedView -> {
            if (mode == 0) {

                Intent data = new Intent();
                data.putExtra("gid", info.getGid());
                data.putExtra("name", info.getName());
                ((Activity) context).setResult(Activity.RESULT_OK, data);
                ((Activity) context).finish();
            } else {
                // Gids chosen beforehand are locked and ignore clicks.
                if (selected != null && selected.contains(info.getGid())) {
                    return;
                }

                if (selectSet.contains(info.getGid())) {
                    selectSet.remove(info.getGid());
                } else {
                    // New picks are limited to maxSize minus the count of gids in selected.
                    // maxSize 9 with 2 already chosen allows 7. Past that, a dialog shows maxSize
                    // and nothing is added.
                    if (selectSet.size() < maxSize - selected.size()) {
                        selectSet.add(info.getGid());
                    } else {

                        ((BaseActivity) context).showAlterDialog(RUtilsKt.getString(R.string.fs_video_conference_exceed_the_limit, maxSize));
                    }
                }

                // Redraws every row so the checkbox images match selectSet.
                notifyDataSetChanged();
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(info.getGid() + "");
                }
            }
        });
        return convertView;
    }

    class ViewHolder {
        ImageView selected;
        HeadPortraitView head;
        TextView name;
        TextView manage;
        TextView job;
        TextView inter;
        LinearLayout all;
    }
}

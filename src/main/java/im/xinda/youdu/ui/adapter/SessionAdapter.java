/*
 * Binds a list of UISessionInfo rows into a RecyclerView with QMUI swipe actions, with an optional
 * header view at position 0 and placeholder rows while the list is null. getItemViewType sorts
 * each position into a type: 3 for the header, 2 for assistant or type-4 sessions, 1 for sessions
 * where isAvoid is true, and 0 otherwise. onBindViewHolder uses that type to pick the swipe
 * actions, then moves the position down by one when a header is present, so it indexes the list
 * correctly. Multi-select state lives in selectedSet, which setMode clears. setList also registers
 * every session's other gid with the state model, and onStateNotification redraws all rows when
 * that state changes.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qmuiteam.qmui.recyclerView.QMUISwipeAction;
import com.qmuiteam.qmui.recyclerView.QMUISwipeViewHolder;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;

import im.xinda.youdu.sdk.YouduSDK;
import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.UISessionInfo;
import im.xinda.youdu.sdk.lib.notification.NotificationHandler;
import im.xinda.youdu.sdk.loader.ImageLoader;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.RUtilsKt;
import im.xinda.youdu.sdk.utils.Signable;
import im.xinda.youdu.sdk.utils.TimeUtils;
import im.xinda.youdu.sdk.utils.UiUtils;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.widget.HeadPortraitView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SessionAdapter extends RecyclerView.Adapter<QMUISwipeViewHolder> {
    private final Context context;
    private boolean isMultiSelected;
    private List<UISessionInfo> list;
    /**
     * One mutable builder is shared by every swipe action; each build call takes whatever text and
     * colour were set on it just before.
     */
    QMUISwipeAction.ActionBuilder builder;
    /**
     * Number of placeholder rows that getItemCount reports while list is still null.
     */
    private int prepareSize;
    private View notificationView;
    /**
     * Session ids of the checked rows; getSelectedSet hands out this live set, so callers change
     * it directly.
     */
    private final HashSet<String> selectedSet = new HashSet<>();
    private AdapterView.OnItemClickListener itemClickListener;
    private AdapterView.OnItemLongClickListener itemLongClickListener;

    public SessionAdapter(Context context, List<UISessionInfo> list) {
        super();
        this.context = context;
        this.list = list;
        // Starts in single-select mode with an empty selection.
        setMode(false);
        builder = new QMUISwipeAction.ActionBuilder()
                .textSize(QMUIDisplayHelper.sp2px(context, 16))
                .textColor(Color.WHITE)
                .paddingStartEnd(QMUIDisplayHelper.dp2px(YouduSDK.getContext(), 16));
    }

    public void setPrepareSize(int prepareSize) {
        this.prepareSize = prepareSize;
    }

    public void setMode(boolean isMultiSelected) {
        this.isMultiSelected = isMultiSelected;

        selectedSet.clear();
    }

    public boolean isMultiSelected() {
        return this.isMultiSelected;
    }

    /**
     * Compares counts only: 3 selected ids against a list of 3 gives true, so it relies on the set
     * holding ids from the current list.
     */
    public boolean isAllSelected() {
        return isMultiSelected && selectedSet.size() == list.size();
    }

    public HashSet<String> getSelectedSet() {
        return selectedSet;
    }

    public void setList(List<UISessionInfo> list) {
        this.list = list;
        processUserState(list);
    }

    /**
     * Wraps each session's other gid in a Signable and passes them all to signUsersState in one
     * call; sessions whose gid is 0 are included as well.
     */
    private void processUserState(List<UISessionInfo> list) {
        List<Signable> signables = new ArrayList<>();

        for (int i = 0; i < list.size(); i++) {
            long gid = SessionInfo.getOtherGid(list.get(i).getSessionId());
            signables.add(new Signable() {
                @Override
                public long getUserGid() {
                    return gid;
                }
            });
        }

        YDApiClient.INSTANCE.getModelManager().getStateModel().signUsersState(signables);
    }

    /**
     * Ids are plain positions, so they change whenever rows shift.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A null list gives placeholder rows (prepareSize 5 gives 5, a negative value gives 0), and a
     * set header takes position 0 of them. A loaded list of 10 with a header gives 11.
     */
    @Override
    public int getItemCount() {
        if (list == null) {
            return Math.max(0, prepareSize);
        } else {
            return list.size() + (notificationView != null ? 1 : 0);
        }
    }

    /**
     * Indexes the list directly with no header offset, so the caller must pass a list index such
     * as one from getRealPosition.
     */
    public Object getItem(int position) {
        return list.get(position);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener clickListener) {
        this.itemClickListener = clickListener;
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener longClickListener) {
        this.itemLongClickListener = longClickListener;
    }

    /**
     * Every position moves by one when the header comes or goes, so the whole list is refreshed.
     */
    public void removeHeaderView() {
        notificationView = null;
        notifyDataSetChanged();
    }

    public void addHeaderView(View view) {
        notificationView = view;
        notifyDataSetChanged();
    }

    /**
     * Turns an adapter position into a list index: with a header, position 4 gives 3, and the
     * header itself gives -1.
     */
    public int getRealPosition(RecyclerView.ViewHolder holder) {
        if (notificationView == null) {
            return holder.getAdapterPosition();
        }

        return holder.getAdapterPosition() - 1;
    }

    public View getNotificationView() {
        return notificationView;
    }

    @Override
    public QMUISwipeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The header is wrapped in a plain swipe holder. Every other type inflates session_item
        // into the inner ViewHolder, which onBindViewHolder casts to.
        if (viewType == 3) {
            return new QMUISwipeViewHolder(notificationView);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.session_item, null);
            return new ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(QMUISwipeViewHolder holder, int position) {
        // The header row has no session data and no swipe actions.
        if (getItemViewType(position) == 3) {
            return;
        }

        ViewHolder viewHolder = (ViewHolder) holder;

        // Recycled holders still carry the previous row's actions, so they are removed before new
        // ones are added.
        viewHolder.clearActions();

        QMUISwipeAction deleteAction = builder.text(LanguageUtil.getString(R.string.remove))
                .backgroundColor(Color.rgb(0xff, 0, 0))
                .build();

        // Types 0 and 1 get a mute toggle placed before delete: type 0 shows msg_mute and type 1
        // shows turn_off_msg_mute. Type 2 gets delete only.
        if (getItemViewType(position) != 2) {
            QMUISwipeAction unreadAction = builder.text(getItemViewType(position) == 0
                    ? LanguageUtil.getString(R.string.msg_mute)
                    : LanguageUtil.getString(R.string.turn_off_msg_mute))
                    .backgroundColor(Color.rgb(200, 0xc7, 0xcd))
                    .build();
            viewHolder.addSwipeAction(unreadAction);
        }
        viewHolder.addSwipeAction(deleteAction);

        // From here on, position is a list index and no longer an adapter position.
        if (notificationView != null) {
            position--;
        }

        // The listeners report the list index captured at bind time, with a null parent and the
        // clicked view's id as the id.
        final int finalPosition = position;

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(null, view, finalPosition, view.getId());
                }
            }
        });
        viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (itemLongClickListener != null) {
                    return itemLongClickListener.onItemLongClick(null, view, finalPosition, view.getId());
                }
                return false;
            }
        });

        // Placeholder rows get a white_gray fill on the content and title areas, and loaded rows
        // get none.
        int bgId = list != null ? R.color.none : R.color.white_gray;
        viewHolder.content.setBackgroundColor(RUtilsKt.getColor(bgId));
        viewHolder.titleRl.setBackgroundColor(RUtilsKt.getColor(bgId));
        if (list != null) {
            UISessionInfo info = list.get(position);
            // Sticky sessions use the darker selector as the row background.
            viewHolder.main.setBackgroundResource(info.isSticky() ? R.drawable.selector_white_dark : R.drawable.selector_white);

            viewHolder.content.setText(info.getText());
            viewHolder.unread.setText(info.getUnreadText());
            // With unread messages, a muted session shows only the dot and any other session shows
            // the count. Unread 3 and not muted shows the count and hides the dot.
            if (info.getUnreadSize() > 0) {
                viewHolder.point.setVisibility(info.isAvoid() ? View.VISIBLE : View.GONE);
                viewHolder.unread.setVisibility(!info.isAvoid() ? View.VISIBLE : View.GONE);
            } else {
                viewHolder.unread.setVisibility(View.GONE);
                viewHolder.point.setVisibility(View.GONE);
            }

            viewHolder.tips.setVisibility(info.isAvoid() ? View.VISIBLE : View.GONE);
            viewHolder.at.setVisibility(info.isAt() ? View.VISIBLE : View.GONE);
            viewHolder.time.setText(TimeUtils.getNormalTimeString(info.getTime()));
            viewHolder.title.setText(info.getTitle());

            // The check image appears only in multi-select mode, chosen by whether the session id
            // is in selectedSet.
            viewHolder.selected.setVisibility(isMultiSelected ? View.VISIBLE : View.GONE);
            if (isMultiSelected) {
                viewHolder.selected.setImageBitmap(selectedSet.contains(info.getSessionId())
                        ? UiUtils.INSTANCE.getSelectedBitmap()
                        : UiUtils.INSTANCE.getUnselectedBitmap());
            }

            ImageLoader.getInstance().loadSessionIcon(viewHolder.head, info.getSessionId());

            // The failure icon shows only if the last send failed, no draft exists, and the
            // session is either not muted or already read.
            if (info.isFailSend() && (!info.isAvoid() || info.isRead()) && info.getDraft() == null) {
                viewHolder.fail.setVisibility(View.VISIBLE);
            } else {
                viewHolder.fail.setVisibility(View.GONE);
            }

            if (SessionInfo.isInter(info.getType())) {
                viewHolder.inter.setVisibility(View.VISIBLE);
            } else {
                viewHolder.inter.setVisibility(View.GONE);
            }

            //增加特殊边界
            int extraWidth = 120;
            // Title max width in dp: 145 with no @ mark, plus 15 when not inter, plus 20 for each
            // whole 360 of device width beyond the first, plus 30 when the time text is under 10
            // characters. Width 1080 with time 12:30 gives 145+15+40+30 = 230.
            if (!info.isAt()) {
                extraWidth = 145;

            }

            if (!SessionInfo.isInter(info.getType())) {
                extraWidth += 15;
            }

            extraWidth += (Utils.getDeviceWidth(context) / 360 - 1) * 20;
            if (viewHolder.time.length() < 10) {
                extraWidth = extraWidth + 30;
            }
            viewHolder.title.setMaxWidth(Utils.dip2px(context, extraWidth));

            // A flag of 0 hides the icon, 2 selects a1000_048, and any other non-zero value
            // selects a1000_049.
            int hasVoipFlag = YDApiClient.INSTANCE.getModelManager().getAgoraModel().getSessionVoipType(info.getSessionId());
            viewHolder.voip.setVisibility(hasVoipFlag != 0 ? View.VISIBLE : View.GONE);
            if (hasVoipFlag != 0) {
                Drawable talkingDrawable = RUtilsKt.getDrawable(hasVoipFlag == 2 ? R.drawable.a1000_048 : R.drawable.a1000_049);
                viewHolder.voip.setImageDrawable(talkingDrawable);
            }


            // One image slot shows one indicator, checked in this order: active talkie, channel,
            // channel post, then the offline or online icon for sessions with a non-zero other
            // gid. Otherwise it is hidden.
            if (YDApiClient.INSTANCE.getModelManager().getGroupTalkieModel().getActiveTalkies().containsKey(info.getSessionId())) {
                viewHolder.groupTalkie.setVisibility(View.VISIBLE);
                viewHolder.groupTalkie.setImageResource(R.drawable.a_02_017);
            } else if (info.isChannel() && !info.isChannelPost()) {
                viewHolder.groupTalkie.setVisibility(View.VISIBLE);
                viewHolder.groupTalkie.setImageResource(R.drawable.a_02_058);
            } else if (info.isChannelPost()) {
                viewHolder.groupTalkie.setVisibility(View.VISIBLE);
                viewHolder.groupTalkie.setImageResource(R.drawable.a_02_044);
            } else {
                if (SessionInfo.getOtherGid(info.getSessionId()) != 0) {
                    viewHolder.groupTalkie.setVisibility(View.VISIBLE);
                    if (YDApiClient.INSTANCE.getModelManager().getStateModel().isOffline(SessionInfo.getOtherGid(info.getSessionId()))) {
                        viewHolder.groupTalkie.setImageResource(R.drawable.a_02_050);
                    } else {
                        viewHolder.groupTalkie.setImageResource(R.drawable.a_02_049);
                    }
                } else {
                    viewHolder.groupTalkie.setVisibility(View.GONE);
                }
            }
        } else {
            // Placeholder rows keep the tip's space but show nothing.
            viewHolder.tips.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The header is checked before the null-list case, so it also shows over the placeholders.
        // With a header, position 1 reads list index 0.
        if (notificationView != null && position == 0) {
            return 3;
        }

        // placeholder rows shown before the list is loaded
        if (list == null) {
            return 0;
        }

        if (notificationView != null) {
            position--;
        }

        UISessionInfo info = list.get(position);
        if (SessionInfo.isAssistant(info.getSessionId()) || info.getType() == 4) {
            return 2;
        }

        return info.isAvoid() ? 1 : 0;
    }

    /**
     * The position is ignored. Swiping is off in multi-select mode and while placeholders are
     * shown.
     */
    public boolean getSwipEnableByPosition(int positon) {
        return !(isMultiSelected() || list == null);
    }

    @NotificationHandler(name = "kStateDeptInfoNotification")
    private void onStateNotification(boolean stateSort, int entId, List<Long> deptIds) {
        // Redraws every row, so the offline and online icons picked through isOffline show the new
        // state.
        notifyDataSetChanged();
    }

    /**
     * Non-static so the constructor can compare against the adapter's notificationView. It looks
     * up every row widget once, so binding does no view searches.
     */
    class ViewHolder extends QMUISwipeViewHolder {
        ImageView selected;
        ImageView at;
        TextView time;
        TextView title;
        ImageView tips;
        TextView content;
        HeadPortraitView head;
        TextView unread;
        ImageView fail;
        ImageView point;
        LinearLayout bottomRl;
        LinearLayout titleRl;
        TextView inter;
        ImageView voip;
        LinearLayout main;
        ImageView groupTalkie;

        public ViewHolder(View view) {
            super(view);
            // the header view has none of the item widgets
            if (view == notificationView) {
                return;
            }

            main = view.findViewById(R.id.relative_front);
            content = view.findViewById(R.id.session_content);
            time = view.findViewById(R.id.session_time);
            title = view.findViewById(R.id.session_name);
            tips = view.findViewById(R.id.session_tip);
            head = view.findViewById(R.id.session_head);
            unread = view.findViewById(R.id.session_unread);
            at = view.findViewById(R.id.at_imageview);
            fail = view.findViewById(R.id.session_fail_imageview);
            point = view.findViewById(R.id.session_unread_point);
            selected = view.findViewById(R.id.session_selected);
            bottomRl = view.findViewById(R.id.bottom_rl);
            titleRl = view.findViewById(R.id.title_rl);
            inter = view.findViewById(R.id.inter_textview);
            voip = view.findViewById(R.id.session_voip);
            groupTalkie = view.findViewById(R.id.iv_group_talkie);
        }
    }
}

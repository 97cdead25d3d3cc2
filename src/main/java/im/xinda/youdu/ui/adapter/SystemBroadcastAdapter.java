/*
 * Shows system, SMS or broadcast messages as cards in a RecyclerView, with a multi-select mode and
 * an optional loading row at the end. That loading row is a UISystemMsgInfo flagged fake, appended
 * and removed by setShowProgressView and shown with a separate view type. addMsgInfo keeps cards
 * in descending message id order, which getMaxMessageId relies on by reading item 0. The adapter
 * calls back into the hosting SystemAndBroadcastActivity by casting its context: it reports read
 * messages and scroll end, shows or hides the more bar, and refreshes the options menu. The
 * selection methods expect setMode(true) to have run first, because the selection sets are null
 * outside multi-select mode.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import im.xinda.youdu.sdk.datastructure.tables.UserInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.UISystemMsgInfo;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.sdk.utils.RUtilsKt;
import im.xinda.youdu.sdk.utils.SpannableStringParser;
import im.xinda.youdu.sdk.utils.TimeUtils;
import im.xinda.youdu.sdk.utils.UiUtils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.activities.BaseActivity;
import im.xinda.youdu.ui.activities.SystemAndBroadcastActivity;
import im.xinda.youdu.ui.dialog.ListDialog;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SystemBroadcastAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {

    private final Context context;
    private final List<UISystemMsgInfo> list;
    private final SystemAndBroadcastActivity.Type type;
    /**
     * Created without a looper, so it posts to the thread that built the adapter; it is used only
     * to delay a row refresh after a read.
     */
    private final Handler handler = new Handler();
    private boolean isMultiSelected;
    /**
     * Ids of selected messages; null whenever multi-select mode is off.
     */
    private HashSet<Long> selectedMsgSet;
    /**
     * The selected ids whose messages were still unread when they were selected.
     */
    private HashSet<Long> selectedUnread;

    public SystemBroadcastAdapter(Context context, SystemAndBroadcastActivity.Type type, List<UISystemMsgInfo> list) {
        this.context = context;
        this.list = list;
        this.type = type;
    }

    public void setMode(boolean isMultiSelected) {
        this.isMultiSelected = isMultiSelected;
        // Turning the mode on always starts with empty sets, so an earlier selection is not kept.
        if (isMultiSelected) {
            selectedMsgSet = new HashSet<Long>();
            selectedUnread = new HashSet<Long>();
        } else {
            selectedMsgSet = null;
            selectedUnread = null;
        }
    }

    public void setShowProgressView(boolean show) {
        if (show) {
            // Only one fake row is added: none is appended if the last item is already fake.
            if (list.size() == 0 || !list.get(list.size() - 1).isFake()) {
                UISystemMsgInfo item = new UISystemMsgInfo();
                item.setFake(true);
                list.add(item);
                notifyItemInserted(list.size() - 1);
            }
        } else {
            // Only a trailing fake item is removed, so calling this while no loading row is shown
            // does nothing.
            if (list.size() > 0 && list.get(list.size() - 1).isFake()) {
                notifyItemRemoved(list.size() - 1);
                list.remove(list.size() - 1);
            }
        }
    }

    public HashSet<Long> getSelectedSet() {
        return selectedMsgSet;
    }

    public HashSet<Long> getSelectedUnreadSet() {
        return selectedUnread;
    }

    public boolean isMultiSelected() {
        return isMultiSelected;
    }

    public UISystemMsgInfo getItem(int position) {
        if (position >= 0 && position < list.size()) {
            return list.get(position);
        } else {
            return null;
        }
    }

    public boolean isAllSelected() {
        // Compares counts only, so it is true when every list entry's id is in the selected set,
        // and always false outside multi-select mode.
        return (isMultiSelected && selectedMsgSet.size() == list.size());
    }

    public boolean isProgressViewHolder(int position) {
        return list.get(position).isFake();
    }

    @Override
    public final int getItemViewType(int position) {
        // View type 1 is the loading row and 0 a message card; onCreateViewHolder inflates a
        // layout for each.
        if (isProgressViewHolder(position)) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            final View view = LayoutInflater.from(context).inflate(R.layout.system_msg_item, parent, false);
            ViewHolder vh = new ViewHolder(view);
            return vh;
        } else {
            final View view = LayoutInflater.from(context).inflate(R.layout.progressview_item, parent, false);
            ProgressViewHolder vh = new ProgressViewHolder(view);
            return vh;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        // A loading row has no message data to bind.
        if (isProgressViewHolder(position)) {
            return;
        }

        final ViewHolder holder = (ViewHolder) viewHolder;

        final UISystemMsgInfo msgInfo = list.get(position);
        //设置触发事件,all是大布局,全局的触发事件


        holder.all.setOnClickListener(this);
        // tag_first carries the message for onClick and onLongClick on both the outer layout and
        // the card.
        holder.all.setTag(R.id.tag_first, msgInfo);
        SpannableStringBuilder ssb = UIModel.getSystemText(context, list.get(position).getContent());

        // 设置内容相关
        holder.contentAll.setBackgroundResource(isMultiSelected ? R.drawable.shape_white_border_card_round : R.drawable.selector_white_card);
        holder.contentAll.setOnClickListener(this);
        holder.contentAll.setOnLongClickListener(this);
        holder.contentAll.setTag(R.id.tag_first, msgInfo);
        // tag_second keeps the plain text of the content so the copy action can put it on the
        // clipboard.
        holder.contentAll.setTag(R.id.tag_second, ssb.toString());


        holder.contentTV.setText(ssb);


        //是否未读
        holder.newIV.setVisibility(msgInfo.isNew() ? View.VISIBLE : View.GONE);
        //title
        String title = msgInfo.getTitle();
        SpannableStringBuilder ssbTitle = new SpannableStringBuilder(title);
        // Expressions in the title are rendered into the span builder before it is set on the
        // view.
        new SpannableStringParser().changeExpressionSmall(context, title, ssbTitle);
        holder.titleTV.setText(ssbTitle);

        //多选模式bar
        holder.selectIV.setVisibility(isMultiSelected ? View.VISIBLE : View.GONE);
        if (isMultiSelected) {
            // The check image follows isSelected, so notifyItemChanged after a toggle is enough to
            // redraw it.
            holder.selectIV.setImageBitmap(this.isSelected(msgInfo.getMsgId()) ? UiUtils.INSTANCE.getSelectedBitmap() : UiUtils.INSTANCE.getUnselectedBitmap());
        }

        //设置时间
        holder.timeTV.setText(TimeUtils.getTimeStringForSystem(msgInfo.getTime(), true));

        //设置广播的信息
        if (type == SystemAndBroadcastActivity.Type.Broadcast) {
            // For broadcasts the sender is looked up by the message gid and shown by its org
            // display name.
            UserInfo userInfo = YDApiClient.INSTANCE.getModelManager().getOrgModel().findUserInfo(msgInfo.getGid());
            holder.senderTV.setText(RUtilsKt.getString(R.string.fs_sender_is, UIModel.getOrgDisplayName(userInfo)));
            holder.receiverTV.setText(RUtilsKt.getString(R.string.fs_receiver_is, msgInfo.getReceiveString()));
        }

        // 非广播时显示详情栏
        holder.detailLl.setVisibility(type != SystemAndBroadcastActivity.Type.Broadcast ? View.VISIBLE : View.GONE);

        // 广播显示发送人和接收人,只有短信显示图标
        holder.receiverTV.setVisibility(type != SystemAndBroadcastActivity.Type.Broadcast ? View.GONE : View.VISIBLE);
        holder.senderTV.setVisibility(type != SystemAndBroadcastActivity.Type.Broadcast ? View.GONE : View.VISIBLE);
        holder.iconIV.setVisibility(type == SystemAndBroadcastActivity.Type.Sms ? View.VISIBLE : View.GONE);

        //如果是短信
        if (type == SystemAndBroadcastActivity.Type.Sms) {
            long gid = YDApiClient.INSTANCE.getModelManager().getYdAccountInfo().getGid();
            UserInfo userInfo = YDApiClient.INSTANCE.getModelManager().getOrgModel().findUserInfo(gid);
            // If the message gid is not the account's own gid and its from value does not equal
            // the account's mobile, the card shows from as the title with one icon. Otherwise it
            // keeps the title and shows the other icon, for example when from equals the own
            // mobile.
            if (msgInfo.getGid() != gid && (userInfo.getMobile() == null || !userInfo.getMobile().equals(msgInfo.getFrom()))) {//不是自己发送的消息且发件人不是自己的手机号时，用发件人替代title显示
                holder.titleTV.setText(msgInfo.getFrom());
                holder.iconIV.setImageDrawable(RUtilsKt.getDrawable(R.drawable.a1000_044));
            } else {
                holder.iconIV.setImageDrawable(RUtilsKt.getDrawable(R.drawable.a1000_045));
            }
        }

        // 已绑定到最后一条，通知界面
        if (position == getItemCount() - 1) {
            ((SystemAndBroadcastActivity) context).onScolledEnd();
        }
    }

    /**
     * Linear scan by id; -1 means the message is not in the list.
     */
    public int getPositionBy(long msgId) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getMsgId() == msgId) {
                return i;
            }
        }
        return -1;
    }

    public void remove(long msgId) {
        int position = getPositionBy(msgId);
        if (position != -1) {
            // The row is removed only when the id is found; unknown ids are ignored.
            notifyItemRemoved(position);
            list.remove(position);
        }
    }

    @Override
    public long getItemId(int position) {
        UISystemMsgInfo msgInfo = getItem(position);
        // Out-of-range positions give 0 instead of an id.
        return msgInfo != null ? msgInfo.getMsgId() : 0;
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    public List<UISystemMsgInfo> getList() {
        return list;
    }

    private void setIsRead(UISystemMsgInfo uiSystemMsgInfo) {
        // The position is taken now, and the delayed refresh below uses that index.
        final int position = getPositionBy(uiSystemMsgInfo.getMsgId());
        if (position == -1) {
            return;
        }
        // Only unread messages change: the flag is cleared, the id goes to the activity, and the
        // row is redrawn 300 ms later.
        if (uiSystemMsgInfo.isNew()) {
            ((UISystemMsgInfo) uiSystemMsgInfo).setIsNew(false);
            ((SystemAndBroadcastActivity) context).addReadMsg(uiSystemMsgInfo.getMsgId());
            // 延迟刷新该条
            handler.postDelayed(() -> notifyItemChanged(position), 300);
        }
    }

    /**
     * Marks several messages read with one range refresh. Ids not in the list and messages already
     * read are skipped. min_pos and max_pos track the lowest and highest changed rows. For
     * example, changed rows 2, 7 and 5 give notifyItemRangeChanged(2, 6), which also redraws rows
     * 3, 4 and 6.
     */
    public void setIsRead(List<Long> msgList) {
        boolean need_fresh = false;
        int min_pos = -1, max_pos = -1;
        for (long msgId : msgList) {
            int pos = getPositionBy(msgId);
            if (pos == -1) {
                continue;
            }
            if (list.get(pos).isNew()) {
                need_fresh = true;
                list.get(pos).setIsNew(false);
                if (min_pos == -1) {
                    min_pos = pos;
                } else {
                    min_pos = Math.min(min_pos, pos);
                }
                if (max_pos == -1) {
                    max_pos = pos;
                } else {
                    max_pos = Math.max(max_pos, pos);
                }
            }
        }
        // need_fresh is set only when at least one row changed, so min_pos is never -1 here.
        if (need_fresh) {
            notifyItemRangeChanged(min_pos, max_pos - min_pos + 1);
        }
    }

    public boolean contain(long msgId) {
        return getPositionBy(msgId) != -1;
    }

    public long getMaxMessageId() {
        // With cards in descending id order, item 0 has the largest id; an empty list gives 0
        // through getItemId.
        return getItemId(0);
    }

    public ArrayList<Long> getSelectedMsgList() {
        ArrayList<Long> msgIds = new ArrayList<Long>();
        // Copies the ids out of the HashSet, so their order is not defined.
        for (long msgId : selectedMsgSet) {
            msgIds.add(msgId);
        }
        return msgIds;
    }

    public boolean isSelected(long msgId) {
        return selectedMsgSet.contains(msgId);
    }

    //widget的选中状态
    public void addSelectedMsg(long msgId, int position) {
        // The position must point at this message, because its unread state decides whether the id
        // also goes into selectedUnread.
        selectedMsgSet.add(msgId);
        if (list.get(position).isNew()) {
            selectedUnread.add(msgId);
        }
    }

    public void addSelectedMsgAndNotify(long msgId) {
        // The first selection shows the activity's more bar.
        if (selectedMsgSet.size() == 0) {
            ((SystemAndBroadcastActivity) context).setShowMoreBar(true);
        }
        int position = getPositionBy(msgId);
        addSelectedMsg(msgId, position);
        if (position != -1) {
            notifyItemChanged(position);
        }
        // Refreshes the menu once the selection covers the whole list.
        if (isAllSelected()) {
            ((SystemAndBroadcastActivity) context).invalidateOptionsMenu();
        }
    }

    public void removeSelectedMsg(long msgId) {
        selectedMsgSet.remove(msgId);
        selectedUnread.remove(msgId);
    }

    public void removeSelectedMsgAndNotify(long msgId) {

        // This is checked before removing the id, so the menu is refreshed when a full selection
        // stops being full.
        if (isAllSelected()) {
            ((SystemAndBroadcastActivity) context).invalidateOptionsMenu();
        }

        removeSelectedMsg(msgId);

        int position = getPositionBy(msgId);

        if (position != -1) {
            notifyItemChanged(position);
        }

        // Removing the last selected id hides the more bar again.
        if (selectedMsgSet.size() == 0) {
            ((SystemAndBroadcastActivity) context).setShowMoreBar(false);
        }


    }

    //widget的动作触发
    @Override
    public void onClick(View v) {
        // Both clickable views get tag_first in onBindViewHolder, so msgInfo is the bound message.
        UISystemMsgInfo msgInfo = (UISystemMsgInfo) v.getTag(R.id.tag_first);
        int id = v.getId();
        if (id == R.id.main_ll || id == R.id.system_all) {
            // In multi-select mode a click toggles selection; otherwise it marks the message read
            // and opens its detail screen.
            if (isMultiSelected()) {//多选
                final long msgId = msgInfo.getMsgId();
                if (isSelected(msgId)) {
                    removeSelectedMsgAndNotify(msgId);
                } else {
                    addSelectedMsgAndNotify(msgId);
                }
            } else {
                setIsRead(msgInfo);
                if (type == SystemAndBroadcastActivity.Type.System || type == SystemAndBroadcastActivity.Type.Sms) {
                    // The screen gets 0 for System and 1 for Sms, and the sender is shown when the
                    // title is empty or null.
                    ActivityDispatcher.gotoSystemMsg(context, type == SystemAndBroadcastActivity.Type.System ? 0 : 1,
                            StringUtils.isEmptyOrNull(msgInfo.getTitle()) ? msgInfo.getFrom() : msgInfo.getTitle(),
                            msgInfo.getContent(), TimeUtils.getTimeStringForSystem(msgInfo.getTime(), true));
                } else {
                    // Broadcasts open their own detail screen with the sender gid and receiver
                    // text.
                    ActivityDispatcher.gotoBroadcastMsg(context, msgInfo.getGid(), msgInfo.getTitle(),
                            msgInfo.getContent(), TimeUtils.getTimeStringForSystem(msgInfo.getTime(), true), msgInfo.getReceiveString(), 1);
                }
            }
        }
    }

    //list add
    private void addMsgInfoTo(int index, UISystemMsgInfo uiSystemMsgInfo) {
        list.add(index, uiSystemMsgInfo);
        notifyItemInserted(index);
    }

    public void addMsgInfo(UISystemMsgInfo uiSystemMsgInfo) {

        // Messages already in the list are ignored.
        if (contain(uiSystemMsgInfo.getMsgId())) {
            return;
        }

        int index = 0;
        // Finds the first index whose id is not greater than the new id. For example, ids [9, 7,
        // 4] and new id 5 skip 9 and 7 and stop at index 2, giving [9, 7, 5, 4]. A new id of 1
        // runs to index 3, which equals the size, so it is appended.
        for (index = 0; index < list.size(); index++) {
            if (list.get(index).getMsgId() > uiSystemMsgInfo.getMsgId()) {
                continue;
            } else {
                break;
            }
        }

        // The insert happens when the scan reached the end or the id at that index differs from
        // the new id.
        if (index == list.size() || list.get(index).getMsgId() != uiSystemMsgInfo.getMsgId()) {
            addMsgInfoTo(index, uiSystemMsgInfo);
        }

    }

    public void addMsgInfos(List<UISystemMsgInfo> uiSystemMsgInfo) {
        // Into an empty list the messages are appended as given, with no sorting or duplicate
        // check, and then fully refreshed. Otherwise each one goes through the ordered insert.
        if (list.size() == 0) {
            for (int i = 0; i < uiSystemMsgInfo.size(); i++) {
                list.add(uiSystemMsgInfo.get(i));
            }
            notifyDataSetChanged();
        } else {
            for (UISystemMsgInfo msg : uiSystemMsgInfo) {
                addMsgInfo(msg);
            }
        }

    }

    @Override
    public boolean onLongClick(final View v) {
        // In multi-select mode long clicks are consumed without opening any dialog.
        if (isMultiSelected()) {
            return true;
        }

        // Only the card opens the copy, delete and more dialog.
        if (v.getId() == R.id.system_all) {
            List<String> dialogDatas = new ArrayList<>();
            dialogDatas.add(RUtilsKt.getString(R.string.ydcopy));

            dialogDatas.add(RUtilsKt.getString(R.string.yddelete));
            dialogDatas.add(RUtilsKt.getString(R.string.more));
            final ListDialog mListDialog = new ListDialog(context, dialogDatas);

            mListDialog.setOnItemClickListener(string -> {
                // The "/out_side" value leaves the dialog open and does nothing.
                if (string.equals("/out_side")) {
                    return;
                }
                mListDialog.dismiss();
                // The chosen entry is matched by its displayed string resource text.
                if (string.equals(RUtilsKt.getString(R.string.ydcopy))) {
                    String detail = (String)v.getTag(R.id.tag_second);
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies the plain content text stored in tag_second during bind.
                    clipboard.setText(detail);
                    ((BaseActivity) context).showHint(RUtilsKt.getString(R.string.copy_successfully), true);
                } else if (string.equals(RUtilsKt.getString(R.string.more))) {
                    // Switches the activity to multi-select mode, passing this message along.
                    UISystemMsgInfo msgInfo = (UISystemMsgInfo) v.getTag(R.id.tag_first);
                    ((SystemAndBroadcastActivity) context).setMultiMode(true, msgInfo);
                } else if (string.equals(RUtilsKt.getString(R.string.yddelete))) {
                    List<String> dialogDatas1 = new ArrayList<>();
                    // A second dialog with a single confirmation entry guards the delete.
                    dialogDatas1.add(RUtilsKt.getString(R.string.delete_msg_prompt));

                    final ListDialog mListDialog1 = new ListDialog(context, dialogDatas1);
                    mListDialog1.setOnItemClickListener(s -> {
                        if (s.equals("/out_side")) {
                            return;
                        }
                        mListDialog1.dismiss();

                        // Deletion is requested from the message model by session id and message
                        // id; no row is removed from the adapter here.
                        if (dialogDatas1.get(0).equals(s)) {
                            UISystemMsgInfo msgInfo = (UISystemMsgInfo) v.getTag(R.id.tag_first);
                            YDApiClient.INSTANCE
                                    .getModelManager()
                                    .getMsgModel()
                                    .deleteMessageInfo(msgInfo.getSessionId(), msgInfo.getMsgId());
                        }
                    });
                    mListDialog1.show();
                }
            });
            mListDialog.show();
        }
        // Returns true so the long click is always consumed.
        return true;
    }

    /**
     * Holds the views of one message card. all is the outer main_ll layout and contentAll is the
     * system_all card, and both get the click listener.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        View all;
        LinearLayout contentAll;
        TextView contentTV;
        TextView titleTV;
        TextView timeTV;
        TextView senderTV;
        TextView receiverTV;
        TextView detailTV;
        ImageView selectIV;
        ImageView newIV;
        ImageView iconIV;
        LinearLayout detailLl;

        public ViewHolder(View view) {
            super(view);
            selectIV = (ImageView) view.findViewById(R.id.card_selected);
            all = view.findViewById(R.id.main_ll);
            contentAll = (LinearLayout) view.findViewById(R.id.system_all);
            contentTV = (TextView) view.findViewById(R.id.system_content);
            titleTV = (TextView) view.findViewById(R.id.system_title);
            newIV = (ImageView) view.findViewById(R.id.system_new_imageview);
            receiverTV = (TextView) view.findViewById(R.id.broadcast_receiver_textview);
            timeTV = (TextView) view.findViewById(R.id.system_time);
            senderTV = (TextView) view.findViewById(R.id.broadcast_sender);
            iconIV = (ImageView) view.findViewById(R.id.system_icon);
            detailLl = (LinearLayout) view.findViewById(R.id.llSystem);
            detailTV = (TextView) view.findViewById(R.id.llSystem_textview);

        }
    }

    /**
     * The loading row needs no binding, so this holder keeps only the inflated view.
     */
    class ProgressViewHolder extends RecyclerView.ViewHolder {
        View view;

        public ProgressViewHolder(View view) {
            super(view);
            this.view = view;
        }
    }

}

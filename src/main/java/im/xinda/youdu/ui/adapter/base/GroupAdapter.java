/*
 * Shows a list of groups in a RecyclerView by flattening them into one row sequence, with a
 * separator row before each group and one after the last, so there are groups.size()+1 separators.
 * For example, group sizes [2, 3] give rows 0 separator, 1-2 group 0, 3 separator, 4-6 group 1 and
 * 7 separator. getEmptyViewIndex and getGroupItemPosition map a row back to a separator or to a
 * group and item index. Separators are built and bound here, and the subclass creates and binds
 * item rows through the abstract overloads.
 */
package im.xinda.youdu.ui.adapter.base;

import android.content.Context;
import android.graphics.Color;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.utils.RUtilsKt;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;

import java.util.List;

public abstract class GroupAdapter extends RecyclerView.Adapter {

    public Context context;
    public List<Group> groups;
    public int backgroundColor = Color.TRANSPARENT;

    public GroupAdapter(Context context, List<Group> groups) {
        this.context = context;
        this.groups = groups;
    }

    @Override
    public int getItemViewType(int list_position) {
        // View type 0 is reserved for separator rows, and onCreateViewHolder treats every 0 as a
        // separator.
        if (isEmptyView(list_position)) {
            return 0;
        } else {
            // Only reached for non-separator rows, which is what getGroupItemPosition requires.
            Pair<Integer, Integer> pair = getGroupItemPosition(list_position);
            return getItemViewType(pair.first, pair.second);
        }
    }

    public abstract int getItemViewType(int group_position, int list_position);

    @NonNull
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return new EmptyViewHolder(LayoutInflater.from(context).inflate(R.layout.group_empty_view, parent, false));
        }
        return onCreateViewHolder((RecyclerView) parent, viewType);
    }

    public abstract RecyclerView.ViewHolder onCreateViewHolder(@NonNull RecyclerView parent, int viewType);

    @Override
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof EmptyViewHolder) {
            // The separator index i sits between group i-1 (whose footer goes in the bottom frame)
            // and group i (whose header goes in the top frame).
            final int group = getEmptyViewIndex(position);
            EmptyViewHolder emptyViewHolder = ((EmptyViewHolder) holder);
            emptyViewHolder.topView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getEmptyHeight(group)));
            // Holders are recycled, so views added for an earlier position are cleared first.
            emptyViewHolder.bottomFl.removeAllViews();
            emptyViewHolder.topFl.removeAllViews();
            if (backgroundColor != Color.TRANSPARENT) {
                emptyViewHolder.topView.setBackgroundColor(backgroundColor);
            }
            // Separator 0 has no group above it, so it gets no footer.
            if (group > 0) {
                View tmpFooterView = getFooterView(group - 1);
                if (tmpFooterView == null) {
                    String tips = groups.get(group - 1).getTips();
                    final TextView tv = createDefaultTextView();
                    tmpFooterView = tv;
                    // The default footer is hidden when the tips are empty, but it still fills the
                    // slot.
                    tv.setVisibility(StringUtils.isEmptyOrNull(tips) ? View.GONE : View.VISIBLE);
                    tv.setText(tips);
                } else {
                    // A view can have only one parent, so a supplied view still attached to
                    // another frame is detached before addView.
                    if (tmpFooterView.getParent() != null)
                        ((ViewGroup) tmpFooterView.getParent()).removeView(tmpFooterView);
                }
                emptyViewHolder.bottomFl.addView(tmpFooterView);
            }
            // The last separator, at index groups.size(), has no group below it, so it gets no
            // header.
            if (group < groups.size()) {
                View tmpHeaderView = getHeaderView(group);
                if (tmpHeaderView == null) {
                    final TextView tv = createDefaultTextView();
                    tmpHeaderView = tv;
                    String tips = groups.get(group).getTitle();
                    tv.setVisibility(StringUtils.isEmptyOrNull(tips) ? View.GONE : View.VISIBLE);
                    tv.setText(tips);
                } else {
                    if (tmpHeaderView.getParent() != null)
                        ((ViewGroup) tmpHeaderView.getParent()).removeView(tmpHeaderView);
                }
                emptyViewHolder.topFl.addView(tmpHeaderView);
            }
        } else {
            Pair<Integer, Integer> pair = getGroupItemPosition(position);
            onBindViewHolder(holder, pair.first, pair.second);
        }
    }

    @Nullable
    public View getHeaderView(int pos) {
        final GroupHelper helper = groups.get(pos).getGroupHelper();
        return helper != null ? helper.getHeaderView() : null;
    }

    @Nullable
    public View getFooterView(int pos) {
        final GroupHelper helper = groups.get(pos).getGroupHelper();
        return helper != null ? helper.getFooterView() : null;
    }

    public abstract void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int group_position, int list_position);

    @Override
    public final int getItemCount() {
        // Counts one separator per group plus a trailing one, then adds every group's items.
        int tmpItemCount = groups.size() + 1;
        for (Group group : groups) {
            tmpItemCount += group.size();
        }
        return tmpItemCount;
    }

    private class EmptyViewHolder extends RecyclerView.ViewHolder {
        FrameLayout bottomFl, topFl;
        View topView;

        private EmptyViewHolder(@NonNull View itemView) {
            super(itemView);
            topFl = itemView.findViewById(R.id.group_top_fl);
            bottomFl = itemView.findViewById(R.id.group_bottom_fl);
            topView = itemView.findViewById(R.id.group_top_empty_view);
        }
    }

    /**
     * A negative height on a group means use the default: 16dp at the start or end of the list and
     * 6dp between groups. For example, a middle separator between two groups with negative heights
     * gets 6 + 6 = 12dp.
     */
    private int getEmptyHeight(int group_position) {
        int tmpHeight = 0;
        if (group_position > 0) {
            int tmpHeightPrevious = groups.get(group_position - 1).getBottomEmptyHeight();
            tmpHeight += (tmpHeightPrevious < 0 ? Utils.dip2px(context, group_position == groups.size() ? 16 : 6) : tmpHeightPrevious);
        }
        if (group_position < groups.size()) {
            int tmpHeightNext = groups.get(group_position).getTopEmptyHeight();
            tmpHeight += (tmpHeightNext < 0 ? Utils.dip2px(context, group_position == 0 ? 16 : 6) : tmpHeightNext);
        }
        return tmpHeight;
    }

    /**
     * True only for a separator row with zero total height and no supplied footer or header view.
     * Default text views are not counted.
     */
    public boolean isEmptyViewAndHeightIsZero(int list_position) {
        int group = getEmptyViewIndex(list_position);
        if (group == -1) {
            return false;
        }
        if (getEmptyHeight(group) > 0) {
            return false;
        }
        if (group > 0) {
            if (getFooterView(group - 1) != null) {
                return false;
            }
        }
        if (group < groups.size()) {
            return getHeaderView(group) == null;
        } else {
            return true;
        }
    }

    public boolean isEmptyView(int list_position) {
        return getEmptyViewIndex(list_position) != -1;
    }

    /**
     * Adds each group's size plus its separator until the running total reaches the position. With
     * sizes [2, 3], position 3 gives a total of 3 and index 1, while position 2 is passed over
     * (total 3) and gives -1. Position 0 gives 0 without looping.
     */
    public int getEmptyViewIndex(int list_position) {
        int tmpItemCount = 0;
        int i = 0;
        while (tmpItemCount < list_position && i < groups.size()) {
            tmpItemCount += groups.get(i).size() + 1;// 加上一个emptyView，同时也充当了header的作用
            i++;
        }
        return tmpItemCount == list_position ? i : -1;
    }

    /**
     * Precondition: the position is not a separator. Because the row just after a group's last
     * item is a separator, an index greater than the size means the next group. For example, with
     * sizes [2, 3], position 4 starts at 3, which exceeds 2, so it becomes 0 in group 1.
     */
    private Pair<Integer, Integer> getGroupItemPosition(int list_position) {
        int group_position = 0;
        int item_position_in_group = list_position - 1;
        while (item_position_in_group > groups.get(group_position).size()) {
            item_position_in_group -= groups.get(group_position).size() + 1;// 加上一个emptyView
            group_position++;
        }
        return new Pair<>(group_position, item_position_in_group);
    }

    private TextView createDefaultTextView() {
        // Padding is 15dp on the sides, 5dp on top and 3dp at the bottom, with 14sp text.
        int tmpDip2px = Utils.dip2px(this.context, 1);
        final TextView tv = new TextView(this.context);
        tv.setTextSize(14);
        tv.setPadding(tmpDip2px * 15, tmpDip2px * 5, tmpDip2px * 15, tmpDip2px * 3);
        tv.setTextColor(RUtilsKt.getColor(R.color.text_gary));
        return tv;
    }

}

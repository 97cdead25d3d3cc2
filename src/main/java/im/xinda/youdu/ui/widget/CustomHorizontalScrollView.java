/*
 * Shows selected users, departments and sessions as a horizontal row of inflated chips inside one
 * LinearLayout. Each chip is tagged under tag_first with a string key that later removal matches.
 * Clicking a chip removes it and reports it through OnRemoveListener.onRemove. When hasDeleteBtn
 * is set, an extra untagged chip clears the row and calls onRemoveAll. selectCount follows adds
 * and removals of tagged chips and is reset by clearAdnInit.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.sdk.item.UIDepartmentInfo;
import im.xinda.youdu.sdk.item.UISimpleSessionInfo;
import im.xinda.youdu.sdk.loader.ImageLoader;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.ui.R;

public class CustomHorizontalScrollView extends HorizontalScrollView {
    private LayoutInflater inflater;
    private LinearLayout contentLayout;
    private OnRemoveListener onRemoveListener;
    private int space;
    /**
     * Counts tagged chips only; removeAll on its own does not reset it.
     */
    private int selectCount = 0;
    private boolean hasDeleteBtn = true;

    public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflater = LayoutInflater.from(context);
        // Right margin given to every chip, the delete chip included.
        space = context.getResources().getDimensionPixelOffset(R.dimen.select_session_person_show_ico_right);
        init(context);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addUserItem(long userId, String nickname) {
        View itemView = inflater.inflate(R.layout.search_select_show_item, null);
        // User chips use the bare decimal id as key, which deleteOldItem(long) rebuilds with "" +
        // personId.
        itemView.setTag(R.id.tag_first, ("" + userId)); // uid
        itemView.setOnClickListener(itemClicker);

        HeadPortraitView headPortraitView = itemView.findViewById(R.id.search_select_show_item_ico);
        ImageLoader.getInstance().loadHead(headPortraitView, userId);

        TextView item_name = itemView.findViewById(R.id.search_select_show_item_name);
        item_name.setText(nickname);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.rightMargin = space;
        // Each new chip goes just before the current last child, which keeps the delete chip at
        // the end: [D] becomes [A, D], then [A, B, D]. With no children the index is -1, which
        // appends.
        contentLayout.addView(itemView, contentLayout.getChildCount() - 1, layoutParams);
        selectCount++;
    }

    public void addDeptItem(UIDepartmentInfo departmentInfo) {
        View itemView = inflater.inflate(R.layout.search_select_show_item, null);
        // Department keys look like dept:3_12 and session keys carry a sessionId: prefix, so they
        // never equal a numeric user key and are removed through deleteOldItem(String).
        itemView.setTag(R.id.tag_first, "dept:" + departmentInfo.getEntId()+"_"+departmentInfo.getDeptId()); // entId &deptId
        itemView.setOnClickListener(itemClicker);
        HeadPortraitView headPortraitView = itemView.findViewById(R.id.search_select_show_item_ico);
        headPortraitView.setImageResource(R.drawable.a_04_232);
        TextView item_name = itemView.findViewById(R.id.search_select_show_item_name);
        item_name.setText(departmentInfo.getName());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.rightMargin = space;
        contentLayout.setGravity(Gravity.CENTER_VERTICAL);
        contentLayout.addView(itemView, contentLayout.getChildCount() - 1, layoutParams);
        selectCount++;
    }

    public void addSessionItem(UISimpleSessionInfo uiSimpleSessionInfo) {
        View itemView = inflater.inflate(R.layout.search_select_show_item, null);
        itemView.setTag(R.id.tag_first, "sessionId:" + uiSimpleSessionInfo.getSessionId());
        itemView.setOnClickListener(itemClicker);
        HeadPortraitView headPortraitView = itemView.findViewById(R.id.search_select_show_item_ico);
        ImageLoader.getInstance().loadSessionIcon(headPortraitView, uiSimpleSessionInfo.getSessionId());
        TextView item_name = itemView.findViewById(R.id.search_select_show_item_name);
        item_name.setText(uiSimpleSessionInfo.getTitle());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.rightMargin = space;
        contentLayout.setGravity(Gravity.CENTER_VERTICAL);
        contentLayout.addView(itemView, contentLayout.getChildCount() - 1, layoutParams);
        selectCount++;
    }


    public void scrollToEnd() {
        this.postDelayed(() -> fullScroll(HorizontalScrollView.FOCUS_RIGHT), 100L);
    }


    public void deleteOldItem(long personId) {
        for (int i = 0; i < contentLayout.getChildCount(); i++) {
            View item = contentLayout.getChildAt(i);
            // The delete chip has no tag_first key and sits last, so reaching it ends the search;
            // only the first matching chip is removed.
            if (item.getTag(R.id.tag_first) == null) return;

            if (item.getTag(R.id.tag_first).equals("" + personId)) {
                contentLayout.removeViewAt(i);
                selectCount--;
                break;
            }
        }
    }

    public void deleteOldItem(String tag) {
        for (int i = 0; i < contentLayout.getChildCount(); i++) {
            View item = contentLayout.getChildAt(i);
            if (item.getTag(R.id.tag_first) == null) return;

            // Same search as the long overload, but with any key, including the prefixed
            // department and session keys.
            if (item.getTag(R.id.tag_first).equals(tag)) {
                contentLayout.removeViewAt(i);
                selectCount--;
                break;
            }
        }
    }

    public void removeAll() {
        // Also removes the delete chip and leaves selectCount unchanged; clearAdnInit restores
        // both.
        contentLayout.removeAllViews();
    }

    private void init(Context context) {
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        addView(contentLayout, layoutParams);
        addDeleteItem();
    }

    public void clearAdnInit() {
        removeAll();
        selectCount = 0;
        // Puts the delete chip back only when hasDeleteBtn is set.
        addDeleteItem();
    }

    public void setHasDeleteBtn(boolean hasDeleteBtn) {
        // Rebuilds the row, so any chips already shown are dropped without onRemove calls.
        this.hasDeleteBtn = hasDeleteBtn;
        clearAdnInit();
    }

    private void addDeleteItem() {
        if (!hasDeleteBtn) return;

        View itemView = inflater.inflate(R.layout.search_select_show_item, null);
        itemView.setId(-1);
        HeadPortraitView headPortraitView = itemView.findViewById(R.id.search_select_show_item_ico);
        // Only the icon, not the whole chip, reacts to taps: it clears the row first and then
        // calls onRemoveAll if a listener is set.
        headPortraitView.setOnClickListener(v -> {
            clearAdnInit();

            if (onRemoveListener != null) {
                onRemoveListener.onRemoveAll();
            }
        });
        headPortraitView.setImageResource(R.drawable.select_session_person_delete_ico);
        headPortraitView.setCornerDivider(1000);
        TextView item_name = itemView.findViewById(R.id.search_select_show_item_name);
        item_name.setText(LanguageUtil.getString(R.string.yddelete));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.rightMargin = space;
        // Index 0 is only where it starts; later adds insert chips in front of it.
        contentLayout.addView(itemView, 0, layoutParams);
    }

    public int getSelectCount() {
        return selectCount;
    }

    View.OnClickListener itemClicker = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The key picks the chip to remove, while the listener receives the tag_second object
            // when one is attached and the key otherwise.
            String tag = (String) view.getTag(R.id.tag_first);
            Object tag1 = view.getTag(R.id.tag_second);
            if(tag1 == null){
                tag1 = tag;
            }
            deleteOldItem(tag);
            onRemoveListener.onRemove(tag1);

        }
    };

    /**
     * The same listener receives both single removals and remove-all.
     */
    public void setOnRemoveAllListener(OnRemoveListener onRemoveAllListener) {
        this.onRemoveListener = onRemoveAllListener;
    }

    public interface OnRemoveListener {
        void onRemove(Object person);

        void onRemoveAll();
    }
}

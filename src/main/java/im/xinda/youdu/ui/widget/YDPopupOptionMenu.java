/*
 * Shows an option menu as a full-screen transparent popup. Inside it, a card holds a `ListView` of
 * `MenuInfo` rows, each with an optional icon and an optional header view. The constructor sizes
 * the card from the longest tag, wires the adapter, and sets up the popup. `show` drops the popup
 * over the anchor and fades the card in. `dismissWindow` fades the card out and dismisses the
 * popup once the fade ends. Tapping outside the card or any other dismiss goes through that same
 * fade.
 */
package im.xinda.youdu.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import im.xinda.youdu.sdk.item.MenuInfo;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.utils.AnimationFactory;

import java.util.ArrayList;
import java.util.List;

public class YDPopupOptionMenu {

    public interface OptionMenuClickListener {
        void onOptionItemClick(int id);
    }

    Context mContext;
    View contentView;
    public ListView listView;
    public CardView cardView;
    private final List<MenuInfo> menuInfoList = new ArrayList<>();
    private final PopupWindow popupWindow;
    private final OptionMenuAdapter adapter ;

    public YDPopupOptionMenu(Activity parent, View header, List<MenuInfo> list,final OptionMenuClickListener itemClickListener) {
        mContext = parent;
        // The minimum card width is 9/21 of the device width. For example, 1080 * 9 / 21 = 462.
        int maxw = Utils.getDeviceWidth(parent)*9/21;
        LayoutInflater mLi = LayoutInflater.from(parent);
        contentView = mLi.inflate(R.layout.poplist, null);
        // The first item decides the icon padding for every row: 20 dp if it has no icon, 68 dp if
        // it does. The list must therefore be non-empty.
        int extra = Utils.dip2px(parent,list.get(0).iconId==0?20:68);
        listView = (ListView) contentView.findViewById(R.id.lvMenu);
        cardView = contentView.findViewById(R.id.lv_card_view);
        final View v0 = mLi.inflate(R.layout.option_item,null);
        TextView textView = v0.findViewById(R.id.title);
        for(MenuInfo info:list){
            // Each tag is measured with the row's title style and padded by 10%. The card widens
            // to the largest tag width plus the extra.
            int l = (int)(Utils.getTextLength(textView,info.tag)*1.1f);
            if(maxw<l+extra)
                maxw = l+extra;
        }
        // The cast requires the card's parent in `poplist` to be a `LinearLayout`.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) cardView.getLayoutParams();
        layoutParams.width = maxw;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        //for api below 19
        if(Build.VERSION.SDK_INT<19){
            layoutParams.setMargins(0, Utils.dip2px(parent,33), Utils.dip2px(parent,6),0);
        }
        cardView.setLayoutParams(layoutParams);
        // The header is added before `setAdapter`, which is the order `ListView` requires on older
        // platform levels. Adapter positions passed to the listener do not count the header.
        if(header!=null){
            listView.addHeaderView(header);
        }
        menuInfoList.addAll(list);
        adapter = new OptionMenuAdapter();
        listView.setAdapter(adapter);
        adapter.setOptionMenuClickListener(itemClickListener);
        // The popup fills the screen so that a tap on the empty area around the card reaches
        // `contentView`'s click listener.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.anim.none_animation);
        popupWindow.update();
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Every dismiss, including outside taps and back presses, is routed through the fade-out.
        popupWindow.setOnDismissListener(() -> {
            dismissWindow();
        });
        contentView.setOnClickListener(v -> {
            dismissWindow();
        });
    }

    /**
     * Fades the card out over 150 ms and calls `popupWindow.dismiss()` only when the animation
     * ends, so the card stays visible during the fade.
     */
    public void dismissWindow(){
        AnimationFactory.setAlphaOut(cardView, 150, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                popupWindow.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    public void show(View anchor){
        PopupWindow window = getPopupWindow();
        // The negative y offset of 48 dp pulls the popup up so it overlaps the anchor instead of
        // sitting fully below it.
        window.showAsDropDown(anchor,0,-Utils.dip2px(mContext,48));
        AnimationFactory.setAlphaIn(cardView,150);
    }

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    /**
     * Reports whether the underlying `PopupWindow` is currently showing.
     */
    public boolean iShowing(){
        return popupWindow.isShowing();
    }

    /**
     * Closes the popup at once. The `PopupWindow`'s dismiss listener then starts the card fade.
     */
    public void dismiss() {
        popupWindow.dismiss();
    }

    private class ViewHolder {
        TextView tvTitle;
        ImageView icon;
    }

    private class OptionMenuAdapter extends BaseAdapter {
        private OptionMenuClickListener listener;

        public void setOptionMenuClickListener(OptionMenuClickListener listener) {
            this.listener = listener;
        }

        @Override
        public int getCount() {
            return menuInfoList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.option_item, null);
                holder = new ViewHolder();
                holder.icon = convertView.findViewById(R.id.icon);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            MenuInfo info = menuInfoList.get(position);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.tvTitle.getLayoutParams();
            // The margin is reset to 0 because a recycled row may still carry the 10 dp margin set
            // for an earlier iconless item.
            layoutParams.leftMargin = 0;
            holder.tvTitle.setText(info.tag);
            if(info.iconId==0){
                holder.icon.setVisibility(View.GONE);
                layoutParams.leftMargin = Utils.dip2px(mContext,10);
                holder.tvTitle.setLayoutParams(layoutParams);
            }else{
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setImageResource(info.iconId);
            }
            // Item taps only report the position. They do not close the menu, so the listener
            // decides whether to dismiss.
            convertView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onOptionItemClick(position);
                }
            });
            return convertView;
        }
    }
}

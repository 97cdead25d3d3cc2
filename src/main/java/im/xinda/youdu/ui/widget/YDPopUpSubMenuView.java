/*
 * Builds a drop-down list popup of at most seven menu entries, each showing one `MenuInfo.tag`.
 * The constructor does all the setup. It trims the list, sizes the popup width from the longest
 * text, and attaches the adapter and popup settings. The inner adapter turns a row tap into a
 * dismiss followed by a listener call. `getHeight` gives callers the expected list height so they
 * can place the popup.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import im.xinda.youdu.sdk.YouduSDK;
import im.xinda.youdu.sdk.item.MenuInfo;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;

import java.util.ArrayList;
import java.util.List;

public class YDPopUpSubMenuView {

    public interface OptionMenuClickListener {
        void onOptionItemClick(int id);
    }

    Context mContext;
    View contentView;
    public ListView listView;
    private List<MenuInfo> menuInfoList = new ArrayList<>();
    private final PopupWindow popupWindow;
    private final SubMenuAdapter adapter ;

    public YDPopUpSubMenuView(Context ctx, List<MenuInfo> list,final OptionMenuClickListener itemClickListener) {
        mContext = ctx;
        // The caller's own list is shortened in place, so the caller also sees the dropped items
        // disappear.
        while(list.size()>7){
            //最多显示7个
            list.remove(list.size()-1);
        }
        // The width starts at a quarter of the device width. It grows to fit the widest entry and
        // is then capped at `dip2px(280)`. For example, on a 1080-wide device it starts at 270. A
        // tag measuring 300 becomes 330, and with an extra of 155 (`dip2px(45)`=135 plus 20) the
        // width becomes 485.
        int maxw = Utils.getDeviceWidth(ctx)/4;
        LayoutInflater mLi = LayoutInflater.from(ctx);
        contentView = mLi.inflate(R.layout.sub_menu_list, null);
        listView = (ListView) contentView.findViewById(R.id.lvMenu);
        // A throwaway row is inflated only so its title `TextView` can measure each tag with the
        // row's real text style.
        final View v0 = mLi.inflate(R.layout.sub_menu_item,null);
        int extra = Utils.dip2px(mContext,45)+20;
        TextView textView = v0.findViewById(R.id.title);
        for(MenuInfo info:list){
            int l = (int)(Utils.getTextLength(textView,info.tag)*1.1f);
            if(maxw<l+extra)
                maxw = l+extra;
        }
        // The cap is applied after the loop, so a very long tag cannot push the popup wider than
        // 280 dp.
        maxw = Math.min(Utils.dip2px(ctx,280),maxw);
        menuInfoList = list;
        adapter = new SubMenuAdapter();
        listView.setAdapter(adapter);
        adapter.setOptionMenuClickListener(itemClickListener);
        // The popup is created as `WRAP_CONTENT`, and `setWidth` then fixes the width computed
        // above.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        popupWindow.setWidth(maxw);
        popupWindow.update();
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Gives the expected list height: 48 dp per shown row, one pixel per divider between rows,
     * plus 24 dp of padding. For example, with 3 items at density 2 this is 96*3 + 2 + 48 = 338.
     */
    public int getHeight(){
        int nums = Math.min(menuInfoList.size(),7);
        int total = Utils.dip2px(YouduSDK.getContext(),48)*nums;
        total += nums-1;//divider
        total += Utils.dip2px(YouduSDK.getContext(),24);
        return total;
    }

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    private class ViewHolder {
        TextView tvTitle;
    }

    private class SubMenuAdapter extends BaseAdapter {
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
                convertView = View.inflate(mContext, R.layout.sub_menu_item, null);
                holder = new ViewHolder();
                holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            MenuInfo info = menuInfoList.get(position);
            holder.tvTitle.setText(info.tag);
            // The row's adapter position is passed as the id. The popup closes before the listener
            // runs.
            convertView.setOnClickListener(v -> {
                popupWindow.dismiss();
                if (listener != null) {
                    listener.onOptionItemClick(position);
                }
            });
            return convertView;
        }
    }
}

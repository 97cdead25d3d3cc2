/*
 * Lays out up to five chat menu items in a horizontal row. Each item is inflated from a layout,
 * gets an icon and name, and is tagged with its item. Clicks on the tagged views are passed back
 * to one listener.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.sdk.item.CustomChatMenuItem;
import im.xinda.youdu.sdk.item.IChatMenuItem;
import im.xinda.youdu.sdk.item.YDChatMenuItem;
import im.xinda.youdu.sdk.loader.ImageLoader;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;

import java.util.List;

public class MenuSetView extends LinearLayout implements View.OnClickListener {

	public interface ItemClickListener{
		void onItemClick(IChatMenuItem item);
	}
	
	/**
	 * When this is null, clicks are ignored.
	 */
	ItemClickListener listener;
	
	public void setOnItemClickListener(ItemClickListener listener){
		this.listener = listener;
	}

	public MenuSetView(Context context) {
		this(context, null);
	}
	

	public MenuSetView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initParams();
	}
	
	private LayoutInflater inflater;
	
	private void initParams(){
		setOrientation(LinearLayout.HORIZONTAL);
		inflater = LayoutInflater.from(getContext());
	}
	
	
	public void setWithChatMenus(List<IChatMenuItem> customMenus){
		if(customMenus == null){
			return;
		}
		// A list of more than five items adds nothing, not even the first five.
		if(customMenus.size()>5){
			return;
		}
		
		// gap between items sized for five 60dp slots across the screen
		int space = (int)((Utils.getDeviceWidth(getContext()) - Utils.dip2px(getContext(), 60)*5)/4f);		
		
		// For example, on a 1080px-wide screen at density 3, five 60dp slots take 900px, so each
		// gap is (1080-900)/4 = 45px. Views are appended to any children already present.
		for(int i = 0;i < customMenus.size();i++){
			View child = getViewFor(customMenus.get(i));
			// -2 means WRAP_CONTENT; the margin is applied after every item, including the last.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
			params.rightMargin = space;
			params.topMargin = Utils.dip2px(getContext(), 2);
			addView(child, params);
		}
		
	}
	
	private View getViewFor(IChatMenuItem item){
		View childView = inflater.inflate(R.layout.more_menu_item, null);
		childView.setOnClickListener(this);
		// The tag is how onClick recovers which item a tapped view stands for.
		childView.setTag(R.id.tag_first, item);
		HeadPortraitView imageView = (HeadPortraitView) childView.findViewById(R.id.menuIcon);
		imageView.setCornerDivider(10);

		TextView  textView = (TextView) childView.findViewById(R.id.menuName);
		if (item instanceof YDChatMenuItem) {
			imageView.setImageResource(((YDChatMenuItem) item).getMoreLogoRes());
		} else {
			// A custom item shows a bundled placeholder until ImageLoader supplies its logo; items
			// of other types keep the layout's default icon.
			if (item instanceof CustomChatMenuItem) {
				imageView.setImageResource(R.drawable.a12000_091);
				ImageLoader.getInstance().loadMenuIcon(imageView, ((CustomChatMenuItem) item).getLogo());
			}
		}
		textView.setText(item.getMenuName());
		return childView;
	}
	
	
	@Override
	public void onClick(View v) {
		// Only clicks from a view whose id is menuItem are forwarded.
		if(v.getId() == R.id.menuItem){
			if(this.listener != null){
				IChatMenuItem item = (IChatMenuItem) v.getTag(R.id.tag_first);
				this.listener.onItemClick(item);
			}
		}
	}
	
}

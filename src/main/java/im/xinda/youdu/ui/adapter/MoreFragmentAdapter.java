/*
 * A ListView adapter that draws one row per MoreInfo entry. A row with isContent shows the ll
 * block with an optional icon and the tag text, and clicking it passes that tag string to the
 * listener; other rows show only ll2. Both unread indicators are set on every bind. The same
 * object also works as a touch listener that paints a touched view light gray and restores white
 * on release, or once the pointer drifts past the threshold.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.sdk.item.MoreInfo;
import im.xinda.youdu.sdk.utils.Maths;
import im.xinda.youdu.sdk.utils.RUtilsKt;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;

import java.util.List;

public class MoreFragmentAdapter extends BaseAdapter implements View.OnTouchListener {
	private final Context context;

	/**
	 * Holds the caller's list as passed in, so getCount and getView read whatever that list
	 * contains when the ListView next asks.
	 */
	List<MoreInfo> list;

	public MoreFragmentAdapter(Context context, List<MoreInfo> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public long getItemId(int position) {
		// The id is just the row index, so ids are not stable when the list is reordered.
		return position;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflating with a null parent means the root's layout_* attributes are not turned
			// into LayoutParams; the ListView supplies its own.
			convertView = LayoutInflater.from(context).inflate(R.layout.fragment_more_item, null);
			holder = new ViewHolder();
			holder.ll = convertView.findViewById(R.id.ll);
			holder.icon = convertView.findViewById(R.id.icon);
			holder.tag = convertView.findViewById(R.id.tag);
			holder.ll2 = convertView.findViewById(R.id.ll2);
			holder.tvUnreaded = convertView.findViewById(R.id.indicator_item_un_read);
			holder.tvUnreaded1 = convertView.findViewById(R.id.indicator_item_unread1);
			// The holder rides on the view's tag so a recycled row skips the findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}


		MoreInfo info = list.get(position);
		if(info.isContent) {

			holder.ll.setVisibility(View.VISIBLE);
			holder.ll2.setVisibility(View.GONE);

			// The listener is replaced on every bind, so a recycled row reports the tag of the
			// item it now shows. The field is read at click time, so a listener set after binding
			// still receives clicks.
			holder.ll.setOnClickListener(v -> {
				if(onItemClickListener != null ){
					onItemClickListener.onItemClick(info.tag);
				}
			});

			// A drawableId of 0 means no icon, and GONE lets the label take the icon's space.
			if(list.get(position).drawableId != 0) {
				holder.icon.setVisibility(View.VISIBLE);
				holder.icon.setImageDrawable(RUtilsKt.getDrawable(list.get(position).drawableId));
			} else {
				holder.icon.setVisibility(View.GONE);
			}
			holder.tag.setText(list.get(position).tag);
		} else {
			// Icon and tag are left untouched here; they keep stale values but stay hidden inside
			// ll.
			holder.ll.setVisibility(View.GONE);
			holder.ll2.setVisibility(View.VISIBLE);
		}

		// Set outside the branch so both kinds of row reset indicators that a recycled view may
		// still carry.
		holder.tvUnreaded.setVisibility(info.showUnReaded ? View.VISIBLE : View.GONE);
		holder.tvUnreaded1.setVisibility(info.showUnread1 ? View.VISIBLE : View.GONE);

		return convertView;
	}

	class ViewHolder {
		LinearLayout ll;
		ImageView icon;
		TextView tag;
		LinearLayout ll2;
		TextView tvUnreaded;
		TextView tvUnreaded1;
	}


    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * One point shared by every view using this listener: ACTION_DOWN records it, and ACTION_MOVE
     * measures drift from it.
     */
    private final PointF lastPoint = new PointF();

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // getAction keeps the pointer-index bits, so secondary-pointer events match none of the
        // cases and fall to default.
        int actioncode = event.getAction();
        switch (actioncode) {
            case MotionEvent.ACTION_DOWN:
            {
                lastPoint.x = event.getX();
                lastPoint.y = event.getY();
                v.setBackgroundColor(Color.argb(255,220,220,220));
            }
            break;

            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_HOVER_MOVE:
            {
                // restore the background once the pointer has moved more than 3dp
                if (Maths.getDistance(lastPoint, event.getX(), event.getY()) > Utils.dip2px(context, 3.0F)) {
                    v.setBackgroundColor(Color.argb(255,255,255,255));
                }
            }
            break;

            case MotionEvent.ACTION_UP:
            {
                // Release always restores white, whether or not a move already did.
                v.setBackgroundColor(Color.argb(255,255,255,255));
            }
            break;

            default:
                break;
        }
        // Returning false leaves the event unconsumed, so the view's own click handling still runs
        // after the highlight.
        return false;
    }
}

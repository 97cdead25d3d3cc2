/*
 * Shows a JSONArray of enterprise server entries, each row displaying the entry's "name" and its
 * "buin" after a prefix string. Tapping a row passes that entry's JSONObject to the hosting
 * EnterpriseServerInfoSearchActivity through onTouch.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.sdk.utils.RUtilsKt;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.activities.EnterpriseServerInfoSearchActivity;

public class EnterpriseServerAdapter extends BaseAdapter {
    private final JSONArray list;
    private final Context context;

    public EnterpriseServerAdapter(Context context, JSONArray list) {
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null array is treated as empty.
        return list == null ? 0 : list.size();
    }

    @Override
    public JSONObject getItem(int position) {
        return list.getJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // No holder is kept, so both TextViews are looked up again on every bind.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.enterprise_server_info_item, null);
        }

        ((TextView) convertView.findViewById(R.id.name)).setText(list.getJSONObject(position).getString("name"));
        ((TextView) convertView.findViewById(R.id.buin)).setText(RUtilsKt.getString(R.string.buin_str) + list.getJSONObject(position).getString("buin"));

        // The context must be an EnterpriseServerInfoSearchActivity, or the cast throws when a row
        // is tapped. The handler is reset on each bind so it uses the row's current position.
        convertView.setOnClickListener(view -> ((EnterpriseServerInfoSearchActivity) context).onTouch(list.getJSONObject(position)));

        return convertView;
    }
}

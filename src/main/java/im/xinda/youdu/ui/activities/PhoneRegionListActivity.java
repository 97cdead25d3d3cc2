/*
 * Shows a picker of the regions from Const.getRegionInfos in a RecyclerView. Each row shows the
 * region name and its code with a "+" prefix. Tapping a row returns that region's code to the
 * caller in the "regionCode" extra with RESULT_OK and closes the screen. The inner adapter reads
 * the activity's regions field and calls the activity's setResult and finish.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import im.xinda.youdu.sdk.utils.Const;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.adapter.viewholders.ListSimpleTextViewHolder;
import im.xinda.youdu.ui.decorations.ListGroupDecoration;

import java.util.List;

public class PhoneRegionListActivity extends BaseActivity {
    private PhoneListAdapter adapter;
    private RecyclerView phoneRegionRV;
    private List<Const.Region> regions;

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.layout_phone_region;
    }

    @Override
    public void initSetting(Setting setting) {
        setting.navigationIcon = NavigationIcon.BACK;
        setting.title = getString(R.string.please_select_region);
    }

    @Override
    public void findViewsId() {
        phoneRegionRV = findViewById(R.id.phoneRegionsRV);
    }

    @Override
    public void loadDataAndBindListeners() {
        // Filled before the adapter is attached, because getItemCount and onBindViewHolder read
        // this list.
        regions = Const.getRegionInfos();
        adapter = new PhoneListAdapter();
        phoneRegionRV.setLayoutManager(new LinearLayoutManager(this));
        phoneRegionRV.setHasFixedSize(true);
        // Group-style decoration drawn between the list rows.
        phoneRegionRV.addItemDecoration(new ListGroupDecoration());
        phoneRegionRV.setAdapter(adapter);
    }

    @Override
    public void initSecondaryIfOvermuch() {

    }

    /**
     * A non-static inner class, so it can reach regions and the activity's setResult and finish;
     * one instance also serves as the click listener for every row.
     */
    private class PhoneListAdapter extends RecyclerView.Adapter<ListSimpleTextViewHolder> implements View.OnClickListener {
        @Override
        @NonNull
        public ListSimpleTextViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ListSimpleTextViewHolder(PhoneRegionListActivity.this, parent);
        }

        @Override
        public void onBindViewHolder(@NonNull ListSimpleTextViewHolder holder, int position) {
            Const.Region region = regions.get(position);
            setListSimpleTextViewHolder(holder, region, position);
        }

        private void setListSimpleTextViewHolder(ListSimpleTextViewHolder holder, Const.Region region, int position) {
            holder.titleTv.setText(region.getShowRegion());
            // For example, a code of 86 is shown as "+86".
            holder.subTitleTv.setText("+" + region.getCode());
            // Tagging the row with its region lets the shared click handler know which row was
            // tapped, since it receives only the view.
            holder.main.setTag(R.id.tag_first, region);
            holder.main.setOnClickListener(this);
        }

        @Override
        public int getItemCount() {
            return regions.size();
        }

        @Override
        public void onClick(View view) {
            // Only clicks on the row's main layout return a result.
            if (view.getId() == R.id.list_group_item_main_ll) {
                Const.Region region = (Const.Region) view.getTag(R.id.tag_first);

                Intent intent = new Intent();
                // The caller reads the chosen code from the "regionCode" extra of the result
                // intent.
                intent.putExtra("regionCode", region.getCode());
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }
}

package im.xinda.youdu.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.UIDepartmentInfo;
import im.xinda.youdu.sdk.item.UIDepartmentNode;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.adapter.DepartmentListAdapter;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * 常用部门：选一个部门后在部门里选人，返回 SELECTED_GIDS
 */
public class FavoriteDepartmentActivity extends BaseActivity {

    private static final int AT_DEPT_SELECTOR = 1;

    private ArrayList<Long> selectedGids;
    private ArrayList<Long> fixedGids;
    private int maxSelect;

    private RecyclerView recyclerView;
    private TextView emptyTv;
    private DepartmentListAdapter adapter;
    private final List<UIDepartmentInfo> depts = new ArrayList<>();

    @Override
    public boolean handleIntent(Intent intent) {
        selectedGids = (ArrayList<Long>) intent.getSerializableExtra("selectedGids");
        fixedGids = (ArrayList<Long>) intent.getSerializableExtra("fixedGids");
        maxSelect = intent.getIntExtra("maxSelect", Integer.MAX_VALUE);
        if (selectedGids == null) {
            selectedGids = new ArrayList<>();
        }
        if (fixedGids == null) {
            fixedGids = new ArrayList<>();
        }
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_favorite_department;
    }

    @Override
    public void initSetting(Setting setting) {
        setting.title = getString(R.string.common_department);
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
        recyclerView = findViewById(R.id.favorite_department_recyclerview);
        emptyTv = findViewById(R.id.favorite_department_empty_tv);
    }

    @Override
    public void loadDataAndBindListeners() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new DepartmentListAdapter(this, depts);
        adapter.setOnItemClickListener(position -> {
            UIDepartmentInfo dept = depts.get(Integer.parseInt(position));
            ActivityDispatcher.gotoOrgSecondSelector(this, selectedGids, fixedGids, new ArrayList<>(),
                    AT_DEPT_SELECTOR, maxSelect, dept.getEntId(), dept.getDeptId(), false, false);
        });
        recyclerView.setAdapter(adapter);
        emptyTv.setText(R.string.fs_no_data_available);
        YDApiClient.INSTANCE.getModelManager().getCollectionModel().fetchFavoriteDepartments(this::onFavoriteDepartments);
    }

    private void onFavoriteDepartments(UIDepartmentNode root) {
        runOnUiThread(() -> {
            depts.clear();
            if (root != null && root.getDepartments() != null) {
                for (UIDepartmentNode node : root.getDepartments()) {
                    depts.add(node.getUIDepartmentInfo());
                }
            }
            adapter.notifyDataSetChanged();
            emptyTv.setVisibility(depts.isEmpty() ? View.VISIBLE : View.GONE);
        });
    }

    @Override
    public void initSecondaryIfOvermuch() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != AT_DEPT_SELECTOR || data == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data);
            finish();
        } else {
            // 从部门返回：保留在那里已选的人
            ArrayList<Long> gids = (ArrayList<Long>) data.getSerializableExtra("SELECTED_GIDS");
            if (gids != null) {
                selectedGids = gids;
            }
        }
    }
}

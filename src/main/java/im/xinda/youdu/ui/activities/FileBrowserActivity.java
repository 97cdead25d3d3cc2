package im.xinda.youdu.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.utils.File;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.adapter.FileBrowserAdapter;
import im.xinda.youdu.ui.adapter.SelectFileHelper;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;
import im.xinda.youdu.ui.utils.IntentWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * 收发过的文件：浏览（点开文件）或选择（maxSelectedSize > 0 时，返回 pathSize/path{i}）
 */
public class FileBrowserActivity extends BaseActivity implements SelectFileHelper {

    private static final int MENU_CONFIRM = 1;

    private String title;
    private int maxSize;

    private RecyclerView recyclerView;
    private TextView emptyTv;
    private FileBrowserAdapter adapter;
    private List<File> files = new ArrayList<>();
    private final LinkedHashSet<String> selected = new LinkedHashSet<>();

    @Override
    public boolean handleIntent(Intent intent) {
        title = intent.getStringExtra("title");
        maxSize = intent.getIntExtra("maxSelectedSize", -1);
        return false;
    }

    private boolean selectMode() {
        return maxSize > 0;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_file_browser;
    }

    @Override
    public void initSetting(Setting setting) {
        setting.title = StringUtils.isEmptyOrNull(title) ? getString(R.string.file) : title;
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
        recyclerView = findViewById(R.id.file_browser_recyclerview);
        emptyTv = findViewById(R.id.file_browser_empty_tv);
    }

    @Override
    public void loadDataAndBindListeners() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new FileBrowserAdapter(this, new ArrayList<>());
        adapter.setSelectFileHelper(this);
        adapter.setSelectedMode(selectMode());
        recyclerView.setAdapter(adapter);
        emptyTv.setText(R.string.no_file);
        YDApiClient.INSTANCE.getModelManager().getAttachmentModel().fetchNoneImageAttachments(list -> runOnUiThread(() -> {
            files = list == null ? new ArrayList<>() : list;
            adapter.setList(files);
            adapter.notifyDataSetChanged();
            emptyTv.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }));
    }

    // region SelectFileHelper
    @Override
    public boolean onSelected(String path) {
        if (selected.size() >= maxSize) {
            showHint(getString(R.string.fs_can_select_up_to, String.valueOf(maxSize)), false);
            return false;
        }
        selected.add(path);
        invalidateOptionsMenu();
        return true;
    }

    @Override
    public boolean onSelected(HashSet<String> paths) {
        boolean changed = false;
        for (String path : paths) {
            if (!selected.contains(path)) {
                changed |= onSelected(path);
            }
        }
        return changed;
    }

    @Override
    public void requestDownload(File file) {
        ActivityDispatcher.openFile(file.getFileId(), file.getName(), false, file.getSessionId(), file.getMsgId(), 0);
        showHint(getString(R.string.download), true);
    }

    @Override
    public boolean onRemoved(String path) {
        boolean removed = selected.remove(path);
        invalidateOptionsMenu();
        return removed;
    }

    @Override
    public void onMultiSelected() {
        // 浏览时长按：只有从选择入口进来才切到多选
        if (selectMode()) {
            adapter.setSelectedMode(true);
        }
    }

    @Override
    public boolean contain(String path) {
        return selected.contains(path);
    }
    // endregion

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (selectMode()) {
            String name = getString(R.string.determine) + (selected.isEmpty() ? "" : "(" + selected.size() + ")");
            MenuItem item = menu.add(0, MENU_CONFIRM, 0, name);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setEnabled(!selected.isEmpty());
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_CONFIRM) {
            ArrayList<String> paths = new ArrayList<>(selected);
            ArrayList<File> selectedFiles = new ArrayList<>();
            for (String path : paths) {
                File file = adapter.findFile(path);
                if (file != null) {
                    selectedFiles.add(file);
                }
            }
            setResult(Activity.RESULT_OK, IntentWrapper.sdCardBackIntent(paths, selectedFiles));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void initSecondaryIfOvermuch() {
    }
}

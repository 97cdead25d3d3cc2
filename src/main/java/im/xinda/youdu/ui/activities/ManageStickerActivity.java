package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.widget.Button;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.StickerInfo;
import im.xinda.youdu.sdk.lib.notification.NotificationHandler;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.adapter.ManageStickerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理自定义表情：勾选后删除
 */
public class ManageStickerActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private Button deleteButton;
    private ManageStickerAdapter adapter;
    private final List<StickerInfo> stickers = new ArrayList<>();

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_manage_sticker;
    }

    @Override
    public void initSetting(Setting setting) {
        setting.title = getString(R.string.add_to_stickers);
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
        recyclerView = findViewById(R.id.manage_sticker_recyclerview);
        deleteButton = findViewById(R.id.manage_sticker_delete_button);
    }

    @Override
    public void loadDataAndBindListeners() {
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        adapter = new ManageStickerAdapter(this, stickers);
        adapter.setOnItemClickListener(fileId -> updateButton());
        recyclerView.setAdapter(adapter);
        deleteButton.setText(R.string.yddelete);
        deleteButton.setOnClickListener(v -> {
            List<String> selected = adapter.getSelectedList();
            List<StickerInfo> left = new ArrayList<>();
            for (StickerInfo info : stickers) {
                if (!selected.contains(info.getFileId())) {
                    left.add(info);
                }
            }
            adapter.getSelected().clear();
            YDApiClient.INSTANCE.getModelManager().getCollectionModel().changeSticker(left);
        });
        load();
    }

    private void load() {
        stickers.clear();
        stickers.addAll(YDApiClient.INSTANCE.getModelManager().getCollectionModel().getStickerInfos());
        adapter.notifyDataSetChanged();
        updateButton();
    }

    private void updateButton() {
        deleteButton.setEnabled(!adapter.getSelectedList().isEmpty());
    }

    @NotificationHandler(name = "STICKER_UPDATED")
    private void onStickerUpdated(Boolean success, String msg) {
        load();
    }

    @Override
    public void initSecondaryIfOvermuch() {
    }
}

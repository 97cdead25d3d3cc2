package im.xinda.youdu.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.StickerInfo;
import im.xinda.youdu.sdk.lib.notification.NotificationHandler;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.adapter.ManageStickerAdapter;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;

import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.internal.utils.PathUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理自定义表情：从相册添加，勾选后移到最前或删除
 */
public class ManageStickerActivity extends BaseActivity {

    private static final int AT_ALBUM = 1;

    private RecyclerView recyclerView;
    private Button addButton, frontButton;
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
        addButton = findViewById(R.id.manage_sticker_add_button);
        frontButton = findViewById(R.id.manage_sticker_front_button);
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
        addButton.setOnClickListener(v -> ActivityDispatcher.selectPhotoFromAlbum(this, AT_ALBUM));
        frontButton.setOnClickListener(v -> {
            List<String> selected = adapter.getSelectedList();
            List<StickerInfo> front = new ArrayList<>();
            List<StickerInfo> rest = new ArrayList<>();
            for (StickerInfo info : stickers) {
                (selected.contains(info.getFileId()) ? front : rest).add(info);
            }
            front.addAll(rest);
            adapter.getSelected().clear();
            YDApiClient.INSTANCE.getModelManager().getCollectionModel().changeSticker(front);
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
        frontButton.setEnabled(!adapter.getSelectedList().isEmpty());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != AT_ALBUM || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        List<String> paths = new ArrayList<>();
        for (Uri uri : Matisse.obtainResult(data)) {
            String path = PathUtils.getPath(this, uri);
            if (path != null) {
                paths.add(path);
            }
        }
        YDApiClient.INSTANCE.getModelManager().getCollectionModel().addStickerWithAlbum(paths);
    }

    @NotificationHandler(name = "STICKER_UPDATED")
    private void onStickerUpdated(Boolean success, String msg) {
        load();
    }

    @Override
    public void initSecondaryIfOvermuch() {
    }
}

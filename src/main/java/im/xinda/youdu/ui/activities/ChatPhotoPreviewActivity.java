/*
 * Shows the images of a chat in a four-column grid grouped by type, with a full-width header
 * before each run of the same type, and lets the user select images to save to the album or share.
 * The caller fills the static list before starting; handleIntent turns the caller's index into an
 * index in the header-inserted list that loadDataAndBindListeners builds for the adapter. The
 * selected set is shared by the adapter (through SelectFileHelper), the registered image loader
 * and the bottom save/share bar, and setSelectedMode and setPreview switch between the two modes.
 * Tapping an image either posts its index back and finishes, or, from search, opens a full-screen
 * viewer fragment.
 */
package im.xinda.youdu.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import im.xinda.youdu.sdk.datastructure.tables.MessageInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.ChatImageInfo;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.notification.NotificationHandler;
import im.xinda.youdu.sdk.loader.AttachmentDownloader;
import im.xinda.youdu.sdk.loader.ChatPhotoFragmentLoaderHelper;
import im.xinda.youdu.sdk.loader.ImageLoader;
import im.xinda.youdu.sdk.loader.LoaderHelper;
import im.xinda.youdu.sdk.utils.File;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.adapter.ChatPhotoPreviewAdapter;
import im.xinda.youdu.ui.adapter.SelectFileHelper;
import im.xinda.youdu.ui.fragment.ChatPhotoFragment;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;
import im.xinda.youdu.ui.utils.AnimationFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ChatPhotoPreviewActivity extends BaseActivity implements SelectFileHelper {

    /**
     * Raw images without headers, shared with the launching screen; handleIntent returns true when
     * it is null, and onDestroy sets it back to null.
     */
    public static List<ChatImageInfo> list;

    private RecyclerView recyclerView;

    /**
     * Holds a header-adjusted adapter index after handleIntent, but onItemClick overwrites it with
     * an index into the raw static list.
     */
    private int position;


    /**
     * Keys of the chosen images; created in initSecondaryIfOvermuch, read by the loader's
     * isSelected and by contain, and emptied by setPreview.
     */
    private HashSet<String> selected;

    private ChatPhotoPreviewAdapter adapter;

    private final Context context = this;

    private LinearLayout saveLl;

    private TextView saveButton;

    private TextView shareButton;

    private boolean selectedMode;

    private ChatPhotoFragmentLoaderHelper photoFragmentLoaderHelper;

    private ChatPhotoFragment chatPhotoFragment;

    private FrameLayout photoFragment;

    private ImageView videoIV;

    /**
     * Makes showPhoto look up or create the viewer fragment and its loader helper only on the
     * first tap.
     */
    private boolean hasShown = false;

    public static final String CHAT_PREVIEW_LOCATION = "CHAT_PREVIEW_LOCATION";

    /**
     * Chooses where getPath and download look for image files: the attachment model when true, the
     * assistant model otherwise.
     */
    public static boolean isChat = false;

    public static boolean isSearch = false;

    @Override
    public boolean handleIntent(Intent intent) {
        if (list == null) {
            return true;
        }
        position = intent.getIntExtra("position", 0);
        final int position1 = intent.getIntExtra("position", 0);
        isSearch = intent.getBooleanExtra("isSearch", false);
        // Shift the position by one header per type group preceding it
        int j = position1 + 1;
        // Worked example: types [A,A,B,B] with position1 = 3 give j = 4, then one type change at i
        // = 2 gives j = 5; the adapter list [hA,A,A,hB,B,B] has raw item 3 at index 5. position1
        // must be below list.size().
        for (int i = 1; i <= position1; i++) {
            if (list.get(i).getType() != list.get(i - 1).getType()) {
                ++j;
            }
        }
        position = j;
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_chat_photo_preview;
    }

    @Override
    public void initSetting(Setting setting) {
        setting.title = getString(R.string.chat_images);
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
        saveButton = findViewById(R.id.album_preview_save);
        saveLl = findViewById(R.id.album_preview_save_Ll);
        photoFragment = findViewById(R.id.chat_frgment_contain);
        recyclerView = findViewById(R.id.chat_photo_preview_recycler_view);
        videoIV = findViewById(R.id.album_video_icon);
        // The set is copied into a list for saveImageToAlbum; on success setPreview empties the
        // selection first, so updateTitle then disables both buttons.
        saveButton.setOnClickListener(v -> {
            List<String> list = new ArrayList<>();
            list.addAll(selected);
            YDApiClient.INSTANCE.getModelManager().getAttachmentModel().saveImageToAlbum(list, success -> {
                showHint(getString(R.string.save_successful), true);
                setPreview();
                updateTitle();
            });
        });
        shareButton = findViewById(R.id.album_preview_share);
        shareButton.setOnClickListener(v -> {
            // The lambda's list parameter is the share result and hides the static field; after
            // sharing, the screen leaves selection mode the same way as after saving.
            YDApiClient.INSTANCE.getModelManager().getAttachmentModel().shareImageToExternalApp(selected, list -> {
                ActivityDispatcher.shareImage(context, list);
                setPreview();
                updateTitle();
            });
        });

        // Only saving depends on this setting; the share button stays visible.
        boolean fileSave = YDApiClient.INSTANCE.getModelManager().getSettingModel().enableFileSave();
        saveButton.setVisibility(fileSave ? View.VISIBLE : View.GONE);
    }

    @Override
    public void loadDataAndBindListeners() {
        // Inserts an empty item that carries only the type before each run of equal types, e.g.
        // [A,A,B] becomes [hA,A,A,hB,B]. Runs are checked by neighbours, so the header count
        // matches the one in handleIntent.
        List<ChatImageInfo> list = new ArrayList<>();
        for (ChatImageInfo info : ChatPhotoPreviewActivity.list) {
            if (list.size() == 0 || list.get(list.size() - 1).getType() != info.getType()) {
                ChatImageInfo tempInfo = new ChatImageInfo();
                tempInfo.setType(info.getType());
                list.add(tempInfo);
            }
            list.add(info);
        }
        GridLayoutManager manager = new GridLayoutManager(context, 4);
        // View type 0 takes one of the four columns; any other type fills the whole row. One
        // column is returned while adapter is still null.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (adapter != null) {
                    if (adapter.getItemViewType(position) == 0)
                        return 1;
                    else
                        return 4;
                } else return 1;
            }
        });
        recyclerView.setLayoutManager(manager);
        recyclerView.setHasFixedSize(true);
        adapter = new ChatPhotoPreviewAdapter(this, list);
        adapter.setSelectFileHelper(this);
        recyclerView.setAdapter(adapter);
        // Uses the header-adjusted index from handleIntent.
        recyclerView.smoothScrollToPosition(position);
    }

    @Override
    public void initSecondaryIfOvermuch() {
        // The helper stays registered under CHAT_PREVIEW_MORE until onDestroy. getPath always
        // reports false as the second value, and download starts a download and returns true only
        // in chat mode.
        ImageLoader.getInstance().register(ImageLoader.Flag.CHAT_PREVIEW_MORE, new LoaderHelper() {
            @Override
            public boolean isSelected(String key) {
                return selected.contains(key);
            }

            @Override
            public Pair<String, Boolean> getPath(String key, int purpose) {
                if (isChat) {
                    Pair pair = YDApiClient.INSTANCE.getModelManager().getAttachmentModel().getPreviewPath(key, false);
                    return new Pair<>((String) pair.first, false);
                } else {
                    return new Pair<>(YDApiClient.INSTANCE.getModelManager().getAssistantModel().getPathAndDownload(key, key), false);
                }
            }

            @Override
            public boolean download(String key, int purpose) {
                if (isChat) {
                    AttachmentDownloader.downloadImage(key, 0);
                    return true;
                }
                return false;
            }

            @Override
            public Drawable defaultDrawable(int purpose) {
                return null;
            }
        });
        selected = new HashSet<>();
    }

    /**
     * Takes the first raw index with a matching message id; if none matches, position keeps its
     * earlier value. Outside search, the index is posted under CHAT_PREVIEW_LOCATION before the
     * screen closes.
     */
    public void onItemClick(long msgId, View view) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getMsgId() == msgId) {
                position = i;
                break;
            }
        }

        if (!isSearch) {
            NotificationCenter.post(CHAT_PREVIEW_LOCATION, position);
            finish();
        } else {
            showPhoto(position, view);
        }
    }

    /**
     * On the first call, a fragment already added under the tag is reused, for example after
     * recreation; otherwise a new one is added to the container. Nothing happens while the viewer
     * is already showing. Otherwise it opens with an animation from the tapped view's rectangle to
     * the full container.
     */
    private void showPhoto(int position, View view) {
        if (!hasShown) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("ChatPhotoPreviewActivity-ChatPhotoFragment");
            if (fragment != null && (fragment instanceof ChatPhotoFragment)) {
                chatPhotoFragment = (ChatPhotoFragment) fragment;
            }
            if (chatPhotoFragment == null) {
                chatPhotoFragment = new ChatPhotoFragment();
                ((FragmentActivity) context).getSupportFragmentManager().beginTransaction().add(R.id.chat_frgment_contain, chatPhotoFragment, "ChatPhotoPreviewActivity-ChatPhotoFragment").commitAllowingStateLoss();
            }
            photoFragmentLoaderHelper = new ChatPhotoFragmentLoaderHelper();
            hasShown = true;
        }
        chatPhotoFragment.setLoadHelper(photoFragmentLoaderHelper);
        chatPhotoFragment.setLoadHelper(photoFragmentLoaderHelper);
        if (chatPhotoFragment.getIsShow()) {
            return;
        }
        chatPhotoFragment.setSmoothClose(true);
        chatPhotoFragment.setShowDownloadButton(true);
        photoFragmentLoaderHelper.setList(list);
        Rect rect = Utils.getViewRect(context, view);
        Rect rect2 = new Rect(0, 0, photoFragment.getWidth(), photoFragment.getHeight());
        chatPhotoFragment.show(rect, rect2);
        chatPhotoFragment.setPosition(this.position);
    }

    /**
     * Adding a key that is already in the set leaves it unchanged; the title and buttons are
     * refreshed either way, and the result is always true.
     */
    public boolean add(String path) {
        selected.add(path);
        updateTitle();
        return true;
    }

    public boolean remove(String path) {
        selected.remove(path);
        updateTitle();
        return true;
    }

    /**
     * With a non-empty selection, both buttons are enabled in the brand colour and the title shows
     * the count; with an empty one, they are disabled and greyed.
     */
    private void updateTitle() {
        if (selected.size() > 0) {
            saveButton.setEnabled(true);
            shareButton.setEnabled(true);
            @ColorInt int color = colorOf(R.color.logo_blue);
            saveButton.setTextColor(color);
            shareButton.setTextColor(color);
            getSupportActionBar()
                    .setTitle(getString(R.string.fs_select_images_prompt, String.valueOf(selected.size())));
        } else {
            saveButton.setEnabled(false);
            shareButton.setEnabled(false);
            @ColorInt int color = colorOf(R.color.chat_hint);
            saveButton.setTextColor(color);
            shareButton.setTextColor(color);
            getSupportActionBar().setTitle(getString(R.string.select_image));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chat_preview, menu);
        // invalidateOptionsMenu in setSelectedMode and setPreview rebuilds the menu, so this title
        // follows selectedMode.
        menu.getItem(0).setTitle(getString(selectedMode ? R.string.cancel : R.string.select));
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The bar is made visible before it slides in, and updateTitle sets the disabled or enabled
     * button state for the current selection.
     */
    public void setSelectedMode() {
        selectedMode = true;
        getSupportActionBar().setTitle(getString(R.string.select_image));
        adapter.setSelectedMode(true);
        saveLl.setVisibility(View.VISIBLE);
        updateTitle();
        AnimationFactory.setBottomIn(saveLl, 200);
        invalidateOptionsMenu();
    }

    /**
     * Clears the selection and the adapter's selection mode; the menu item goes back to the select
     * title.
     */
    public void setPreview() {
        selectedMode = false;
        selected.clear();
        getSupportActionBar().setTitle(getString(R.string.chat_images));
        adapter.setSelectedMode(false);
        AnimationFactory.setBottomOut(saveLl, 200);
        invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.perview_selected) {
            // The mode is read from the item's title, which onCreateOptionsMenu keeps in step with
            // selectedMode.
            if (item.getTitle().equals(getString(R.string.select))) {
                setSelectedMode();
            } else {
                setPreview();
            }
        }

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ImageLoader.getInstance().unregister(ImageLoader.Flag.CHAT_PREVIEW_MORE);
        // Resetting the shared list makes a later launch without a new list return true from
        // handleIntent.
        list = null;
    }

    @Override
    public boolean onSelected(String key) {
        return add(key);
    }

    @Override
    public boolean onRemoved(String key) {
        return remove(key);
    }

    @Override
    public boolean contain(String key) {
        return selected.contains(key);
    }

    /**
     * Adds the keys one at a time, so the title and buttons are refreshed once per key.
     */
    @Override
    public boolean onSelected(HashSet<String> keys) {
        for (String key : keys) {
            add(key);
        }
        return true;
    }

    @Override
    public void onMultiSelected() {
        setSelectedMode();
    }

    @Override
    public void requestDownload(File file) {

    }

    /**
     * Only a zero error code with a message redraws the grid; the list itself is left as it is.
     */
    @NotificationHandler(name = "NONOTIFICATION_REVOCATION_MESSAGE")
    private void onRevocationMessage(Integer error, MessageInfo messageInfo) {
        if (error != 0) return;
        if (messageInfo != null && list != null && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads the first image's session, so list must be non-null and non-empty when this runs; the
     * screen closes only for the matching session.
     */
    @NotificationHandler(name = "kExitSession")
    private void onExitSession(@NonNull String sessionId) {
        if (!list.get(0).getSessionId().equals(sessionId)) {
            return;
        }
        finish();
    }
}

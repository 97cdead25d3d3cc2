/*
 * Lets the user pick images, and videos when asked, from the device's albums. In browser mode a
 * single tap returns one path; otherwise a selection is built up to a limit. Once storage
 * permission is granted, loadImage fetches all media asynchronously, and initGridViewAndListView
 * then wires the grid for the current album and the list of albums. It also registers a loader
 * helper that limits thumbnail loading to a window around the visible grid rows. pathList holds
 * the selection, and add, remove and gallery results refresh the preview button, the send button
 * and the original-size toggle from it. Static fields carry the scroll window, the album index,
 * the album name and the original flag.
 */
package im.xinda.youdu.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.loader.ImageInfoLoader;
import im.xinda.youdu.sdk.loader.ImageLoader;
import im.xinda.youdu.sdk.loader.LoaderHelper;
import im.xinda.youdu.sdk.utils.Album;
import im.xinda.youdu.sdk.utils.Image;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.adapter.AlbumAdapter;
import im.xinda.youdu.ui.adapter.AlbumListAdapter;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;
import im.xinda.youdu.ui.presenter.PermissionPresenter;
import im.xinda.youdu.ui.utils.AnimationFactory;
import im.xinda.youdu.ui.utils.IntentWrapper;
import im.xinda.youdu.ui.widget.ColorGradButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AlbumActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code for the gallery selector; onActivityResult handles only results carrying it.
     */
    public static final int AT_GALLERY = 1;
    public static final int MAX_SELECTED_NUMBER = 9;
    /**
     * Name of the album shown in the grid, used as the tip text and as the key into albumMap when
     * the user switches albums.
     */
    public static String nowName;
    public static int count;
    //index 0 for all
    public static int nowAlbumIndex;
    /**
     * Start of the thumbnail window; with count it bounds the grid positions that canLoad accepts.
     */
    public static int firstID;
    /**
     * Whether originals are requested in the result; resetOrgIB forces it to false whenever
     * pathList is empty.
     */
    public static boolean isOrig;
    public static boolean defaultOrig;
    private final Context context = this;
    /**
     * Selected paths in selection order; initSecondaryIfOvermuch creates it and a gallery result
     * replaces it.
     */
    public List<String> pathList;
    private AlbumAdapter adapter;
    private GridView gridView;
    private ListView listView;
    private Button preview;
    private Button tips;
    private RelativeLayout albumWrap;
    private RelativeLayout bottomBar;
    private RelativeLayout rlOrig;
    private ImageButton origIB;
    private TextView tvOrig;
    private ColorGradButton sendButton;
    private boolean isShowListView;
    private Album album;
    private Map<String, Album> albumMap;
    private AlbumListAdapter listAdapter;
    /**
     * When set, a grid tap returns that one path at once, and the preview, original toggle and
     * send button are hidden.
     */
    private boolean browserMode;
    private boolean showVideo;
    private String confirmText;
    /**
     * Upper bound on the selection, read from the "size" extra.
     */
    private int selectedNumber;
    /**
     * Set when the gallery is opened from the preview button, so its result does not scroll the
     * grid.
     */
    private boolean isPreview;

    private final PermissionPresenter.PermissionListener permissionListener = new PermissionPresenter.PermissionListener() {
        @Override
        public BaseActivity getActivity() {
            return AlbumActivity.this;
        }

        @Override
        public void onPermissionsGranted(int requestCode, boolean noAsk) {
            // Request code 1 matches the one passed to checkPermission, so media loading starts
            // only after storage access is granted.
            if (requestCode == 1) {
                loadImage();
            }

        }
    };

    @Override
    public boolean handleIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        // With no extras it returns true without reading anything; otherwise the mode fields come
        // from the extras and it returns false.
        if (bundle == null) return true;
        browserMode = bundle.getBoolean("mode");
        selectedNumber = bundle.getInt("size");
        confirmText = bundle.getString("confirmText");
        showVideo = bundle.getBoolean("showVideo");
        defaultOrig = bundle.getBoolean("defaultOriginal", false);
        isOrig = defaultOrig;
        // A missing confirmText falls back to the send label, which updateToolbar then extends
        // with counts.
        if (confirmText == null)
            confirmText = getString(R.string.send);
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_album;
    }

    @Override
    public void initSetting(Setting setting) {
        setting.title = getString(R.string.picture);
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
        gridView = (GridView) findViewById(R.id.album_gridview);
        listView = (ListView) findViewById(R.id.album_listview);
        preview = (Button) findViewById(R.id.album_preview);
        tips = (Button) findViewById(R.id.album_tip);
        albumWrap = (RelativeLayout) findViewById(R.id.album_wrap);
        bottomBar = (RelativeLayout) findViewById(R.id.album_bottom_bar);
        // compose origIB
        rlOrig = (RelativeLayout) findViewById(R.id.rlOrig);
        origIB = (ImageButton) findViewById(R.id.isOriginal);
        tvOrig = (TextView) findViewById(R.id.tvOrig);
        rlOrig.setOnClickListener(this);
        origIB.setOnClickListener(this);
    }

    @Override
    public void loadDataAndBindListeners() {
        PermissionPresenter.checkPermission(permissionListener, PermissionPresenter.permissionStorage, 1, true);
        // Window defaults of 0 and 15 apply until the grid's first scroll callback reports real
        // values.
        firstID = 0;
        nowAlbumIndex = 0;
        count = 15;
        if (browserMode) {
            preview.setVisibility(View.GONE);
            // compose rlOrig
            rlOrig.setVisibility(View.GONE);
        }
    }

    @Override
    public void initSecondaryIfOvermuch() {
        // pathList must exist before updatePreview and resetOrgIB, which read its size.
        pathList = new ArrayList<>();
        updatePreview();
        //compose
        resetOrgIB();
    }

    public void loadImage() {
        ImageInfoLoader loader = new ImageInfoLoader(this);
        loader.setShowVideo(showVideo);
        // album and albumMap are assigned before initGridViewAndListView because both adapters and
        // the loader helper read them.
        loader.asyLoadAllImage(aal -> {
            this.album = aal;
            albumMap = loader.loadImage();
            initGridViewAndListView();
            tips.setText(nowName);
        });

        // nowName is assigned after the asynchronous load is started; the callback reads it when
        // it sets the tip text.
        nowName = getString(showVideo ? R.string.pictures_and_videos : R.string.all_pictures);
    }

    public void initGridViewAndListView() {


        ImageLoader.getInstance().register(ImageLoader.Flag.ALBUM, new LoaderHelper() {
            @Override
            public Drawable defaultDrawable(int type) {
                // Type 1 gets a black placeholder; every other type gets none.
                return type == 1 ? drawableOf(R.color.black) : null;
            }

            @Override
            public boolean canLoad(String path) {
                // The first path of each album always loads, whatever the grid window.
                boolean alwaysLoad = listAdapter.isAlbumFirstPath(path);
                if (alwaysLoad) return true;

                int id = getPosition(path);
                // A path outside the current album (-1) is allowed. For example, with firstID 20
                // and count 15, positions 12 through 42 load and 43 does not.
                return id == -1 || (id >= firstID - 8 && id < firstID + count + 8);
            }

            private int getPosition(String path) {
                // Linear scan of the current album on each canLoad call, so its cost grows with
                // album size.
                for (int i = 0; i < album.size(); ++i) {
                    if (album.get(i).path.equals(path))
                        return i;
                }
                return -1;
            }

            @Override
            public boolean isSelected(String path) {
                return pathList.contains(path);
            }

            @Override
            public Pair<String, Boolean> getPath(String fileId, int type) {
                return null;
            }
        });
        this.adapter = new AlbumAdapter(context, album, browserMode);
        gridView.setAdapter(adapter);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override

            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Zero visible items means no usable layout yet, so the previous window is kept;
                // count never drops below 15.
                if (visibleItemCount != 0) {
                    firstID = firstVisibleItem;
                    count = Math.max(15, visibleItemCount);
                }
            }
        });
        gridView.setOnItemClickListener((arg0, imageView, position, id) -> {
            String uri = album.get(position).path;
            if (browserMode) {
                ArrayList<String> tmpList = new ArrayList<>();
                tmpList.add(uri);
                // pathList is replaced by the single tapped path before the activity finishes with
                // it as the result.
                pathList = tmpList;
                setResult(RESULT_OK, IntentWrapper.albumBackIntent(tmpList, isOrig));
                finish();
            } else {
                // The gallery gets a copy of the selection; its result comes back through
                // onActivityResult under AT_GALLERY.
                ArrayList<String> tmpList = new ArrayList<>(pathList);
                isPreview = false;
                ActivityDispatcher.gotoGallerySelector(context, album, selectedNumber, selectedNumber,
                        position, tmpList, confirmText, AT_GALLERY);
            }
        });
        this.listAdapter = new AlbumListAdapter(context, albumMap);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (position != nowAlbumIndex) {
                // Switching albums resets firstID to 0 so the load window starts at the top, and
                // setting the adapter again rebuilds the grid for the new album.
                firstID = 0;
                nowAlbumIndex = position;
                nowName = listAdapter.getName(position);
                album = albumMap.get(nowName);
                adapter.setAlbum(this.album);
                gridView.setAdapter(adapter);
                tips.setText(nowName);
            }
            closeListView();
        });
        tips.setOnClickListener(this);
        albumWrap.setOnClickListener(this);
        preview.setOnClickListener(this);
    }

    public void showListView() {
        isShowListView = true;
        listView.setVisibility(View.VISIBLE);
        albumWrap.setVisibility(View.VISIBLE);
        // While the album list is shown the bottom bar is opaque white; closeListView makes it
        // slightly translucent again (alpha 230).
        bottomBar.setBackgroundColor(Color.rgb(255, 255, 255));
        AnimationFactory.setAlphaIn(albumWrap, 300);
        AnimationFactory.setBottomIn(listView, 300);
    }

    public void closeListView() {
        isShowListView = false;
        bottomBar.setBackgroundColor(Color.argb(230, 255, 255, 255));
        listView.setAdapter(listAdapter);
        AnimationFactory.setAlphaOut(albumWrap, 300);
        AnimationFactory.setBottomOut(listView, 300);
    }

    public void toggleListView() {
        if (isShowListView) {
            closeListView();
        } else {
            showListView();
        }
    }

    /**
     * 从pathList中删除路径
     */
    public boolean remove(String path) {
        // Removes only the first matching path and returns false when the path is not selected.
        for (int i = 0; i < pathList.size(); i++) {
            if (pathList.get(i).equals(path)) {
                pathList.remove(i);
                if (pathList.size() == 0 && preview.getVisibility() == View.VISIBLE) {
                    preview.setTextColor(Color.GRAY);
                    preview.setEnabled(false);
                }
                updatePreview();
                updateToolbar();
                return true;
            }
        }
        return false;
    }

    /**
     * 向pathList中加入新的路径
     */
    public boolean add(String path) {
        // At the limit the path is rejected and a hint naming selectedNumber is shown.
        if (pathList.size() < selectedNumber) {
            pathList.add(path);
            updatePreview();
            updateToolbar();
            return true;
        } else {
            showHint(getString(R.string.fs_select_picture_amount_hint, String.valueOf(selectedNumber)), false);
            return false;
        }
    }

    public void updateToolbar() {
        String sendText = confirmText;
        if (pathList.size() > 0) {
            // For example, confirmText "Send" with 3 of 9 selected gives "Send(3/9)"; with none
            // selected the plain text is shown and the button is disabled.
            sendText += "(" + pathList.size() + "/" + selectedNumber + ")";
            sendButton.setEnabled(true);
            resetOrgIB();
        } else {
            sendButton.setEnabled(false);
            resetOrgIB();
        }
        sendButton.setText(sendText);
    }

    public void updatePreview() {
        if (pathList.size() > 0) {
            preview.setEnabled(true);
            preview.setTextColor(Color.BLACK);
        } else {
            preview.setTextColor(Color.GRAY);
            preview.setEnabled(false);
        }
        String previewText = getString(R.string.preview);
        if (pathList.size() > 0) {
            // For example, three selected paths give the preview label followed by "(3)".
            previewText += "(" + pathList.size() + ")";
        }
        preview.setText(previewText);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.album_preview) {
            // Builds a temporary album from the selection alone, opened at index 0 with the limit
            // equal to its size.
            Album getAlbum = new Album();
            for (int i = 0; i < pathList.size(); i++) {
                getAlbum.pushBack(new Image(pathList.get(i)));
            }
            ArrayList<String> tmpList = new ArrayList<>(pathList);
            isPreview = true;
            ActivityDispatcher.gotoGallerySelector(context, getAlbum, getAlbum.size(), getAlbum.size(),
                    0, tmpList, confirmText, AT_GALLERY);
        } else if (id == R.id.album_tip) {
            toggleListView();
        } else if (id == R.id.album_wrap) {
            if (isShowListView) {
                closeListView();
            }
        } else if (id == R.id.isOriginal || id == R.id.rlOrig) {
            isOrig = !isOrig;
            resetOrgIB();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == AT_GALLERY && resultCode == RESULT_OK) {
            ArrayList<String> data1 = data.getStringArrayListExtra("list");
            boolean send = data.getBooleanExtra("send", false);
            int position = data.getIntExtra("index", 0);
            // The returned list replaces the selection; send=true finishes immediately with it and
            // the current isOrig.
            pathList = data1;
            if (send) {
                setResult(RESULT_OK, IntentWrapper.albumBackIntent(data1, isOrig));
                finish();
            } else {
                updatePreview();
                updateToolbar();
                if (!isPreview) {
                    // Posting defers the scroll until the grid has laid out; it happens only when
                    // the gallery was opened from a grid tap.
                    gridView.post(() -> gridView.smoothScrollToPosition(position));
                }
                // Refreshes the grid so selection marks, read through the helper's isSelected,
                // match the new pathList.
                adapter.notifyDataSetChanged();
            }
            isPreview = false;
        }

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the helper registered in initGridViewAndListView.
        ImageLoader.getInstance().unregister(ImageLoader.Flag.ALBUM);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open album list and consumes the key; otherwise normal handling
        // applies.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0 && isShowListView) {
            closeListView();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_album, menu);
        // sendButton exists only after the menu is created; updateToolbar writes to it.
        sendButton = (ColorGradButton) menu.findItem(R.id.album_send).getActionView().findViewById(R.id.toolbar_text_button);
        sendButton.setEnabled(false);
        sendButton.setText(confirmText);
        sendButton.setVisibility(browserMode ? View.GONE : View.VISIBLE);
        sendButton.setOnClickListener(view -> {
            // Returns the current selection together with the original flag.
            setResult(RESULT_OK, IntentWrapper.albumBackIntent(pathList, isOrig));
            finish();
        });
        return super.onCreateOptionsMenu(menu);
    }

    public void resetOrgIB() {
        // With nothing selected the toggle is reset to off, and the label shows no size.
        if (pathList.isEmpty()) {
            isOrig = false;
            origIB.setImageResource(R.drawable.a18340_005);
            tvOrig.setText(getString(R.string.original_picture));
            tvOrig.setTextColor(Color.GRAY);
        } else {
            long sizeCount = 0;
            if (isOrig) {
                tvOrig.setTextColor(Color.BLACK);
                origIB.setImageResource(R.drawable.a18340_003);
            } else {
                tvOrig.setTextColor(Color.GRAY);
                origIB.setImageResource(R.drawable.a18340_005);
            }
            // Sums the lengths of all selected files; for example, files of 1 MB and 2 MB show a
            // total of about 3 MB in the label.
            for (String path : pathList) {
                sizeCount += FileUtils.getFileLength(path);
            }
            tvOrig.setText(getString(R.string.fs_original_pic, FileUtils.getFileSizeText(sizeCount)));
        }
    }
}

/*
 * Lets the user browse folders and pick files, showing each opened folder as one ListView page in
 * a NonSlideViewPager that works as a stack. Opening a folder pushes a new page and its path,
 * after saving where the previous page was scrolled. Back pops a page and restores that scroll
 * position. The selection itself is kept through static members of SDCardActivity, so the send
 * button label, the read button colour and the bottom panel of selected files are all refreshed
 * from there after each change. Sending finishes with RESULT_OK, and backing out past the first
 * folder finishes with RESULT_CANCELED.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.graphics.Color;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.adapter.FileSelectorAdapter;
import im.xinda.youdu.ui.adapter.SDCardFileAdapter;
import im.xinda.youdu.ui.utils.AnimationFactory;
import im.xinda.youdu.ui.widget.ColorGradButton;
import im.xinda.youdu.ui.widget.NonSlideViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SDCardFileActivity extends BaseActivity implements View.OnClickListener {

    private TextView pathTV;
    private ListView readListview;

    private Button readButton;
    private PagerAdapter adapter;
    private NonSlideViewPager viewPager;
    private List<ListView> views;
    private List<String> rootPaths;
    private List<Pair<Integer, Integer>> scrollOffs;
    private View emptyView;
    private String path;
    private boolean isOpenSelectedView;
    private FileSelectorAdapter readAdapter;
    private ColorGradButton sendButton;

    @Override
    public boolean handleIntent(Intent intent) {
        // The starting folder comes from the "path" extra; initSetting compares it with "/" and
        // with the app's external files directory to pick the title.
        path = intent.getStringExtra("path");
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_sdcard;
    }

    @Override
    public void initSetting(BaseActivity.Setting setting) {
        if ("/".equals(path)) {
            setting.title = getString(R.string.internal_storage);
        } else if (path.equals(getExternalFilesDir(null).getAbsolutePath())) {
            setting.title = getString(R.string.sd_card);
        } else {
            setting.title = getString(R.string.file_selection);
        }
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
        viewPager = (NonSlideViewPager) findViewById(R.id.sdcard_viewpager);
        pathTV = (TextView) findViewById(R.id.sdcard_textview);
        readListview = (ListView) findViewById(R.id.file_read_listview);
        readButton = (Button) findViewById(R.id.file_read_button);
        readButton.setOnClickListener(this);
        sendButton = (ColorGradButton) findViewById(R.id.toolbar_text_button);
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(v -> send(true));
        // Runs at setup so the send button and read button already reflect selections held in
        // SDCardActivity before this screen opened.
        updateToolbar();
        updateTextview();
        // updatePath toggles this view's visibility, so it must exist before the first
        // goForwardPath; it is only attached to the window in initSecondaryIfOvermuch.
        emptyView = getLayoutInflater().inflate(R.layout.emptyview_nocontent, null, false);
    }


    public boolean isSelected(String path) {
        return SDCardActivity.contain(path);
    }

    @Override
    public void loadDataAndBindListeners() {
        rootPaths = new ArrayList<>();
        views = new ArrayList<>();
        scrollOffs = new ArrayList<>();
        // Each page is one ListView from views, so a page's position equals its folder depth in
        // the stack.
        adapter = new PagerAdapter() {

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getCount() {
                return views.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position,
                                    Object object) {
                // After goBack has shrunk views, the pager can still ask to destroy a position
                // past the end; the bounds check skips it.
                if (position < views.size()) {
                    viewPager.removeView(views.get(position));
                }
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View pView = views.get(position);
                viewPager.addView(pView);
                return pView;
            }
        };
        viewPager.setAdapter(adapter);

        // Keeps at most one page on each side of the current one attached.
        viewPager.setOffscreenPageLimit(1);

        goForwardPath(path);
    }

    @Override
    public void initSecondaryIfOvermuch() {
        ((TextView) emptyView.findViewById(R.id.listview_empty_tip)).setText(getString(R.string.no_file));
        addContentView(emptyView, new ListView.LayoutParams(
                ListView.LayoutParams.MATCH_PARENT,
                ListView.LayoutParams.MATCH_PARENT));
        emptyView.setVisibility(View.GONE);
    }

    public void goForwardPath(String path) {
        // Before pushing, records the current top page's first visible row and its first child's
        // top offset; for example, row 12 scrolled 30 pixels up is stored as (12, -30), and goBack
        // uses this entry to restore the page.
        if (views.size() > 0) {
            scrollOffs.add(new Pair<>(views
                    .get(views.size() - 1).getFirstVisiblePosition(),
                    views.get(views.size() - 1).getChildAt(0).getTop()));
        }
        ListView listView = getListView();
        SDCardFileAdapter adapter = new SDCardFileAdapter(this, path);
        // Folders push a new page. For files, a click toggles the selection; when SDCardActivity
        // reports the maximum is reached, a hint shows the limit instead of adding.
        adapter.setOnItemClickListener(path1 -> {
            File file = new File(path1);
            if (file.isDirectory()) {
                goForwardPath(file.getPath());
            } else {
                if (isSelected(file.getPath())) {
                    SDCardActivity.remove(file.getPath());
                } else {
                    if (!SDCardActivity.isEqualMaxSize()) {
                        SDCardActivity.addFile(file.getPath());
                    } else {
                        showHint(getString(R.string.fs_can_select_up_to, SDCardActivity.getMaxSize() + ""), false);
                    }
                }
                updateToolbar();
                updateTextview();
                adapter.notifyDataSetChanged();
            }
        });
        listView.setAdapter(adapter);
        views.add(listView);
        rootPaths.add(path);

        // Re-setting the adapter after notifying rebuilds the pages so the new ListView exists;
        // setCurrentItem then jumps to the top page without animation.
        this.adapter.notifyDataSetChanged();

        viewPager.setAdapter(this.adapter);
        viewPager.setCurrentItem(views.size() - 1, false);

        updatePath();
    }

    public void updatePath() {
        // Always reads the top of the stack; the empty-folder view shows only when the top page's
        // adapter has no rows.
        String path = rootPaths.get(rootPaths.size() - 1);
        pathTV.setText(path);
        ListView listView = views.get(rootPaths.size() - 1);
        ListAdapter listAdapter = listView.getAdapter();
        emptyView.setVisibility(listAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private ListView getListView() {
        ListView listView = new ListView(this);
        // ViewPager.LayoutParams lets the pager size each ListView as a full page.
        listView.setLayoutParams(new ViewPager.LayoutParams());
        listView.setDivider(drawableOf(R.color.spilt_line));
        listView.setDividerHeight(1);
        return listView;
    }

    public boolean goBack() {
        // The first folder is never popped; returning false lets onKeyDown cancel and finish
        // instead.
        if (views.size() > 1) {
            viewPager.setCurrentItem(views.size() - 2, false);
            views.remove(views.size() - 1);
            rootPaths.remove(rootPaths.size() - 1);
            // 必须保持大小一致
            while (scrollOffs.size() > rootPaths.size()) {
                scrollOffs.remove(scrollOffs.size() - 1);
            }
            adapter.notifyDataSetChanged();

            // Restores the scroll position saved when the user left this page.
            views.get(views.size() - 1).setSelectionFromTop(
                    scrollOffs.get(scrollOffs.size() - 1).first,
                    scrollOffs.get(scrollOffs.size() - 1).second);
            updatePath();

            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes the selected-files panel, then pops one folder, and only at the first
        // folder cancels the screen.
        boolean result = keyCode == KeyEvent.KEYCODE_BACK;
        if (result) {
            if (isOpenSelectedView) {
                closeSelectedView();
                return true;
            }
            if (goBack()) {
                return true;
            }
            send(false);
        }
        return super.onKeyDown(keyCode, event);
    }

    public void send(boolean isSend) {
        // RESULT_OK is used only by the toolbar send button; every other exit reports
        // RESULT_CANCELED.
        setResult(isSend ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home arrow cancels at once, whatever folder depth is shown.
        if (item.getItemId() == android.R.id.home) {
            send(false);
        }
        return super.onOptionsItemSelected(item);
    }

    public void updateToolbar() {
        String s = getString(R.string.send);
        // With 3 files selected and a maximum of 9, the label becomes the send text followed by
        // "(3/9)"; with nothing selected, the plain label stays and the button is disabled.
        if (SDCardActivity.getSeletedSize() > 0) {
            s += "(" + SDCardActivity.getSeletedSize() + "/"
                    + SDCardActivity.getMaxSize() + ")";
            sendButton.setEnabled(true);
        } else {
            sendButton.setEnabled(false);
        }
        sendButton.setText(s);
    }

    public void showSelectedView() {
        if (isOpenSelectedView) {
            return;
        }
        isOpenSelectedView = true;
        readButton.setText(getString(R.string.back_to_all_files));
        // Builds one list for the panel: first the entries of selectedFile as they are, then each
        // entry of selectedPath wrapped with nativeFile set to true.
        List<im.xinda.youdu.sdk.utils.File> file = new ArrayList<>();
        for (int i = 0; i < SDCardActivity.selectedFile.size(); i++) {
            file.add(SDCardActivity.selectedFile.get(i));
        }

        for (int i = 0; i < SDCardActivity.selectedPath.size(); i++) {
            im.xinda.youdu.sdk.utils.File tmp = new im.xinda.youdu.sdk.utils.File(
                    new java.io.File(SDCardActivity.selectedPath.get(i)), true);
            tmp.nativeFile = true;
            file.add(tmp);
        }

        readAdapter = new FileSelectorAdapter(
                this, file);
        // After a click in the panel, the send label and count are refreshed from SDCardActivity.
        readAdapter.setOnItemClickListener(item -> {
            updateToolbar();
            readAdapter.notifyDataSetChanged();
        });
        readListview.setAdapter(readAdapter);
        readListview.setVisibility(View.VISIBLE);
        // The panel slides in from the bottom over 300 ms; closeSelectedView slides it out the
        // same way.
        AnimationFactory.setBottomIn(readListview, 300);
    }

    public void closeSelectedView() {
        if (isOpenSelectedView) {
            isOpenSelectedView = false;
            readButton.setText(getString(R.string.view_selected_files));
            // Selections may have changed while the panel was open, so both buttons are refreshed
            // from SDCardActivity on close.
            updateToolbar();
            updateTextview();
            readListview.setAdapter(readAdapter);
            AnimationFactory.setBottomOut(readListview, 300);
        }
    }

    public void toggleSelectedView() {
        if (isOpenSelectedView) {
            closeSelectedView();
        } else if (SDCardActivity.getSeletedSize() > 0) {
            showSelectedView();
        }
    }

    public void updateTextview() {
        if (SDCardActivity.getSeletedSize() > 0) {
            // The blue or grey text colour shows whether the read button can open the
            // selected-files panel.
            readButton.setTextColor(colorOf(R.color.logo_blue));
        } else {
            readButton.setTextColor(Color.GRAY);
        }

    }

    @Override
    public void onClick(View v) {
        // Only the read button is registered with this listener; the send button has its own
        // lambda.
        if (v.getId() == R.id.file_read_button) {
            toggleSelectedView();
        }
    }

}

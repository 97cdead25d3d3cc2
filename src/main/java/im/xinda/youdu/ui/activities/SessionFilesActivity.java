/*
 * Lists a session's non-image attachments and filters them by name from a search box in the
 * toolbar. The loaded list is kept in files. Each text change either restores that list in full or
 * builds a case-insensitive substring subset, then hands it to the lazily created adapter along
 * with the keyword. It then refreshes the empty-state text, which highlights the keyword when
 * nothing matches. The file-selection callbacks required by the adapter's helper are stubs, so no
 * file can be chosen here.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.sdk.utils.File;
import im.xinda.youdu.sdk.utils.UiUtils;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.adapter.FileBrowserAdapter;
import im.xinda.youdu.ui.adapter.SelectFileHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SessionFilesActivity extends BaseActivity implements SelectFileHelper {
    /**
     * Always empty, so the setup at the end of onCreateOptionsMenu runs every time the menu is
     * built.
     */
    private final String keyWord ="";
    private RecyclerView lvFiles;
    private FileBrowserAdapter adapter;
    private String sessionId;
    private SearchView searchView;
    private TextView emptyView;
    /**
     * The full, unfiltered list from the last load, used to restore the list when the query is
     * cleared. It is null until the load arrives.
     */
    private List<File> files;

    @Override
    public boolean handleIntent(Intent intent) {
        sessionId = intent.getStringExtra("sessionId");
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.session_files;
    }

    @Override
    public void initSetting(Setting setting) {
        setting.title = getResources().getString(R.string.session_files_title);
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
        lvFiles = findViewById(R.id.rvFiles);
        lvFiles.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        emptyView = findViewById(R.id.empty_view);

    }

    @Override
    public void initSecondaryIfOvermuch() {

    }

    @Override
    public void loadDataAndBindListeners() {
        // Asynchronous: the callback stores the result as the master list and shows it before the
        // empty-state check.
        YDApiClient.INSTANCE.getModelManager().getAttachmentModel().fetchNoneImageAttachments(files -> {
            SessionFilesActivity.this.files = files;
            getAdapter().setList(files);
            resetEmptyContent();
        }, sessionId);
    }

    @Override
    public void requestDownload(im.xinda.youdu.sdk.utils.File file) {

    }

    /**
     * Created on first use and attached to the RecyclerView, so findViewsId must have set lvFiles
     * beforehand.
     */
    private FileBrowserAdapter getAdapter() {
        if (this.adapter == null) {
            adapter = new FileBrowserAdapter(this, new ArrayList<im.xinda.youdu.sdk.utils.File>());
            adapter.setSelectFileHelper(this);
            lvFiles.setAdapter(adapter);
        }

        return this.adapter;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_session_files, menu);
        // This local shadows the searchView field, which receives it at the end of the method.
        final SearchView searchView = (SearchView) menu.findItem(R.id.actionSearch).getActionView();
        // Shows the search field expanded rather than as a collapsed icon.
        searchView.setIconified(false);
        UiUtils.INSTANCE.customMadeSearchView(this, searchView);

        final TextView searchText = (TextView) searchView.findViewById(R.id.search_src_text);
        final ImageView closeBtn = (ImageView) searchView.findViewById(R.id.search_close_btn);
        // Hides the soft keyboard whenever the query field loses focus, including through
        // clearFocus on submit.
        searchText.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus)
                Utils.hideKeyboard(this, view);
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Filtering already happens as the text changes, so submit only drops focus;
                // returning true marks the event as handled.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Shows the close button only while there is text.
                closeBtn.setVisibility(!StringUtils.isEmptyOrNull(newText) ? View.VISIBLE : View.GONE);
                return true;
            }
        });

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty query puts back the full list with no keyword, so nothing is
                // highlighted and the empty view shows no hint.
                if (StringUtils.isEmptyOrNull(s.toString())) {
                    FileBrowserAdapter adapter = getAdapter();
                    adapter.setKeyWord("");
                    adapter.setList(files);
                    adapter.notifyDataSetChanged();
                    resetEmptyContent();
                } else {
                    onSearch(s.toString());
                }
            }
        });

        closeBtn.setVisibility(View.GONE);
        // Clearing the text fires afterTextChanged, which restores the full list.
        closeBtn.setOnClickListener((view) -> {
            if (!StringUtils.isEmptyOrNull(searchText.getText().toString())) {
                searchText.setText("");
            }
        });

        this.searchView = searchView;

        // Starts with an empty field and the cursor at 0. Setting the text to empty also runs the
        // restore branch of the watcher.
        if (StringUtils.isEmptyOrNull(keyWord)) {
            searchView.clearFocus();
            searchText.setText("");
            Selection.setSelection(searchText.getEditableText(), 0);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * All the selection callbacks decline: each returns false or does nothing, so no path is ever
     * held as selected.
     */
    @Override
    public boolean onSelected(String path) {
        return false;
    }

    @Override
    public boolean onRemoved(String path) {
        return false;
    }

    @Override
    public boolean contain(String path) {
        return false;
    }

    @Override
    public void onMultiSelected() {

    }

    @Override
    public boolean onSelected(HashSet<String> paths) {
        return false;
    }


    /**
     * Reads the adapter field directly, so getAdapter must have run first, as it does in both
     * callers.
     */
    private void resetEmptyContent() {
        // When nothing is listed, the keyword, if any, is highlighted inside the no-data hint;
        // with no keyword the hint is empty.
        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(
                    UIModel.highLightKeyWord(this, adapter.getKeyWord(), getHintTextByKeyWord(adapter.getKeyWord()))
            );
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    private String getHintTextByKeyWord(String keyWord) {
        if (!StringUtils.isEmptyOrNull(keyWord))
            return getString(R.string.fs_no_data_available, keyWord);
        return "";
    }

    /**
     * Matches file names by case-insensitive substring: the query "rep" keeps "Report.PDF" but not
     * "summary.doc".
     */
    private void onSearch(String content) {
        // Stays null when files has not loaded yet or no name matches, and is passed to the
        // adapter as it is.
        List<im.xinda.youdu.sdk.utils.File> searchList = null;
        if (this.files != null)
        for (im.xinda.youdu.sdk.utils.File file : this.files) {
            if (file.getName().toLowerCase().indexOf(content.toLowerCase()) != -1) {
                if(searchList == null)
                    searchList = new ArrayList<>();
                searchList.add(file);
            }

        }
        FileBrowserAdapter adapter = getAdapter();
        adapter.setList(searchList);
        // The keyword goes to the adapter for highlighting and to resetEmptyContent for the hint.
        adapter.setKeyWord(content);
        adapter.notifyDataSetChanged();
        resetEmptyContent();
    }
}

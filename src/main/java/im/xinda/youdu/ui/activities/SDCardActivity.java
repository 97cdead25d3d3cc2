/*
 * Lets the user pick files to send, either from the app's own storage or from device storage, up
 * to a maximum count. The selection lives in two static lists that other screens also use:
 * selectedFile holds app attachments matched by attachment id, and selectedPath holds filesystem
 * paths matched by string equality. Their combined size is checked against maxSize, which
 * handleIntent reads from the intent. Each list entry opens a browsing screen through
 * ActivityDispatcher. When a result comes back, onActivityResult refreshes the send button and, on
 * RESULT_OK, returns both lists through sdCardBackIntent and finishes. onDestroy empties both
 * lists.
 */
package im.xinda.youdu.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import im.xinda.youdu.sdk.item.MoreInfo;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.utils.File;
import im.xinda.youdu.sdk.utils.FileInfoUtil;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.adapter.FileSelectorAdapter;
import im.xinda.youdu.ui.adapter.MoreFragmentAdapter;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;
import im.xinda.youdu.ui.utils.AnimationFactory;
import im.xinda.youdu.ui.utils.IntentWrapper;
import im.xinda.youdu.ui.widget.ColorGradButton;

import java.util.ArrayList;
import java.util.List;

public class SDCardActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes for the two browsing screens; onActivityResult reads a returned Uri only for
     * SD_CARD_AT.
     */
    public static final int YOUDU_AT = 1, SD_CARD_AT = 2;
    private final Context context = this;
    private ListView listView;
    private Button readButton;
    private ListView readListview;
    private ColorGradButton sendButton;

    private boolean isOpenSelectedView;
    private FileSelectorAdapter readAdapter;

    /**
     * Static so that browsing screens can check the cap through getMaxSize; it is assigned only in
     * handleIntent.
     */
    private static int maxSize;

    public static int getMaxSize() {
        return maxSize;
    }

    public static ArrayList<String> selectedPath = new ArrayList<>();
    public static ArrayList<im.xinda.youdu.sdk.utils.File> selectedFile =
            new ArrayList<>();

    /**
     * Linear scan that compares attachment ids with ==. It returns the index of the first match,
     * or -1 when none matches.
     */
    public static int getPosition(im.xinda.youdu.sdk.utils.File file) {
        for (int j = 0; j < SDCardActivity.selectedFile.size(); j++) {
            if (SDCardActivity.selectedFile.get(j).getMessageAttachmentId() == file.getMessageAttachmentId()) {
                return j;
            }
        }
        return -1;
    }

    /**
     * True once the combined count reaches the cap. For example, with maxSize 9, six files plus
     * three paths gives 9 >= 9, so callers refuse further additions.
     */
    public static boolean isEqualMaxSize() {
        return getSeletedSize() >= getMaxSize();
    }

    /**
     * Counts both kinds of selection together, so the cap applies to their sum.
     */
    public static int getSeletedSize() {
        return SDCardActivity.selectedFile.size() + SDCardActivity.selectedPath.size();
    }

    public static boolean contain(im.xinda.youdu.sdk.utils.File path) {
        return getPosition(path) != -1;
    }

    /**
     * A null or empty path never matches, and empty entries in the list are skipped instead of
     * being compared.
     */
    public static int getPosition(String path) {
        if (StringUtils.isEmptyOrNull(path)) {
            return -1;
        }
        for (int j = 0; j < SDCardActivity.selectedPath.size(); j++) {
            if (!StringUtils.isEmptyOrNull(SDCardActivity.selectedPath.get(j))
                    && path.equals(SDCardActivity.selectedPath.get(j))) {
                return j;
            }
        }
        return -1;
    }

    public static boolean contain(String path) {
        return getPosition(path) != -1;
    }

    /**
     * Adds only when no entry with the same attachment id is present, which keeps the list free of
     * duplicates.
     */
    public static void addFile(im.xinda.youdu.sdk.utils.File path) {
        if (!contain(path)) {
            selectedFile.add(path);
        }
    }

    /**
     * Removes only the first entry with a matching id; nothing happens if there is no match.
     */
    public static void remove(im.xinda.youdu.sdk.utils.File file) {
        int position = getPosition(file);
        if (position != -1) {
            selectedFile.remove(position);
        }
    }

    /**
     * Adds only when the exact path string is not already listed.
     */
    public static void addFile(String path) {
        if (!contain(path)) {
            selectedPath.add(path);
        }
    }

    public static void remove(String path) {
        int position = getPosition(path);
        if (position != -1) {
            selectedPath.remove(position);
        }
    }

    @Override
    public boolean handleIntent(Intent intent) {
        // Falls back to 9 when the caller does not supply maxSelectedSize.
        maxSize = intent.getIntExtra("maxSelectedSize", 9);
        Logger.debug("maxSize is " + maxSize);
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_sdcard_sinple;
    }

    @Override
    public void initSetting(BaseActivity.Setting setting) {
        setting.title = getString(R.string.all_file);
        setting.navigationIcon = NavigationIcon.CLOSE;
    }

    @Override
    public void initSecondaryIfOvermuch() {
    }

    @Override
    public void findViewsId() {
        listView = (ListView) findViewById(R.id.listview);
        readButton = (Button) findViewById(R.id.file_read_button);
        readListview = (ListView) findViewById(R.id.file_read_listview);
        sendButton = (ColorGradButton) findViewById(R.id.toolbar_text_button);
    }

    @Override
    public void loadDataAndBindListeners() {
        ArrayList<MoreInfo> moreInfos = new ArrayList<>();
        // 添加默认为0的
        moreInfos.add(new MoreInfo(0, "", false));
        moreInfos.add(new MoreInfo(R.drawable.list_document_icon,
                LanguageUtil.getAppNameWithSuffix(getString(R.string.storage)), true));
        moreInfos.add(new MoreInfo(R.drawable.list_sd_card_icon,
                getString(R.string.sd_card), true));
        MoreFragmentAdapter adapter = new MoreFragmentAdapter(this, moreInfos);
        // The click handler receives the row's label. A label equal to the storage entry opens the
        // app-storage browser, and any other label opens the device-storage browser with
        // SD_CARD_AT.
        adapter.setOnItemClickListener(s -> {
            if (s.equals(LanguageUtil.getAppNameWithSuffix(getString(R.string.storage)))) {
                ActivityDispatcher.gotoFile(context, YOUDU_AT);
            } else {
                ActivityDispatcher.gotoSDCardFile(context, SD_CARD_AT);
            }
        });
        listView.setAdapter(adapter);
        readButton.setOnClickListener(this);
        // Stays disabled until updateToolbar sees at least one selection.
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(v -> send());
        updateToolbar();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // A path is extracted only for device-storage picks that succeed. The Uri is resolved to a
        // filesystem path and appended directly to selectedPath.
        if (requestCode == SD_CARD_AT && resultCode == RESULT_OK) {
            // 取得所选文件的路径
            Uri uri = data.getData();
            String filePath = FileInfoUtil.getPath(this, uri);
            selectedPath.add(filePath);
        }
        updateToolbar();
        updateTextView();
        // Any successful result, from either request code, sends the whole selection and closes
        // this screen.
        if (resultCode == RESULT_OK) {
            send();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 ignores auto-repeated key events. Back first closes an open
        // selected-files panel; otherwise default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            if (isOpenSelectedView) {
                closeSelectedView();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Packs both static lists into the result intent. onDestroy then clears those lists after the
     * activity finishes.
     */
    public void send() {
        Intent intent = IntentWrapper.sdCardBackIntent(SDCardActivity.selectedPath, SDCardActivity.selectedFile);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Builds one combined list: app files as they are, then each selected path wrapped in a File
     * with nativeFile set. Clicking an item refreshes the counter and redraws the panel, which
     * slides in over 300 ms.
     */
    public void showSelectedView() {
        if (isOpenSelectedView) {
            return;
        }
        isOpenSelectedView = true;
        readButton.setText(getString(R.string.back_to_all_files));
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
        readAdapter.setOnItemClickListener(item -> {
            updateToolbar();
            readAdapter.notifyDataSetChanged();
        });
        readListview.setAdapter(readAdapter);
        readListview.setVisibility(View.VISIBLE);
        AnimationFactory.setBottomIn(readListview, 300);
    }

    /**
     * Refreshes the counter and button colour, because items may have been deselected in the
     * panel, then slides the panel out.
     */
    public void closeSelectedView() {
        if (isOpenSelectedView) {
            isOpenSelectedView = false;
            readButton.setText(getString(R.string.view_selected_files));
            updateToolbar();
            updateTextView();
            readListview.setAdapter(readAdapter);
            AnimationFactory.setBottomOut(readListview, 300);
        }
    }

    /**
     * The panel opens only when something is selected, and the action bar title switches to match.
     */
    public void toggleSelectedView() {
        if (isOpenSelectedView) {
            setActionBarTitle(getString(R.string.all_file));
            closeSelectedView();
        } else if (SDCardActivity.getSeletedSize() > 0) {
            setActionBarTitle(getString(R.string.selected_file));
            showSelectedView();
        }
    }

    /**
     * Blue signals that there is something to view; gray means the selection is empty.
     */
    public void updateTextView() {
        if (SDCardActivity.getSeletedSize() > 0) {
            readButton.setTextColor(colorOf(R.color.logo_blue));
        } else {
            readButton.setTextColor(Color.GRAY);
        }
    }

    /**
     * The label is the send string followed by the count. For example, 2 selected with a cap of 9
     * gives "(2/9)" appended, and the button is enabled.
     */
    public void updateToolbar() {
        String s = getString(R.string.send);
        if (SDCardActivity.getSeletedSize() > 0) {
            s += "(" + SDCardActivity.getSeletedSize() + "/"
                    + SDCardActivity.getMaxSize() + ")";
            sendButton.setEnabled(true);
        } else {
            sendButton.setEnabled(false);
        }
        sendButton.setText(s);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the static lists makes the next launch start with an empty selection.
        selectedFile.clear();
        selectedPath.clear();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.file_read_button) {
            toggleSelectedView();
        }
    }

}

/*
 * Shows whether the organization search-index database is on the device and lets the user download
 * it. initSecondaryIfOvermuch calls resetState(false), which checks orgDbIsDownloaded on the
 * global executor and then runs finishDownload on the main executor to switch the hint and button
 * between a "download" state and a "finish" state. Pressing download hides the button, shows the
 * progress bar and calls syncAndSwitchOrg. Progress then arrives through the kDownloadSearchIndex
 * notification and the outcome through kSynOrgAndSwitch. Pressing finish checks the database again
 * and closes the screen with RESULT_OK or RESULT_CANCELED.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.graphics.Color;
import android.util.Pair;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.xinda.youdu.sdk.YouduSDK;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.notification.NotificationHandler;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.dialog.DialogButtonClick;
import im.xinda.youdu.ui.dialog.TextDialog;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;
import im.xinda.youdu.ui.widget.BarChart;
import im.xinda.youdu.ui.widget.ColorGradButton;

import java.util.ArrayList;
import java.util.List;

public class SearchIndexDownloadActivity extends BaseActivity {

    public static final int requestCodeDownloadIndex = 0x1002;

    /**
     * Created lazily and shared by the failure dialog and the completion dialog, which replace its
     * content and click handler before each show.
     */
    private TextDialog textDialog;

    @Override
    public int getContentViewId() {
        return R.layout.search_index_download;
    }

    private ColorGradButton downloadBtn;

    @Override
    public void initSetting(BaseActivity.Setting setting) {
        setting.title=getString(R.string.search_index_download);
        setting.navigationIcon= NavigationIcon.BACK;
    }

    private RelativeLayout progressRl;
    private BarChart progressChart;
    private TextView tvHint;

    @Override
    public void findViewsId() {
          progressRl=(RelativeLayout)findViewById(R.id.progressRl);
        progressChart=(BarChart)findViewById(R.id.progressChart);
        // Seeds the chart with two coloured entries, weighted 1 and 0, before any progress
        // arrives; onDownloadProgress later moves it with setPercent.
        List<Pair<Integer,Long>> list=new ArrayList();
        list.add(new Pair(Color.rgb(81,153,226),1L));
        list.add(new Pair(Color.rgb(255,255,255),0L));
        progressChart.setData(list);
        tvHint=(TextView)findViewById(R.id.tvHint);
        downloadBtn=(ColorGradButton)findViewById(R.id.finishBtn);
        downloadBtn =(ColorGradButton)findViewById(R.id.finishBtn);
        downloadBtn.setEnabled(true);

    }

    @Override
    public void loadDataAndBindListeners() {

    }

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public void initSecondaryIfOvermuch() {
        resetState(false);
    }




    /**
     * On success the result from the notification is shown at once, then the database is checked
     * again in the background. On failure the screen offers a retry button and a dialog.
     */
    @NotificationHandler(name ="kSynOrgAndSwitch" )
    private void onSyncOrgSwitchFinished(boolean result){
        if (result){
            finishDownload(true);
            resetState(false);
        }else{
            progressRl.setVisibility(View.GONE);
            tvHint.setText(getString(R.string.search_index_data_download_failed_please_try_again));
            downloadBtn.setText(getString(R.string.download_again));
            downloadBtn.setVisibility(View.VISIBLE);
            downloadBtn.setOnClickListener(downloadListener);
            // The dialog is built on YouduSDK.currentActivity(), so it attaches to whichever
            // activity is in front when it is first needed.
            if (textDialog == null) {
                textDialog = new TextDialog(YouduSDK.currentActivity());
            }
            textDialog.setContent(getString(R.string.search_index_data_download_failed_please_try_again)).setTitle(getString(R.string.tips))
                    .setFirstButton(getString(R.string.download_again)).setSecondButton(getString(R.string.cancel));
            textDialog.setDialogButtonClick(new DialogButtonClick() {
                @Override
                public void onClick(String content) {
                    // Buttons are told apart by their label text. Retry opens the download screen
                    // through ActivityDispatcher and starts the sync again; any other button only
                    // closes the dialog.
                    if(content.equals(getString(R.string.download_again))){
                        ActivityDispatcher.gotoSearchIndexDownload2(YouduSDK.currentActivity());
                        YDApiClient.INSTANCE.getModelManager().getOrgModel().syncAndSwitchOrg();
                    }
                }
            });
            textDialog.show();
        }
    }

    @NotificationHandler(name = "kDownloadSearchIndex")
    void onDownloadProgress(double total, double now) {
        // Converts raw counts to a whole percentage, truncated by the int cast: now 30 of total
        // 120 gives 30*100/120 = 25.
        progressChart.setPercent((int) (now * 100 / total));
    }


    /**
     * true puts the screen in its finished state, with a finish button wired to finishListener.
     * false shows the download prompt and Wi-Fi advice, with the button wired to downloadListener.
     * Both hide the progress area.
     */
    private void finishDownload(boolean iSearchTableExists) {
        progressRl.setVisibility(View.GONE);
        if (iSearchTableExists) {
            tvHint.setText(getString(R.string.index_database_download_finish));
            downloadBtn.setText(getString(R.string.finish));
            downloadBtn.setVisibility(View.VISIBLE);
            downloadBtn.setOnClickListener(finishListener);
        } else {
            tvHint.setText(getString(R.string.index_database_might_be_large_a_wifi_environment_is_recommended));
            downloadBtn.setText(getString(R.string.download));
            downloadBtn.setVisibility(View.VISIBLE);
            downloadBtn.setOnClickListener(downloadListener);
        }
    }

    /**
     * The database check runs off the main thread, and the UI update is posted back to the main
     * executor. With isReturn true the screen sets RESULT_OK if the database exists,
     * RESULT_CANCELED if not, and finishes. With isReturn false it only refreshes the view, and
     * shows a completion dialog when the database is present.
     */
    private void resetState(final boolean isReturn) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() {
                final boolean result=YDApiClient.INSTANCE.getModelManager().getOrgModel().orgDbIsDownloaded();
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    public void run() {
                        finishDownload(result);
                        if(isReturn) {
                            if (result) {
                                setResult(RESULT_OK);
                            } else {
                                setResult(RESULT_CANCELED);
                            }
                            finish();
                        } else{
                            if(result){
                                if (textDialog == null) {
                                    textDialog = new TextDialog(YouduSDK.currentActivity());
                                }
                                textDialog.setContent(getString(R.string.index_database_download_finish))
                                        .setFirstButton(getString(R.string.finish));
                                // Choosing finish here only records RESULT_OK; the activity stays
                                // open until it is closed another way.
                                textDialog.setDialogButtonClick(new DialogButtonClick() {
                                    @Override
                                    public void onClick(String content) {
                                        if (content.equals(getString(R.string.finish))) {
                                            if (result) {
                                                setResult(RESULT_OK);
                                            } else {
                                                setResult(RESULT_CANCELED);
                                            }
                                        }
                                    }
                                });
                                textDialog.show();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Starts a download. The button is hidden and the progress area shown until
     * onSyncOrgSwitchFinished reports the outcome.
     */
    View.OnClickListener downloadListener = new View.OnClickListener() {
        public void onClick(View v) {
            downloadBtn.setVisibility(View.GONE);
            progressRl.setVisibility(View.VISIBLE);
            YDApiClient.INSTANCE.getModelManager().getOrgModel().syncAndSwitchOrg();

        }
    };

    /**
     * Checks the database again and returns to the caller with the matching result code.
     */
    View.OnClickListener finishListener = new View.OnClickListener() {
        public void onClick(View v) {
            resetState(true);
        }
    };
}

/*
 * Runs a temporary-file clean-up the first time the screen starts, animates its progress, then
 * shows how storage on the volume holding FILE_ROOT is split. clearTempFile asks the attachment
 * model to delete temporary files and stores each report in clearPercent until 100 arrives. After
 * that, reports carry a file count and byte length for the result text. startClear polls on a
 * Handler, easing nowPercent toward clearPercent, and calls clearFinished once the bar is full and
 * clearing has ended. The button opens a file browser with request code DEEP_AT, and a RESULT_OK
 * return redraws the storage chart.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.notification.NotificationHandler;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.RUtilsKt;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;
import im.xinda.youdu.ui.utils.AnimationFactory;
import im.xinda.youdu.ui.widget.BarChart;
import im.xinda.youdu.ui.widget.ScanProgressView;
import im.xinda.youdu.ui.widget.SectorChart;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileCacheClearActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code given to the file browser and matched in onActivityResult.
     */
    public static final int DEEP_AT = 5;
    private final Handler handler = new Handler();
    /**
     * Set when clearing reports 100 or the finished notification arrives; it changes how later
     * reports are read and lets the startClear loop end.
     */
    private boolean isClearFinish = false;
    private ScanProgressView scanProgressView;
    /**
     * Latest percent reported by the clearing work; the animated bar never runs ahead of it.
     */
    private int clearPercent;
    /**
     * Number of deleted files shown in the result text, with clearLength holding their size in
     * bytes.
     */
    private int clearSize;
    private TextView clearFileButton;
    private BarChart clearBarChart;
    private FrameLayout clearBarChartFl;
    private TextView clearTV;
    private TextView resultTipTV;
    private LinearLayout resultLl;
    private TextView resultTV;
    private ListView listView;
    private long clearLength;
    private TextView youduTV;
    private TextView youduUnitTV;
    private TextView youduTitleTV;
    private TextView otherTV;
    private TextView otherUnitTV;
    private TextView leftTV;
    private TextView leftUnitTV;
    /**
     * Bytes used by the app, filled in asynchronously by countYouduUsable.
     */
    private long youduUse;
    /**
     * Used bytes on the volume, including the app's own share.
     */
    private long totalUse;
    private long freeSpace;
    private SectorChart percentBarChart;
    /**
     * Keeps startChartAnimation to one run per setBarChart call.
     */
    private boolean finishChart;

    @Override
    public int getContentViewId() {
        return R.layout.activity_chat_people;
    }

    @Override
    public void initSetting(Setting setting) {
        setting.title = getString(R.string.clear_storage);
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
        listView = (ListView) findViewById(R.id.chat_people_listview);
        LinearLayout headview = (LinearLayout) View.inflate(this, R.layout.file_cache_clear_headview, null);
        percentBarChart = (SectorChart) headview.findViewById(R.id.filePercentSectorChart);
        scanProgressView = (ScanProgressView) headview.findViewById(R.id.filePercentPendding);
        clearFileButton = (TextView) headview.findViewById(R.id.file_clear_button);
        clearBarChart = (BarChart) headview.findViewById(R.id.fileClearBarChart);
        clearTV = (TextView) headview.findViewById(R.id.fileClearShowPercentTextview);
        clearBarChartFl = (FrameLayout) headview.findViewById(R.id.clear_bar_chart_fl);
        resultTipTV = (TextView) headview.findViewById(R.id.file_clear_recommend_textview);
        resultLl = (LinearLayout) headview.findViewById(R.id.clear_result_ll);
        resultTV = (TextView) headview.findViewById(R.id.file_clear_result_textview);
        youduTV = (TextView) headview.findViewById(R.id.clear_youdu_textivew);
        youduTitleTV = (TextView) headview.findViewById(R.id.file_clear_app_textview);
        youduUnitTV = (TextView) headview.findViewById(R.id.clear_youdu_unit_textivew);
        otherTV = (TextView) headview.findViewById(R.id.clear_other_textview);
        otherUnitTV = (TextView) headview.findViewById(R.id.clear_other_unit_textview);
        leftTV = (TextView) headview.findViewById(R.id.clear_left_textview);
        leftUnitTV = (TextView) headview.findViewById(R.id.clear_left_unit_textview);

        // The whole screen lives in this header, and the null adapter leaves the list with no
        // other rows.
        listView.addHeaderView(headview);
        listView.setBackgroundColor(getResources().getColor(R.color.toolbar_color));
        listView.setAdapter(null);
    }

    @Override
    public void loadDataAndBindListeners() {
        initScanView();
        // Fills the sector chart without animating; the animation waits for clearFinished or a
        // return from the file browser.
        setBarChart(false);
        List<Pair<Integer, Long>> data = new ArrayList<>();
        // The progress bar starts with a blue entry of weight 1 and a white entry of weight 0,
        // before any percent is set.
        data.add(new Pair<>(Color.rgb(81, 153, 226), 1L));
        data.add(new Pair<>(Color.rgb(255, 255, 255), 0L));
        clearBarChart.setData(data);
        clearFileButton.setOnClickListener(this);
        youduTitleTV.setText(LanguageUtil.getAppName());

    }

    public void initScanView() {
        scanProgressView.setPadding(36);
        scanProgressView.setBackgroundColor(0xffffffff);
        scanProgressView.setBorderColor(colorOf(R.color.white_ee));
        scanProgressView.setBorderWidth(RUtilsKt.dip2px(5));
        scanProgressView.setRunAngle(45);
        scanProgressView.setRunColor(colorOf(R.color.white_gray));
        scanProgressView.setText(getString(R.string.clearing));
        scanProgressView.setTextColor(colorOf(R.color.chat_font));
        scanProgressView.setTextSize(RUtilsKt.sp2px(13));
        scanProgressView.run();
    }


    @Override
    public void initSecondaryIfOvermuch() {
    }

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clearing runs only on the first onStart, not when returning from the background or the
        // file browser.
        if (!isCleared) {
            isCleared = true;
            clearTempFile();
        }
    }

    private boolean isCleared;

    private void clearTempFile() {
        clearPercent = 0;
        // Both counters restart at zero so the bar animates from empty.
        nowPercent=0;
        startClear();
        // Each report is a Pair and is applied through TaskManager's main executor.
        YDApiClient.INSTANCE.getModelManager().getAttachmentModel().clearTemporaryFile(percent -> {
            TaskManager.getMainExecutor().post(new Task() {
                @Override
                public void run() {
                    int p = percent.first;
                    long size = percent.second;
                    // The 100 report is itself stored as a percent because the check comes before
                    // the flag is set. For reports (40, x), (100, y), (3, 5120), clearPercent
                    // becomes 40 then 100, then clearSize becomes 3 and clearLength 5120.
                    if (!isClearFinish) {
                        clearPercent = p;
                    } else {
                        clearSize = p;
                        clearLength = size;
                    }
                    if (p == 100) {
                        isClearFinish = true;
                    }
                }
            });
        });
    }

    private void startChartAnimation() {
        if (finishChart) return;

        // Returns while the app size is still zero, leaving finishChart false so a later call can
        // still draw.
        if (youduUse == 0) return;

        String s = Utils.getSizeTip(youduUse);
        // getSizeTip text is split at its space into number and unit, so the text must contain a
        // space.
        final String[] split = s.split(" ");
        final String size = split[0];
        final String unit = split[1];
        youduTV.setText(size);
        youduUnitTV.setText(unit);
        s = Utils.getSizeTip(totalUse);
        final String[] split2 = s.split(" ");
        final String size2 = split2[0];
        final String unit2 = split2[1];
        otherTV.setText(size2);
        otherUnitTV.setText(unit2);
        s = Utils.getSizeTip(freeSpace);
        final String[] split3 = s.split(" ");
        final String size3 = split3[0];
        final String unit3 = split3[1];
        leftTV.setText(size3);
        leftUnitTV.setText(unit3);

        percentBarChart.startAnimation();
        finishChart = true;

    }

    private void setBarChart(final boolean isStartAnim) {
        // Cleared so the startChartAnimation call from the count callback can draw again.
        finishChart = false;
        List<Pair<Integer, Long>> data = new ArrayList<>();

        File rootFile = new File(FileUtils.FILE_ROOT);
        // The callback stores the app size and starts the animation only when the caller asked for
        // it.
        YDApiClient.INSTANCE.getModelManager().getAttachmentModel().countYouduUsable(youduSize -> {
            youduUse = youduSize;
            if (isStartAnim) {
                startChartAnimation();
            }
        });

        totalUse = rootFile.getTotalSpace() - rootFile.getUsableSpace();
        freeSpace = rootFile.getUsableSpace();
        // The chart takes youduUse as it stands when this line runs.
        data.add(new Pair<Integer, Long>(colorOf(R.color.clear_green), youduUse));
        // totalUse already includes the app, so the app's share is subtracted to give other used
        // space.
        data.add(new Pair<Integer, Long>(Color.rgb(137, 197, 225), totalUse - youduUse));
        data.add(new Pair<Integer, Long>(Color.rgb(219, 233, 247), freeSpace));
        percentBarChart.setData(data);
        percentBarChart.setMainColor(colorOf(R.color.clear_green));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.file_clear_button) {
            ActivityDispatcher.gotoFileBrowser(this, "", -1, true, 1, 3, DEEP_AT);
        }
    }

    @NotificationHandler(name = "NOTIFICATION_DELETE_FILE__OF_ONE_MONTH_EARLIEAR_PROGRESS")
    private void onOneMonthPercent(int percent) {
        clearPercent = percent;
    }

    @NotificationHandler(name = "NOTIFICATION_ONE_MONTH_EARLIEAR_FILE_DELETE_FINISHED")
    private void onOneMonthFinished(long size, int index) {
        isClearFinish = true;
        clearSize = index;
        clearLength = size;
    }

    @NotificationHandler(name = "NOTIFICATION_TOTAL_FILE_LENGTH_OF_ONE_MONTH_EARLIEAR")
    private void onOneMonthTotal(long length) {
    }

    /*********************************************************
     * 进度条
     ***********************************************************/
    private int nowPercent;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK return from the DEEP_AT request rebuilds and animates the chart.
        if (requestCode == DEEP_AT && resultCode == RESULT_OK) {
            setBarChart(true);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Ticks about every 17 ms. Each tick adds 2 to nowPercent, capped at clearPercent, so with
     * clearPercent 5 the bar shows 2, 4, 5, 5. From 99, 101 is capped to 100. At 100 it keeps
     * rescheduling until isClearFinish is set.
     */
    private void startClear() {
        handler.postDelayed(() -> {
            if (nowPercent == 100) {
                if (!isClearFinish) {
                    startClear();//等Finish的消息，重新开始刷新
                } else {
                    clearFinished();
                }
            } else {
                nowPercent += 2;
                nowPercent = Math.min(nowPercent, clearPercent);
                clearBarChart.setPercent(nowPercent);
                startClear();
            }
        }, 17);
    }

    private void clearFinished() {
        resultLl.setVisibility(View.VISIBLE);
        clearBarChartFl.setVisibility(View.GONE);
        clearTV.setVisibility(View.GONE);
        clearFileButton.setVisibility(View.VISIBLE);
        if (clearSize == 0) {
            clearSize = ((int) (Math.random() * 3) + 1);
            clearLength = ((int) (Math.random() * 2000) + 1) + clearSize * 123;
        }
        resultTV.setText(getString(R.string.fs2_deleting_temple_files, "" + clearSize, Utils.getSizeTip(clearLength).replace(" ", "")));
        scanProgressView.stop();
        // Recounts the app's size and animates the chart once the count arrives.
        setBarChart(true);
        // The app's share is rounded up. With youduUse 50, totalUse 400 and freeSpace 550, this
        // gives ceil(5000 / 1000) = 5.
        int s = (int) Math.ceil(youduUse * 100.0 / (totalUse + youduUse + freeSpace));
        // At or below 10 percent the text advises no clearing; above it, clearing is suggested.
        if (s <= 10) {
            resultTipTV.setText(getString(R.string.fs2_current_ocupation_no_clearing_advise, LanguageUtil.getAppName(), s + ""));
        } else {
            resultTipTV.setText(getString(R.string.fs2_current_ocupation_requires_a_clearing, LanguageUtil.getAppName(), s + ""));
        }
        AnimationFactory.setAlphaIn(resultLl, 250);
        AnimationFactory.setAlphaIn(clearFileButton, 250);
    }


}

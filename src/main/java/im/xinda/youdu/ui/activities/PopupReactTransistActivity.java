/*
 * Uses the anchor frame as a host for a popup view chosen by the "bundleType" extra. Type 1 shows
 * the talkie view for "sessionId", and type 4 shows the meeting view for the "meetingInfo"
 * parcelable. Any other type shows nothing. Work starts only after the anchor is posted and the
 * SDK reports the current activity. Activity results are passed to the meeting view's React
 * instance manager when meetingView is set.
 */
package im.xinda.youdu.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.FrameLayout;

import im.xinda.youdu.sdk.YouduSDK;
import im.xinda.youdu.sdk.item.MeetingInfo;
import im.xinda.youdu.sdk.utils.TaskCallback;
import im.xinda.youdu.ui.R;

public class PopupReactTransistActivity extends BaseActivity {

    public FrameLayout anchorView;

    @Override
    public int getContentViewId() {
        return R.layout.talkie_transist;
    }

    @Override
    public void findViewsId() {
        anchorView = findViewById(R.id.anchorView);
    }

    @Override
    public void loadDataAndBindListeners() {
        anchorView = findViewById(R.id.anchorView);

        // View.post runs the block on the UI thread after the anchor is attached, so the view
        // exists when something is shown in it.
        anchorView.post(new Runnable() {
            @Override
            public void run() {
                YouduSDK.currentActivityWithCallback(new TaskCallback<Activity>() {
                    @Override
                    public void onFinished(Activity result) {
                        // bundle type 1 shows the talkie view, 4 the meeting view
                        int type = getIntent().getIntExtra("bundleType", 1);

                        // If the extra is missing, the default of 1 selects the talkie view.
                        if (type == 1) {
                            doShowTalkieView(anchorView, getIntent().getStringExtra("sessionId"));
                        } else if (type == 4) {
                            MeetingInfo meetingInfo = getIntent().getParcelableExtra("meetingInfo");
                            doShowMeetingView(anchorView,meetingInfo);
                        }


                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // When meetingView is null, only the base class handles the result.
        if(null != meetingView){
            meetingView.getReactInstanceManager().onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void initSetting(Setting setting) {

    }

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public void initSecondaryIfOvermuch() {

    }
}

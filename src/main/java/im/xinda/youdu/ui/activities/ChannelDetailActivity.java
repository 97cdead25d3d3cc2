/*
 * Shows one channel handed over in the launching intent (title, subscriber count, description and
 * icon) and lets the user subscribe to it. loadDataAndBindListeners reads both channelInfo and the
 * view fields, so it needs handleIntent and findViewsId to have run first. Pressing the join
 * button shows a loading dialog, asks the channel model to join by session id, and opens that
 * session's conversation when the join reports success.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.ChannelInfo;
import im.xinda.youdu.sdk.loader.ImageLoader;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.TaskCallback;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;
import im.xinda.youdu.ui.widget.HeadPortraitView;

public class ChannelDetailActivity extends BaseActivity {

    private ChannelInfo channelInfo;
    private TextView tvTitle;
    private TextView tvSubscriberTip;
    private TextView tvSubscribers2;
    private TextView tvDescription;
    private TextView btnJoin;
    private HeadPortraitView head;

    @Override
    public boolean handleIntent(Intent intent) {
        // The launcher must put a ChannelInfo parcelable under the key "channelInfo", because
        // later methods dereference this field without a null check.
        channelInfo = intent.getParcelableExtra("channelInfo");
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.channel_detail;
    }

    @Override
    public void initSetting(Setting setting) {
        setting.title = LanguageUtil.getString(R.string.channel_detail);
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void initSecondaryIfOvermuch() {
    }

    @Override
    public void findViewsId() {
        btnJoin = (TextView) findViewById(R.id.btnJoin);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvSubscriberTip = (TextView) findViewById(R.id.tvSubscribers);
        tvDescription = (TextView) findViewById(R.id.tvDescription);
        tvSubscribers2 = (TextView) findViewById(R.id.tvSubscribers2);
        head = (HeadPortraitView) findViewById(R.id.channel_head);
    }

    @Override
    public void loadDataAndBindListeners() {
        tvTitle.setText(channelInfo.getTitle());

        // Counts of 0 or 1 use the singular subscriber string and larger counts the plural one, so
        // 1 gives the subscriber text and 5 gives fs_subscribers_count. Both text views always
        // receive the same text.
        if (channelInfo.getCount() <= 1) {
            tvSubscriberTip.setText(getString(R.string.subscriber, String.valueOf(channelInfo.getCount())));
            tvSubscribers2.setText(getString(R.string.subscriber, String.valueOf(channelInfo.getCount())));
        } else {
            tvSubscriberTip.setText(getString(R.string.fs_subscribers_count, String.valueOf(channelInfo.getCount())));
            tvSubscribers2.setText(getString(R.string.fs_subscribers_count, String.valueOf(channelInfo.getCount())));
        }

        tvDescription.setText(channelInfo.getDescription());

        btnJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoadingDialog(LanguageUtil.getString(R.string.subscribing));
                // The join runs asynchronously with the same session id used for navigation and
                // for the icon. The dialog is dismissed whatever the outcome, and only a true
                // result opens the session, so a failed join leaves the user on this screen.
                YDApiClient.INSTANCE.getModelManager().getChannelModel().joinChannel(channelInfo.getSessionId(), new TaskCallback<Boolean>() {
                    @Override
                    public void onFinished(Boolean aBoolean) {
                        dismissLoadingDialog();
                        if (aBoolean) {
                            ActivityDispatcher.gotoSession(ChannelDetailActivity.this, channelInfo.getSessionId());
                        }
                    }
                });
            }
        });

        // The icon is looked up by session id, not taken from a field of channelInfo.
        ImageLoader.getInstance().loadChannelIcon(head, channelInfo.getSessionId());
    }
}

/*
 * Shows one favourited message taken from the static chatMsgInfo field: sender head, name, send
 * time and favourite time around a content view built by MessageViewPresenter. Taps in that view
 * play or pause voice through ChatMediaPlayer, open the file or video screens, or show images in
 * an overlaid ChatPhotoFragment that opens from the tapped image's screen rectangle. The overflow
 * menu offers repost and removing the favourite. A successful REMOVE_FAV_MSG_RESULT notification
 * for this message closes the screen with RESULT_OK. On destroy the current account's decrypted
 * audio folder is deleted.
 */
package im.xinda.youdu.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import im.xinda.youdu.sdk.datastructure.tables.UserInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.ChatImageInfo;
import im.xinda.youdu.sdk.item.ChatMsgInfo;
import im.xinda.youdu.sdk.item.MenuInfo;
import im.xinda.youdu.sdk.lib.notification.NotificationHandler;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.loader.ChatMediaPlayer;
import im.xinda.youdu.sdk.loader.ChatPhotoFragmentLoaderHelper;
import im.xinda.youdu.sdk.loader.ImageLoader;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.sdk.utils.AudioRecThread;
import im.xinda.youdu.sdk.utils.TimeUtils;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.fragment.ChatPhotoFragment;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;
import im.xinda.youdu.ui.presenter.MessageViewPresenter;
import im.xinda.youdu.ui.widget.HeadPortraitView;
import im.xinda.youdu.ui.widget.YDPopupOptionMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CollectDetailActivity extends BaseActivity implements View.OnClickListener, ChatMediaPlayer.PlayBackListener {
    private final Context context = this;
    private TextView tvName;
    private HeadPortraitView headImage;
    private TextView sendTime;
    private TextView collecTime;
    private ListView listView;
    private View msgContentView;
    private ChatMediaPlayer chatMediaPlayer;
    private LinearLayout contentContainer;
    /**
     * Static hand-off set by the caller before launch. Nothing here clears it, so it outlives the
     * activity.
     */
    public static ChatMsgInfo chatMsgInfo;
    /**
     * True whenever no playback is running. While true, progress callbacks leave the bar
     * untouched.
     */
    private boolean isPlayFinished = true;
    private ProgressBar voiceProgressBar;
    private ImageView chatVoiceImageview;
    private YDPopupOptionMenu ydPopupOptionMenu;

    private FrameLayout photoFragment;
    private FrameLayout photoFragmentBackground;
    private ChatPhotoFragment fragment;
    /**
     * Ensures the fragment lookup or creation happens only once per activity instance.
     */
    private boolean isAddPhotoFragment;
    /**
     * Screen rectangle of the last tapped image, used as the starting frame when the photo
     * fragment opens.
     */
    private Rect rect;
    private AudioRecThread audioRecThread;
    private final ChatPhotoFragmentLoaderHelper photoFragmentLoaderHelper = new ChatPhotoFragmentLoaderHelper();
    /**
     * Rebuilt on every showPhotoFragment call and handed to the loader helper the fragment reads
     * from.
     */
    private List<ChatImageInfo> imageList;

    @Override
    public boolean handleIntent(Intent intent) {
        // With no message there is nothing to show, so the screen closes and reports the intent as
        // handled.
        if (chatMsgInfo == null) {
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void initSecondaryIfOvermuch() {
    }

    @Override
    public int getContentViewId() {
        return R.layout.message_detail;
    }

    @Override
    public void initSetting(Setting setting) {
        setting.title = getString(R.string.favorit);
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
        listView = findViewById(R.id.listView);
        // The list holds no rows (its adapter is null). The header carries sender and content, and
        // the footer carries the favourite time, so the page scrolls as one list.
        View headView = LayoutInflater.from(CollectDetailActivity.this).inflate(R.layout.collect_detail_content, null, false);
        View footView = View.inflate(CollectDetailActivity.this, R.layout.collect_detail_content_footview, null);
        listView.addHeaderView(headView);
        listView.addFooterView(footView);
        listView.setAdapter(null);
        headImage = headView.findViewById(R.id.head_iamgeview);
        tvName = headView.findViewById(R.id.name);
        sendTime = headView.findViewById(R.id.sendTime);
        contentContainer = headView.findViewById(R.id.contentContainer);
        collecTime = footView.findViewById(R.id.collectTime);
        photoFragment = findViewById(R.id.chat_frgment_contain);
        photoFragmentBackground = findViewById(R.id.chat_frgment_bg);
    }

    @Override
    public void loadDataAndBindListeners() {
        chatMediaPlayer = new ChatMediaPlayer(this);
        // A partial wake lock is created and given to AudioRecThread, which the player then uses.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AudioRecThread");
        audioRecThread = new AudioRecThread(wakeLock);
        chatMediaPlayer.setAudioRecThread(audioRecThread);
        // When a clip ends, the bar returns to 0 and the icon to "play", and the finished flag
        // blocks stale progress.
        chatMediaPlayer.setOnCompletionListener(() -> {
            isPlayFinished = true;
            voiceProgressBar.setProgress(0);
            chatVoiceImageview.setImageResource(R.drawable.player_play_btn);
        });
        // Binds the player to this message's audio id.
        chatMediaPlayer.setView(chatMsgInfo.getUiAudioInfo().getId(), null, chatMsgInfo.isMine());
        setInfo();
    }

    private void setInfo() {
        UserInfo ui = YDApiClient.INSTANCE.getModelManager().getOrgModel().findUserInfo(chatMsgInfo.getSender());
        ImageLoader.getInstance().loadHead(headImage,chatMsgInfo.getSender());
        tvName.setText(UIModel.getOrgDisplayName(ui));
        sendTime.setText(TimeUtils.getNormalTimeString(chatMsgInfo.getSendTime()));
        String cTime = getString(R.string.fs_add_favorite_at,TimeUtils.getNormalTimeString(chatMsgInfo.getCollecTime()));
        collecTime.setText(cTime);

        MessageViewPresenter.Listeners mListeners = new MessageViewPresenter.Listeners();
        mListeners.onClickListener = this;
        mListeners.flag = ImageLoader.Flag.CHAT;
        msgContentView = MessageViewPresenter.createContentView(this, chatMsgInfo, mListeners);
        // voice message
        if (chatMsgInfo.getMsgType() == 3) {
            // Voice views are looked up only for type 3. For other types these fields stay null,
            // and the voice handlers below use them unchecked.
            voiceProgressBar = msgContentView.findViewById(R.id.voiceProgress);
            chatVoiceImageview = msgContentView.findViewById(R.id.chat_voice_iamgeview);
        }
        // Clearing first keeps exactly one content view in the container if setInfo runs again.
        contentContainer.removeAllViews();
        contentContainer.addView(msgContentView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_more, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.chat_voice_rl) {
            // When nothing is playing, the player is first asked to start this clip. The state
            // check below then picks pause or resume and swaps the icon.
            if (!chatMediaPlayer.isPlaying()) {
                chatMediaPlayer.setPlayBackListener(this);
                chatMediaPlayer.playOrPause(chatMsgInfo.getUiAudioInfo().getId());
            }
            if (chatMediaPlayer.isPlayingState()) {
                chatVoiceImageview.setImageResource(R.drawable.player_play_btn);
                chatMediaPlayer.pause();
            } else {
                chatVoiceImageview.setImageResource(R.drawable.player_stop_btn);
                isPlayFinished = false;
                chatMediaPlayer.resume();
            }
        }else if(view.getId() == R.id.chat_file_ll){
            ActivityDispatcher.gotoChatFile(context, chatMsgInfo.getUIFileInfo(),chatMsgInfo.getSessionId(),chatMsgInfo.getMsgId());
        } else if (view.getId() == R.id.video_img) {
            String videoId = chatMsgInfo.getUiVideoInfo().getId();
            String fileName = chatMsgInfo.getUiVideoInfo().getName();
            ActivityDispatcher.gotoVideoPlayer(CollectDetailActivity.this, chatMsgInfo.getSessionId(), chatMsgInfo.getMsgId(), videoId, fileName,
                    false, false);
        } else if (view.getId() == R.id.img || view.getId() == R.id.img1) {
            int[] location = new int[2] ;
            view.getLocationOnScreen(location);
            int x = location[0] ;
            // Converts to coordinates below the status bar: screen y 300 with a 60-pixel status
            // bar gives 240.
            int y = location[1] - Utils.getStatusBarHeight(this);
            rect = new Rect(x, y, x+view.getWidth(), y+view.getHeight());
            // Index 0 opens the first image and 1 the second, matching the order of imageList.
            showPhotoFragment(view.getId() == R.id.img ? 0 : 1);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every pause asks the player to complete playback, so audio does not keep running off
        // screen.
        if (chatMediaPlayer != null) chatMediaPlayer.doCompletion(true);
    }


    public void showPhotoFragment(int position) {
        if (!isAddPhotoFragment) {
            // Looks the fragment up by tag first, so an instance the fragment manager already
            // holds is reused rather than added twice.
            Fragment f = getSupportFragmentManager().findFragmentByTag("CollectDetailActivity-ChatPhotoFragment");
            if(f != null && f instanceof ChatPhotoFragment){
                fragment = (ChatPhotoFragment) f;
            }
            if (fragment == null) {
                fragment = new ChatPhotoFragment();
                fragment.setLoadHelper(photoFragmentLoaderHelper);
                // commitAllowingStateLoss lets the add proceed even if state was already saved, at
                // the cost of the transaction possibly being lost.
                getSupportFragmentManager().beginTransaction().add(R.id.chat_frgment_contain, fragment, "CollectDetailActivity-ChatPhotoFragment").commitAllowingStateLoss();
            }
            isAddPhotoFragment = true;
        }
        // A second tap while the viewer is open is ignored.
        if (fragment.getIsShow()) return;
        fragment.setSmoothClose(true);
        fragment.setShowDownloadButton(false);
        imageList = new ArrayList<ChatImageInfo>();
        ChatImageInfo chatImageInfo1 = ChatImageInfo.valueOf(chatMsgInfo,0);
        imageList.add(chatImageInfo1);
        // The second image is included only when the message has a second image id, so the list
        // has one or two entries.
        if(chatMsgInfo.getUiImageInfo(1).getId() != null){
            ChatImageInfo chatImageInfo2 = ChatImageInfo.valueOf(chatMsgInfo,1);
            imageList.add(chatImageInfo2);
        }
        photoFragmentLoaderHelper.setList(imageList);
        // The background covers the whole container, from 0,0 to its current size.
        Rect bgRect = new Rect(0, 0, photoFragment.getWidth(), photoFragment.getHeight());
        fragment.show(rect, bgRect);
        fragment.setPosition(position);
    }

    public void closePhotoFragment() {
        fragment.close();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first closes an open photo viewer and consumes the key. Only otherwise does it
            // reach the base class.
            if (fragment != null && fragment.getIsShow()) {
                closePhotoFragment();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.system_more) {
            final List<MenuInfo> menuList = new ArrayList<>();
            // Repost is listed only when the message allows it, so indexes differ between one- and
            // two-item menus.
            if (chatMsgInfo.canShowRepostMenu())
                menuList.add(new MenuInfo(0, getString(R.string.repost)));
            menuList.add(new MenuInfo(0, getString(R.string.remove_fav)));
            ydPopupOptionMenu = new YDPopupOptionMenu(this, null, menuList, index -> {
                ydPopupOptionMenu.dismiss();
                // The choice is recognised by comparing the item's tag with the remove label
                // rather than by index, which shifts when repost is absent.
                if (getString(R.string.remove_fav).equals(menuList.get(index).tag)) {
                    // Removal is asynchronous. The screen closes only when onRemFavMsg reports
                    // success.
                    YDApiClient.INSTANCE.getModelManager().getCollectionModel().removeFavMsg(chatMsgInfo.getSessionId(),chatMsgInfo.getMsgId());
                    return;
                }
                // Even when the menu showed repost, canRepost is checked again and a hint is shown
                // if it fails.
                if (chatMsgInfo.canRepost())
                    ActivityDispatcher.gotoShare(this, chatMsgInfo.getSessionId(),chatMsgInfo.getMsgId(), 7);
                else
                    showHint(getString(R.string.unable_to_repost_undownloaded_file), false);
            });
            if (!ydPopupOptionMenu.iShowing())
                ydPopupOptionMenu.show(toolbar);
        }
        return super.onOptionsItemSelected(item);
    }


    @NotificationHandler(name = "REMOVE_FAV_MSG_RESULT")
    void onRemFavMsg(String sId,long msgId ,boolean success) {
        if (success) {
            // Results for other messages and failed removals leave the screen open.
            if(!sId.equals(chatMsgInfo.getSessionId()) || msgId != chatMsgInfo.getMsgId()) return;
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    private void setVoiceProgressBar(int position) {
        // Late progress after completion or before preparation is ignored.
        if (isPlayFinished) return;

        if (chatMediaPlayer.isPlaying()) {
            // The bar works on a 0–100 scale, and position is applied as is.
            voiceProgressBar.setMax(100);
            voiceProgressBar.setProgress(position);
        }
    }

    @Override
    public void onPrepared() {
        // Preparation marks playback as running, so progress callbacks start updating the bar from
        // 0.
        isPlayFinished = false;
        chatVoiceImageview.setImageResource(R.drawable.player_stop_btn);
        setVoiceProgressBar(0);
    }


    @Override
    public void onProgress(int position) {
        setVoiceProgressBar(position);
    }


    @NotificationHandler(name = "NOTIFICATION_REPOST_FINISH")
    void onRepostFinish() {
        // Confirms a finished repost with a hint.
        showHint(getString(R.string.sent), true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The decrypted audio folder of the current account is removed after the base teardown.
        FileUtils.deleteDirectory(new File(FileUtils.getCurrentAccountDirectory(FileUtils.PathType.Decryption) + "/audio"));
    }

}

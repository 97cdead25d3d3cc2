/*
 * Shows the images of a chat in a full-screen swipe pager that zooms in from the tapped
 * thumbnail's rectangle and zooms or fades back out on close. Callers hand over a
 * ChatPhotoFragmentLoaderHelper through setLoadHelper, pick the start page with setPosition and
 * pass the thumbnail rectangles through show, all before onCreateView runs _show. Images load
 * through the ImageLoader singleton under the CHAT_PREVIEW flag, where the helper is registered.
 * Original-image downloads, download progress, recalled messages and pager jumps arrive as
 * NotificationCenter events, bound in onCreate and released in onDestroy. Page index, download
 * maps and pending recalls live in fields shared by the pager callbacks and these handlers.
 */
package im.xinda.youdu.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import im.xinda.youdu.sdk.YouduSDK;
import im.xinda.youdu.sdk.datastructure.tables.Attachment;
import im.xinda.youdu.sdk.datastructure.tables.MessageInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.ChatImageInfo;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.notification.NotificationHandler;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.loader.AttachmentDownloader;
import im.xinda.youdu.sdk.loader.ChatPhotoFragmentLoaderHelper;
import im.xinda.youdu.sdk.loader.ImageLoader;
import im.xinda.youdu.sdk.loader.Thumbnail;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.sdk.presenter.ImagePresenter;
import im.xinda.youdu.sdk.segment.MsgSegmentBase;
import im.xinda.youdu.sdk.utils.RUtilsKt;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.activities.BaseActivity;
import im.xinda.youdu.ui.activities.ChatActivity;
import im.xinda.youdu.ui.activities.ChatPhotoPreviewActivity;
import im.xinda.youdu.ui.dialog.ListDialog;
import im.xinda.youdu.ui.dialog.MaterialDialog;
import im.xinda.youdu.ui.dialog.TextDialog;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;
import im.xinda.youdu.ui.utils.AnimationFactory;
import im.xinda.youdu.ui.widget.AdjustSelfImageView;
import im.xinda.youdu.ui.widget.AsyImageView;
import im.xinda.youdu.ui.widget.DispatchViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class ChatPhotoFragment extends Fragment {


    /**
     * Gates the original-image button and the repost and favourite entries of the long-press menu.
     */
    private boolean showDownloadButton;
    private boolean showMoreButton;

    /**
     * When true, close zooms back into the original thumbnail rectangle, but only if the user is
     * still on the first page shown.
     */
    private boolean smoothClose;

    /**
     * Set by show and cleared when the close animation starts; close does nothing while it is
     * false, and show does nothing while it is true.
     */
    private boolean isShow;
    /**
     * True while the long-press ListDialog is open, reported to callers through
     * getIsShowSaveAlbumTip.
     */
    private boolean isShowSaveAlbum;

    private DispatchViewPager viewPager;
    private RelativeLayout contain;
    private Button downloadButton;
    private ImageButton moreButton;
    private ChatPhotoFragmentLoaderHelper mLoaderHelper;
    private View background;
    private PagerAdapter adapter;

    /**
     * Last page offset from onPageScrolled; a value within 1e-6 of zero means the pager has
     * settled, and only then are recalled messages applied.
     */
    private float pagerOff;

    /**
     * Time of the last _show, used by the item tap handler to ignore taps during the first 500 ms
     * of the zoom-in.
     */
    private long lastAnimationTime;
    private ListDialog saveAlbumAction;
    /**
     * Ids of images whose original download returned a path; canShowDownloadButton hides the
     * button for these.
     */
    private final HashSet<String> downloadedSet = new HashSet<>();
    /**
     * Maps an image id to its last known download percentage while the download is in progress;
     * onPageSelected uses it to restore the button text when the user swipes back.
     */
    private final HashMap<String, Integer> downloadingSet = new HashMap<>();


    /**
     * Index of the current page in mLoaderHelper's list, kept in step with the pager by
     * onPageSelected and shifted by handleRevocation.
     */
    private int position;
    /**
     * Page that was opened first; the zoom-in in _show and the zoom-back in close use this image's
     * size.
     */
    private int firstPosition;
    /**
     * Screen rectangle of the tapped thumbnail and of its parent, used as the start and end of the
     * zoom animations and saved across instance state.
     */
    private Rect rect;
    private Rect parentRect;

    /**
     * Page whose full preview has already been requested, so onPageScrolled asks for it again only
     * after the user settles on another page.
     */
    private int previewPosition;
    /**
     * Created with no Looper argument, so it posts to the thread that built the fragment;
     * updateDownloadButton uses it for the delayed re-check of the button.
     */
    private final Handler handler = new Handler();

    private final List<Long> revocationList = new ArrayList<>();//撤回消息记录的msgId

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this fragment's NotificationHandler methods; onDestroy undoes it with
        // clearHandlers.
        NotificationCenter.scanHandlers(this);
    }

    //恢复保存的实例状态
    private void restoreInstanceState(Bundle savedInstanceState) {
        // Rebuilds the helper, page and rectangles from the keys written by onSaveInstanceState,
        // then removes this fragment from the activity's fragment manager.
        if (savedInstanceState != null){
            ArrayList<ChatImageInfo> list = savedInstanceState.getParcelableArrayList("list");
            position = savedInstanceState.getInt("position");
            mLoaderHelper = new ChatPhotoFragmentLoaderHelper();
            mLoaderHelper.setList(list);
            rect = savedInstanceState.getParcelable("rect");
            parentRect = savedInstanceState.getParcelable("parentRect");
            // Registering again makes the rebuilt helper the CHAT_PREVIEW source; setPosition then
            // only builds the adapter, because viewPager is still null here.
            setLoadHelper(mLoaderHelper);
            setPosition(position);
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    public void setLoadHelper(ChatPhotoFragmentLoaderHelper helper) {
        mLoaderHelper = helper;
        // The loader keeps one helper per flag, so the last call wins until onDestroy unregisters
        // CHAT_PREVIEW.
        ImageLoader.getInstance().register(ImageLoader.Flag.CHAT_PREVIEW, helper);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before the views are inflated so that mLoaderHelper, position and the rectangles
        // are in place for the adapter and _show below.
        restoreInstanceState(savedInstanceState);
        contain = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.fragment_chat_photo, null);
        background = contain.findViewById(R.id.chat_photo_fragment_bg);

        moreButton = contain.findViewById(R.id.chat_fragment_more);
        downloadButton = contain.findViewById(R.id.chat_fragment_download);
        downloadButton.setOnClickListener(v -> download());
        moreButton.setOnClickListener(v -> {
            // With an empty list there is nothing to preview, so the viewer just closes.
            if(mLoaderHelper.getList().size() == 0){
                close();
                return ;
            }
            // The list reaches the preview activity through a static field instead of the intent.
            ChatPhotoPreviewActivity.list = mLoaderHelper.getList();
            ActivityDispatcher.gotoChatPhotoPreview(getActivity(), position,false,9);
        });
        viewPager = contain.findViewById(R.id.chat_viewpager);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(final int i) {
                // The button is shown only for non-original, non-GIF images not yet downloaded;
                // the label then reflects any download still running for that image.
                boolean show = canShowDownloadButton(i);
                downloadButton.setVisibility(show ? View.VISIBLE : View.GONE);

                if (show) {

                    String id = mLoaderHelper.getList().get(i).getUiImageInfo().getId();
                    if (downloadingSet.containsKey(id)) {
                        Integer progress = downloadingSet.get(id);
                        downloadButton.setText(progress + "%");
                        downloadButton.setEnabled(false);
                    } else {
                        downloadButton.setText(getString(R.string.download_orig_picture));
                        downloadButton.setEnabled(true);
                    }
                }
                // The field, the pager's own index and the helper's index all track the selected
                // page.
                position = i;
                viewPager.setCurrentIndex(position);
                mLoaderHelper.setNowIndex(position);
            }

            /**
             * 停止滑动时加载当前页的预览图.
             * @param i 图片位置第一张为0
             * @param v 取值0和1,滑到底为1
             * @param i1 当完全滑出去图片就为0,否则为按屏幕分辨率划过多少->取值0~屏幕分辨率
             */
            @Override
            public void onPageScrolled(final int i, float v, int i1) {
                pagerOff = v;
                // Recalled messages wait while the pager is between pages; once it settles they
                // are applied here.
                if (Math.abs(pagerOff) < 1e-6){
                    handleRevocation();//没有滑动的时候处理待处理的撤回
                }
                // When the pager rests on a page other than previewPosition, the child views are
                // searched for the one bound to that page, because instantiateItem adds views at
                // index 0 and child order does not follow page order.
                if (Math.abs(v) < 1e-6 && previewPosition != i){
                    previewPosition = i;
                    for (int j = 0; j < viewPager.getChildCount(); j++){
                        AdjustSelfImageView imageView = viewPager.getChildAt(j).findViewById(R.id.fragment_photo_chat_imageview);
                        if (imageView.getPosition() == i){
                            // GIF pages load into the GIF view, other pages get the full preview
                            // instead of the chat thumbnail that may have been loaded off screen.
                            if(mLoaderHelper.getList().get(previewPosition).getUiImageInfo().isGif()){
                                Thumbnail gifImageView =  viewPager.getChildAt(j).findViewById(R.id.gifView);
                                loadImageGif(gifImageView, mLoaderHelper.getList().get(i).getUiImageInfo().getId());
                            }else {
                                loadImagePreview(imageView, mLoaderHelper.getList().get(i).getUiImageInfo().getId());
                            }
                        }
                    }
                }

            }

            @Override
            public void onPageScrollStateChanged(final int i) {

            }
        });
        // The adapter is built again here even if setPosition already built one, so it reads the
        // helper set above.
        createAdapter();
        viewPager.setAdapter(adapter);
        viewPager.setPagerCount(adapter.getCount());
        viewPager.setCurrentItem(position, false);
        // Whatever page the view opens on becomes the first page that close can zoom back to.
        firstPosition = position;
        _show();

        return contain;
    }

    //处理消息撤回
    @NotificationHandler(name = "NONOTIFICATION_REVOCATION_MESSAGE")
    private void onRevocationMessage(Integer retCode,MessageInfo msg){
        // Ignores failed recalls, recalls before a helper exists, and recalls from another
        // session, judged by the session of the first list item only.
        if (retCode != 0) return;
        if (mLoaderHelper == null) return;
        if(msg == null) return;
        if(mLoaderHelper.getList().size() == 0) return;
        if(!mLoaderHelper.getList().get(0).getSessionId().equals(msg.getSessionId()))return;//sessionID不同，为非本次预览数据
        boolean isHac = false;
        // The whole list is scanned without stopping at a match; isHac only records whether the
        // recalled msgId is shown here.
        for (ChatImageInfo imageInfo: mLoaderHelper.getList()) {
            if(imageInfo.getMsgId() == msg.getMsgId()){
                isHac = true;
            }
        }
        if(!isHac) return;//当前预览列表不存在对应的msgid
        revocationList.add(msg.getMsgId());
        // If the pager is moving, the msgId stays queued and onPageScrolled applies it once the
        // offset returns to zero.
        if(Math.abs(pagerOff)<1e-6){
            handleRevocation();//没有滑动时直接处理撤回
        }
    }

    /**
     * Applies queued recalls: each list item is matched against at most one queued msgId, which is
     * then dropped from the queue.
     */
    private void handleRevocation(){
        if (revocationList == null ||  revocationList.size() == 0)return;
        boolean isFinish = false;
        List<ChatImageInfo> list = mLoaderHelper.getList();
        for (int position = 0; position < list.size();position++){
            ChatImageInfo cc = list.get(position);
            for (int i = 0; i <  revocationList.size();i++){
                if(cc.getMsgId() ==  revocationList.get(i)){//查找到对应的msgid
                    revocationList.remove(i);
                    // Recalling the page on screen shows a non-cancelable dialog whose confirm
                    // button closes the viewer, asks the photo preview activity to close, and
                    // stops all further processing.
                    if(position == this.position){
                        MaterialDialog messageDialog = new TextDialog(this.getActivity())
                                .setContent(getString(R.string.msg_recalled))
                                .setFirstButton(getString(R.string.determine))
                                .setDialogButtonClick((String content) -> {
                                    if (content.equals(getString(R.string.determine)))
                                        close();
                                });
                        messageDialog.setCancelable(false);
                        messageDialog.show();
                        NotificationCenter.post("BaseActivity.CLOSE_ACTIVITY", UIModel.getTagByActivityClass(ChatPhotoPreviewActivity.class));
                        isFinish = true;
                    } else {
                        // Any other recalled page is removed. Example: five images, current page
                        // 3, recall of page 1: the item is removed, the current index becomes 2,
                        // and the loop index drops to 0 so the next pass checks the item that
                        // moved into slot 1.
                        list.remove(position);
                        if (position < this.position) this.position -= 1;
                        position--;
                    }
                    break;
                }
            }
            if(isFinish){
                break;
            }
        }

        // The loop variable has gone out of scope here, so setCurrentItem uses the adjusted field;
        // the adapter is set again so the pager rebuilds its pages from the shortened list.
        if(!isFinish){//重新设置数据刷新列表
            viewPager.setAdapter(adapter);
            viewPager.setPagerCount(adapter.getCount());
            viewPager.setCurrentItem(position, false);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 是否显示下载原图按钮
     */
    private boolean canShowDownloadButton(int position) {
        // Hidden when the feature is off, the image is already the original, its original was
        // fetched during this session, or it is a GIF.
        return showDownloadButton
                && !mLoaderHelper.getList().get(position).getUiImageInfo().isOriginal()
                && !downloadedSet.contains(mLoaderHelper.getList().get(position).getUiImageInfo().getId())
                && !mLoaderHelper.getList().get(position).getUiImageInfo().isGif();
    }
    /**
     * Treats the item as a video when its file type equals the VIDEO segment content type value.
     */
    private boolean isVideo(int position){
        return mLoaderHelper.getList().get(position).getFileType() == MsgSegmentBase.ContentType.VIDEO.getValue();
    }

    private void loadImageGif(Thumbnail img, String pictureId) {
        // Same CHAT_PREVIEW request as loadImagePreview plus the extra true argument used for GIF
        // views.
        ImageLoader.getInstance().loadImage(img, pictureId, true,
                ImageLoader.Flag.CHAT_PREVIEW);
    }
    private void loadImagePreview(Thumbnail img, String pictureId){
        ImageLoader.getInstance().loadImage(img, pictureId,
                ImageLoader.Flag
                        .CHAT_PREVIEW);
    }
    /**
     * Loads with the CHAT flag; instantiateItem uses it for off-screen pages whose preview is not
     * cached yet.
     */
    private void loadImageChat(Thumbnail img, String pictureId){
        ImageLoader.getInstance().loadImage(img, pictureId,
                ImageLoader.Flag
                        .CHAT);
    }

    public void setSmoothClose(boolean smoothClose) {
        this.smoothClose = smoothClose;
    }

    /**
     * Also sets showMoreButton, so a call to setShowMoreButton that should differ must come after
     * this one.
     */
    public void setShowDownloadButton(boolean showDownloadButton) {
        this.showDownloadButton = showDownloadButton;
        this.showMoreButton = showDownloadButton;
    }

    public void setShowMoreButton(boolean showMoreButton) {
        this.showMoreButton = showMoreButton;
    }


    public boolean getIsShow() {
        return isShow;
    }

    public boolean getIsShowSaveAlbumTip() {
        return isShowSaveAlbum;
    }

    /**
     * Dismisses the long-press menu if open and clears the flag even when no dialog exists.
     */
    public void closeShowAlbum() {
        if (saveAlbumAction != null) {
            saveAlbumAction.dismiss();
        }
        isShowSaveAlbum = false;
    }

    /**
     * Only stores state; the visible work happens in _show. Clearing revocationList drops recalls
     * queued from an earlier showing.
     */
    public void show(Rect rect, Rect parentRect) {

        if (isShow) return;
        revocationList.clear();
        isShow = true;

        this.rect = rect;
        this.parentRect = parentRect;
    }

    /**
     * Seeds the preview cache, makes the views visible, fades in a black background over 150 ms
     * and zooms the pager from rect within parentRect over 200 ms, using the first image's width
     * and height.
     */
    public void _show(){
        List<ChatImageInfo> list = mLoaderHelper.getList();
        String fileId = list.get(firstPosition).getUiImageInfo().getId();
        Attachment attachment = YDApiClient.INSTANCE.getModelManager().getAttachmentModel()
                .requestFile(list.get(firstPosition).getUiImageInfo().getId());
        // If no preview is cached yet but the attachment reports a size type above zero, a preview
        // is built from the local file so the zoom-in has something to draw.
        if (ImageLoader.getInstance().get(ImageLoader.Flag.CHAT_PREVIEW, fileId) == null
                && attachment.getSizeType() > 0) {
            Bitmap preview = ImagePresenter.getImagePreview(attachment.getFilePath());
            if (preview != null)
                ImageLoader.getInstance().add(ImageLoader.Flag.CHAT_PREVIEW, fileId,
                        preview);

        }
        // Starts the 500 ms window in which item taps are ignored.
        setAnimationTime();
        contain.setVisibility(View.VISIBLE);
        background.setBackgroundColor(Color.argb(255, 0, 0, 0));
        background.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.VISIBLE);

        moreButton.setVisibility(showMoreButton ? View.VISIBLE : View.GONE);
        downloadButton.setVisibility(canShowDownloadButton(firstPosition) ? View.VISIBLE : View.GONE);
        AnimationFactory.setAlphaIn(background, 150);
        AnimationFactory.setPhotoFragmentZoomAnimation(viewPager, rect, parentRect,
                mLoaderHelper.getList().get(firstPosition).getUiImageInfo().getWidth(),
                mLoaderHelper.getList().get(firstPosition).getUiImageInfo().getHeight(),
                200, false,
                null);
    }

    /**
     * Sets the bitmap on every pager child bound to the given page; it does nothing once onDestroy
     * has cleared viewPager.
     */
    private void updateImageView(int position, Bitmap bm) {

        if (viewPager == null) return;

        for (int i = 0; i < viewPager.getChildCount(); i++) {
            AdjustSelfImageView imageView = viewPager.getChildAt(i).findViewById(R.id.fragment_photo_chat_imageview);
            if (imageView.getPosition() == position) {
                imageView.setImageBitmap(bm);
            }
        }
    }

    private void download() {
        // A second tap on the same image while it is in flight is ignored.
        if (downloadingSet.containsKey(mLoaderHelper.getList().get(position).getUiImageInfo().getId()))
            return;
        String id = mLoaderHelper.getList().get(position).getUiImageInfo().getId();
        // Marks the download as started at 0% and disables the button; progress and completion
        // arrive through the notification handlers below.
        downloadingSet.put(id, 0);
        downloadButton.setText("0%");
        downloadButton.setEnabled(false);
        // The value 2 passed here is also the only type onImageDownloadFinish accepts.
        AttachmentDownloader.downloadImage(id, 2);
    }

    private void displayVideo(){
        // Opens the video player for the current item with its session, message, file id and name.
        String fileId = mLoaderHelper.getList().get(position).getUiImageInfo().getId();
        String name = mLoaderHelper.getList().get(position).getUiImageInfo().getName();
        Attachment attachment = YDApiClient.INSTANCE.getModelManager().getAttachmentModel().requestFile(fileId);
        String path = attachment.getFilePath();
        FileUtils.pathIsOK(path);
        ActivityDispatcher.gotoVideoPlayer(getContext(), mLoaderHelper.getList().get(position).getSessionId(), mLoaderHelper.getList().get(position).getMsgId(), fileId, name, true, true);
    }

    @NotificationHandler(name = "ON_IMAGE_DOWNLOADED")
    private void onImageDownloadFinish(String id, int type, String path) {
        // Only downloads started by download() here are handled; the result is applied only if
        // that image is still the current page.
        if (type != 2) return;
        if (downloadingSet.containsKey(id)) {
            downloadingSet.remove(id);

            if (id.equals(mLoaderHelper.getList().get(position).getUiImageInfo().getId())) {
                Pair<String, Integer> result = new Pair<>(path, type);
                onImageDownloaded(mLoaderHelper.getList().get(position).getUiImageInfo().getId(), result);
            }
        }
    }

    @NotificationHandler(name = "DOWNLOAD_ATTACHMENT_PROGRESS")
    private void updateForDownload(String id, int progress) {

        // Progress is stored for any id, including downloads not started from this viewer.
        downloadingSet.put(id, progress);

        //不相等说明已经切换图片了
        if (!mLoaderHelper.getList().get(position).getUiImageInfo().getId().equals(id))
            return;
        // A zero progress leaves the text as it is, since download() already shows 0%.
        if (progress != 0) {
            downloadButton.setText(progress + "%");
        }
    }

    @NotificationHandler(name = "CHAT_PREVIEW_LOCATION")
    private void previewLocation(int messageIndex){
        scrollTo(messageIndex);
    }


    private boolean isCurrentImage(String fileId) {
        // False when no helper has been set.
        return mLoaderHelper != null && mLoaderHelper.getList().get(position).getUiImageInfo().getId().equals(fileId);
    }

    /**
     * A null path means failure; any other path, including the not-in-server marker, adds the id
     * to downloadedSet so the button hides.
     */
    private void onImageDownloaded(String fileId, Pair<String, Integer> result) {
        boolean isGif = mLoaderHelper.getList().get(position).getUiImageInfo().isGif();

        String path = result.first;
        downloadingSet.remove(fileId);
        if (path == null) {
            downloadButton.setText(getString(R.string.failed_to_download));
        } else {
            downloadedSet.add(fileId);
            if (path.equals("FILE_NOT_IN_SERVER")) {
                updateDownloadButton(position, YouduSDK.getContext().getString(R.string.pic_not_exist));
            } else {
                // The new image is shown only if it is still the current page: a fresh preview is
                // cached and drawn for stills, and GIFs are decoded into the GIF view.
                if (isCurrentImage(fileId)) {
                    updateDownloadButton(position, getString(R.string.download_success));

                    if (!isGif) {
                        Bitmap bm = ImagePresenter.getImagePreview(path);
                        if (bm != null) {
                            ImageLoader.getInstance().add(ImageLoader.Flag.CHAT_PREVIEW, fileId, bm);
                            updateImageView(position, bm);
                        }
                    } else {
                        updateGifImageView(position, path);
                    }
                }
            }
        }
    }


    /**
     * On the current page the result text stays visible for 200 ms before the button is
     * re-checked, and after a completed download it then hides; other pages update visibility at
     * once.
     */
    private void updateDownloadButton(final int nowPosition, final String text) {
        if (nowPosition == position) {
            downloadButton.setText(text);
            handler.postDelayed(() ->
                            downloadButton.setVisibility(canShowDownloadButton(position) ? View.VISIBLE : View.GONE),
                    200);

        } else {
            downloadButton.setVisibility(canShowDownloadButton(position) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Finds the page by the position stored in the GIF view's tag_first tag, then swaps the still
     * image view for the GIF view.
     */
    private void updateGifImageView(int nowPosition, String path) {
        if (isAdded() && viewPager != null) {
            for (int i = 0; i < viewPager.getChildCount(); i++) {
                AdjustSelfImageView imageView = viewPager.getChildAt(i).findViewById(R.id.fragment_photo_chat_imageview);
                GifImageView gifView = viewPager.getChildAt(i).findViewById(R.id.gifView);
                int position = Integer.parseInt(String.valueOf(gifView.getTag(R.id.tag_first)));
                if (position == nowPosition) {
                    imageView.setVisibility(View.GONE);
                    gifView.setVisibility(View.VISIBLE);
                    setGifView(gifView, path);
                }

            }
        }
    }

    public void close() {
        // Buttons and background hide at once; isShow turns false when the animation starts and
        // the pager hides when it ends.
        if (!isShow) return;
        if (viewPager != null) {
            background.setVisibility(View.GONE);
            downloadButton.setVisibility(View.GONE);
            moreButton.setVisibility(View.GONE);
            Animation.AnimationListener listener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    isShow = false;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    viewPager.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            };
            // Zooms back into the saved rectangle only on the first page with smoothClose;
            // otherwise it asks a ChatActivity host for the current message's thumbnail rectangle,
            // and failing that uses the plain 200 ms close animation.
            if (firstPosition == position && smoothClose) {
                AnimationFactory.setPhotoFragmentZoomAnimation(viewPager, rect, parentRect,
                        mLoaderHelper.getList().get(position).getUiImageInfo().getWidth(),
                        mLoaderHelper.getList().get(position).getUiImageInfo().getHeight(),
                        200, true, listener);
            } else {
                Rect loc = null;
                FragmentActivity activity = getActivity();
                if (activity != null && activity instanceof ChatActivity)
                    loc = ((ChatActivity) activity).getImageViewRect(mLoaderHelper.getList().get(position).getMsgId(), mLoaderHelper.getList().get(position).getUiImageInfo().getId());
                if (loc != null) {

                    AnimationFactory.setPhotoFragmentZoomAnimation(viewPager, loc, parentRect,
                            mLoaderHelper.getList().get(position).getUiImageInfo().getWidth(),
                            mLoaderHelper.getList().get(position).getUiImageInfo().getHeight(),
                            200, true, listener);
                } else {
                    AnimationFactory.setPhotoFragmentZoomAnimation(viewPager, 200, listener);
                }
            }

        }

    }

    public void setAnimationTime() {
        // Read by the item tap handler, which ignores taps within 500 ms of this time.
        this.lastAnimationTime = System.currentTimeMillis();
    }


    /**
     * Indices outside the adapter's range, or any call before the view exists, are ignored.
     */
    public void scrollTo(int position) {
        if (viewPager == null) return;
        if (position >= adapter.getCount()) return;
        if (position < 0) return;

        viewPager.setCurrentItem(position, false);
    }

    public int getPosition() {
        return position;
    }

    /**
     * Rebuilds the adapter; once the view exists this page also becomes firstPosition and _show
     * replays the opening animation.
     */
    public void setPosition(int position) {
        this.position = position;
        createAdapter();

        if (viewPager != null) {
            firstPosition = position;
            viewPager.setAdapter(adapter);
            viewPager.setPagerCount(adapter.getCount());
            viewPager.setCurrentItem(position, false);
            _show();
        }
    }

    private void createAdapter() {
        adapter = new PagerAdapter() {

            @Override
            public int getCount() {
                // Reports zero pages when no helper or list is present, so the pager can be given
                // an adapter before data arrives.
                if (mLoaderHelper == null || mLoaderHelper.getList() == null) return 0;
                return mLoaderHelper.getList().size();
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Clears the drawable before removing the page so the view no longer holds the
                // bitmap.
                RelativeLayout layout = (RelativeLayout) object;
                AdjustSelfImageView img = layout.findViewById(R.id.fragment_photo_chat_imageview);
                img.setImageDrawable(null);
                container.removeView(layout);
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                final RelativeLayout layout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.fragment_photo_chat_item, null);

                final AdjustSelfImageView img = layout.findViewById(R.id.fragment_photo_chat_imageview);
                AsyImageView gifView = layout.findViewById(R.id.gifView);
                ImageView alubumVideoIcon = layout.findViewById(R.id.album_video_icon);
                // The play icon opens the video player for the current page and is visible only on
                // video items.
                alubumVideoIcon.setOnClickListener(v -> displayVideo());
                alubumVideoIcon.setVisibility(isVideo(position)?View.VISIBLE:View.GONE);
                AdjustSelfImageView.Action action = new AdjustSelfImageView.Action() {

                    // Resets the image for the zoom-back when still on the first page, hides the
                    // download button and closes the viewer.
                    private void toClose() {
                        init(img);
                        downloadButton.setVisibility(View.GONE);
                        if (mLoaderHelper != null)
                            close();
                    }

                    @Override
                    public void onMoveDown(int value) {
                        // A value of exactly 71 closes the viewer; smaller values dim the
                        // background, e.g. value 40 gives alpha 60*255/100 = 153.
                        if (value == 71) {
                            toClose();
                        } else {
                            background.setBackgroundColor(Color.argb((100 - value) * 255 / 100, 0, 0, 0));
                        }
                    }

                    @Override
                    public void onClick() {
                        // Taps within 500 ms of the last _show are ignored.
                        if ((System.currentTimeMillis() - 500) < lastAnimationTime) return;
                        toClose();
                    }

                    @Override
                    public void onLongClick() {
                        // A long press is ignored once close has hidden the background.
                        if (background.getVisibility() == View.GONE) return;

                        List<String> list = new ArrayList<>();
                        // Repost needs the download feature on; favourite also needs a positive
                        // msgId and a ChatActivity host; save to gallery depends only on the
                        // setting model.
                        if (showDownloadButton) {
                            list.add(getString(R.string.repost));
                            if(mLoaderHelper.getList().get(ChatPhotoFragment.this.position).getMsgId() > 0){
                                if(ChatPhotoFragment.this.getActivity() instanceof ChatActivity)
                                    list.add(getString(R.string.favorit));
                            }
                        }

                        if (YDApiClient.INSTANCE.getModelManager().getSettingModel().enableFileSave()) {
                            list.add(getString(R.string.save_to_gallery));

                        }


                        saveAlbumAction = new ListDialog(getActivity(), list);
                        saveAlbumAction.setOnItemClickListener((String item) -> {
                            isShowSaveAlbum = false;

                            // The "/out_side" item returns at once and leaves saveAlbumAction set;
                            // every other item clears it before acting on the current page's
                            // message.
                            if (item.equals("/out_side")) {
                                return;
                            }
                            saveAlbumAction = null;
                            ChatImageInfo chatImageInfo = mLoaderHelper.getList().get(ChatPhotoFragment.this.position);
                            if (item.equals(getString(R.string.repost))) {
                                ActivityDispatcher.gotoShare(getActivity(), chatImageInfo.getSessionId(), chatImageInfo.getMsgId(), 7);
                            }else if(item.equals(getString(R.string.favorit))){
                                YDApiClient.INSTANCE.getModelManager().getCollectionModel().addCollectForMsg(chatImageInfo.getSessionId(), chatImageInfo.getMsgId());
                            }
                            else if (item.equals(getString(R.string.save_to_gallery))) {
                                List<String> fileIds = new ArrayList<>();
                                fileIds.add(chatImageInfo.getUiImageInfo().getId());
                                YDApiClient.INSTANCE.getModelManager().getAttachmentModel()
                                        .saveImageToAlbum(fileIds, (data) -> {
                                            FragmentActivity activity = getActivity();
                                            if (activity == null) return ;
                                            BaseActivity baseActivity = (BaseActivity) activity;
                                            baseActivity.showHint(getString(R.string.save_successful), true);
                                        });
                            }
                        });
                        saveAlbumAction.show();
                        isShowSaveAlbum = true;

                    }
                };

                // The position argument here is the page being built, which may differ from the
                // fragment's current page.
                ChatImageInfo chatImageInfo = mLoaderHelper.getList().get(position);
                String fileId = chatImageInfo.getUiImageInfo().getId();
                boolean isGif = chatImageInfo.getUiImageInfo().isGif();


                img.setPosition(position);
                img.setAction(action);
                // The page index is stored on the GIF view so updateGifImageView can find this
                // page later.
                gifView.setTag(R.id.tag_first, position);
                img.setVisibility(isGif ? View.GONE : View.VISIBLE);
                gifView.setVisibility(isGif ? View.VISIBLE : View.GONE);

                if (isGif) {
                    gifView.setOnClickListener(v -> action.onClick());
                    gifView.setOnLongClickListener(v -> {action.onLongClick(); return true;});
                    loadImageGif(gifView, fileId);
                } else {
                    // Off-screen stills use a cached preview if one exists and the chat thumbnail
                    // otherwise; the current page gets the full preview and is marked in
                    // previewPosition so onPageScrolled does not request it twice.
                    if (position != ChatPhotoFragment.this.position) {
                        if (fileId != null && ImageLoader.getInstance().get(ImageLoader
                                .Flag.CHAT_PREVIEW, fileId) != null) {
                            loadImagePreview(img, fileId);
                        } else {
                            loadImageChat(img, fileId);
                        }
                    } else {
                        previewPosition = ChatPhotoFragment.this.position;
                        loadImagePreview(img, fileId);
                    }

                }
                // Inserting at index 0 means child order follows creation order, not page order,
                // so lookups match by stored position instead.
                container.addView(layout, 0);

                return layout;
            }
        };
    }

    /**
     * An encrypted file is first decrypted into a gif folder under the account's decryption
     * directory with the same file name; a null path, failed decryption or missing file shows the
     * broken-image drawable.
     */
    private void setGifView(GifImageView gifImageView, String original) {
        boolean isSuc = false;
        if (original != null) {
            isSuc = true;
            File file = new File(original);
            String originalGifPath = original;
            if (FileUtils.isEncryptionFile(original)) {
                String temp = FileUtils.getCurrentAccountDirectory(FileUtils.PathType.Decryption) + "/gif";
                String fileName = file.getName();
                originalGifPath = FileUtils.decryptFile(original, temp, fileName);
            }
            if (originalGifPath != null) {
                file = new File(originalGifPath);
                if (file.exists()) {
                    gifImageView.setImageURI(Uri.fromFile(file));
                } else {
                    isSuc = false;
                }
            } else
                isSuc = false;
        }
        if (!isSuc)
            gifImageView.setImageDrawable(RUtilsKt.getDrawable(R.drawable.default_img_bad_icon));
    }

    //初始化一些属性
    private void init(AdjustSelfImageView img) {
        // Only the first page is reset, matching close, which zooms back to the saved rectangle
        // only from that page.
        if (firstPosition == position) {
            img.initForAnimation();
        }
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops notification delivery and releases the helper's CHAT_PREVIEW registration; nulling
        // the pager and adapter makes updateImageView and scrollTo return early afterwards.
        NotificationCenter.clearHandlers(this);
        ImageLoader.getInstance().unregister(ImageLoader.Flag.CHAT_PREVIEW);
        viewPager = null;
        adapter = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The list is copied into an ArrayList because the Bundle API needs one;
        // restoreInstanceState reads the same four keys back.
        outState.putParcelableArrayList("list", new ArrayList<>(mLoaderHelper.getList()));
        outState.putInt("position", position);
        outState.putParcelable("rect", rect);
        outState.putParcelable("parentRect", parentRect);
        super.onSaveInstanceState(outState);

    }
}

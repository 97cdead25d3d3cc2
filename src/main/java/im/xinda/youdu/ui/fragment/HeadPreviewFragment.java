/*
 * Shows a full-screen zoomed preview of one avatar: a user's head, an app logo or a session head,
 * chosen by whichever of setGid, setAppId or setSessionId was called last. show records the source
 * and target rectangles. Once the view exists, _show loads the bitmap off the main thread through
 * initBitmap, zooms the image between those rectangles and fades in a black backdrop. For users
 * whose stored head has a size type below 1, a download starts, and the NEW_USER_AVATAR_DOWNLAODED
 * notification later swaps in the new image. close reverses the zoom and hides the view, and the
 * isShow flag stops show from running twice.
 */
package im.xinda.youdu.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;

import androidx.fragment.app.Fragment;

import im.xinda.youdu.sdk.datastructure.tables.Attachment;
import im.xinda.youdu.sdk.datastructure.tables.AvatarInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.AppInfo;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.notification.NotificationHandler;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.loader.ImageLoader;
import im.xinda.youdu.sdk.presenter.ImagePresenter;
import im.xinda.youdu.sdk.utils.DefaultHeadHelper;
import im.xinda.youdu.sdk.utils.TaskCallback;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.utils.AnimationFactory;
import im.xinda.youdu.ui.widget.AdjustSelfImageView;
import im.xinda.youdu.ui.widget.YDProgressbar;

public class HeadPreviewFragment extends Fragment {
    /**
     * Selects the loading path in initBitmap and whether download notifications apply. It is set
     * by the three setters and restored from saved state.
     */
    private int type;// 0.user; 1.app; 2.session

    private long gid;
    private String appId;

    private AdjustSelfImageView imageView;
    private YDProgressbar progressbar;
    private View background, parent;

    /**
     * Both the opening and the closing zoom animations receive these rectangles unchanged, so
     * close runs the same geometry in reverse.
     */
    private Rect rect, parentRect;
    /**
     * Cached preview image. Once it is non-null, initBitmap skips every lookup, and the close
     * animation and the download handler reuse it.
     */
    private Bitmap bitmap;

    /**
     * hasDownload and isDownloading let downloadOriginalHead start at most one download.
     * lastAnimationTime records when the open animation started.
     */
    private boolean isShow, hasDownload, isDownloading;
    private long lastAnimationTime;
    private String sessionId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this fragment's NotificationHandler methods; onDestroy clears them again.
        NotificationCenter.scanHandlers(this);

        // Restores the values written by onSaveInstanceState, so a recreated fragment shows the
        // same avatar between the same rectangles. The bitmap and the flags are not saved and
        // start out empty.
        if (savedInstanceState != null) {
            type = savedInstanceState.getInt("type");

            gid = savedInstanceState.getLong("gid");
            appId = savedInstanceState.getString("appId");
            sessionId = savedInstanceState.getString("sessionId");

            rect = savedInstanceState.getParcelable("rect");
            parentRect = savedInstanceState.getParcelable("parentRect");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parent = View.inflate(getActivity(), R.layout.fragment_head_preview, null);
        imageView = (AdjustSelfImageView) parent.findViewById(R.id.fragment_head_img);
        background = parent.findViewById(R.id.fragment_head_backgrouand);
        progressbar = (YDProgressbar) parent.findViewById(R.id.head_fragment_progressbar);

        imageView.setAction(new AdjustSelfImageView.Action() {
            @Override
            public void onMoveDown(int alpha) {

                // A drag report of exactly 71 closes the preview; any other value only dims the
                // backdrop.
                if (alpha == 71) {
                    close(true);
                } else {
                    // Alpha acts as a percentage of transparency. For alpha 40 the backdrop
                    // becomes black with opacity 255 * 60 / 100 = 153.
                    background.setBackgroundColor(Color.argb(255 * (100 - alpha) / 100, 0, 0, 0));
                }
            }

            @Override
            public void onClick() {
                // Ignores taps within 800 ms of the open animation starting, so a tap during or
                // just after the zoom-in does not start closing.
                if ((System.currentTimeMillis() - 800) < lastAnimationTime) {
                    return;
                }
                close(true);
            }

            @Override
            public void onLongClick() {

            }
        });

        // Loads and animates even if show was never called. In that case rect and parentRect are
        // whatever was restored, or null.
        _show();
        return parent;
    }

    public boolean getIsShow() {
        return isShow;
    }

    /**
     * A second call while the preview is shown is ignored. When called before onCreateView, only
     * the rectangles are stored, and onCreateView starts the display.
     */
    public void show(Rect rect, Rect parentRect) {
        if (isShow) {
            return;
        }
        isShow = true;
        this.rect = rect;
        this.parentRect = parentRect;

        if (parent != null) {
            _show();
        }
    }

    public void _show() {
        initBitmap(new TaskCallback<Bitmap>() {
            @Override
            public void onFinished(final Bitmap bitmap) {
                // The bitmap arrives asynchronously. If the fragment has been detached in the
                // meantime, no views are touched.
                if (getActivity() == null) {
                    return;
                }
                // Full screen is switched on here and switched off again at the start of close.
                getActivity().getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                imageView.setImageBitmap(bitmap);
                imageView.init();
                // Starts the 800 ms window during which the click handler ignores taps.
                lastAnimationTime = System.currentTimeMillis();
                parent.setVisibility(View.VISIBLE);
                background.setVisibility(View.VISIBLE);
                background.setBackgroundColor(Color.argb(255, 0, 0, 0));
                AnimationFactory.setPhotoFragmentZoomAnimation(imageView,
                        rect, parentRect, 0, 0, 200, false,
                        new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Sets the same bitmap on the image view again once the zoom-in
                                // has finished.
                                setImageView(bitmap);
                            }
                        });
                AnimationFactory.setAlphaIn(background, 150);
            }
        });
    }

    /**
     * Runs the lookups on the global executor and then delivers the result on the main executor.
     * Each type tries its sources in order and stops at the first non-null bitmap: first the large
     * image from the attachment, then the cached head in ImageLoader, then a default head for
     * users and apps. Sessions have no default step, so the callback can receive null.
     */
    public void initBitmap(final TaskCallback<Bitmap> callback) {

        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                if (type == 0) {
                    if (bitmap == null) {
                        bitmap = createUserBitmap();
                    }
                    if (bitmap == null){
                        bitmap = ImageLoader.getInstance().getHead(gid + "");
                    }
                    if (bitmap == null) {
                        bitmap = ((BitmapDrawable) DefaultHeadHelper.getHead(gid)).getBitmap();
                    }
                } else if (type == 1) {
                    if (bitmap == null) {
                        bitmap = createAppLogoBitmap();
                    }
                    if (bitmap == null){
                        bitmap = ImageLoader.getInstance().getHead(appId + "");
                    }
                    if (bitmap == null) {
                        bitmap = ((BitmapDrawable) DefaultHeadHelper.getAppHead(appId)).getBitmap();
                    }
                } else if (type == 2) {
                    if (bitmap == null) {
                        bitmap = createSessionBitmap();
                    }
                    if (bitmap == null){
                        bitmap = ImageLoader.getInstance().getHead(sessionId + "");
                    }
                }

                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    protected void run() throws Exception {
                        callback.onFinished(bitmap);
                    }
                });
            }
        });
    }

    public Bitmap createUserBitmap() {
        // Asks the avatar model for the user's file id. An empty id falls back to the new file id,
        // and a null or empty result means there is no large image.
        AvatarInfo info = YDApiClient.INSTANCE.getModelManager().getAvatarModel().requestFileId(gid + "");
        String fileId = null;
        if (info != null && info.getFileId() != null) {
            fileId = info.getFileId();
            if ("".equals(fileId)) {
                fileId = info.getTheNewFileId();
            }
        }
        if (StringUtils.isEmptyOrNull(fileId)) {
            return null;
        }
        Attachment attachment = YDApiClient.INSTANCE.getModelManager().getAttachmentModel().requestFile(fileId);
        String picPath = attachment.getFilePath();
        Bitmap imageBitmap = null;
        try {
            // Decodes the stored file as a large head and also caches it under the gid followed by
            // "_original".
            imageBitmap = ImagePresenter.getLargeHeadBitmap(picPath);
            if(imageBitmap !=null){
                ImageLoader.getInstance().addHead(gid + "_original", imageBitmap);
            }
        }catch (OutOfMemoryError e){ }
        // A size type below 1 starts the download of the original head. The image decoded here is
        // still returned and shown until the download notification arrives.
        if (attachment.getSizeType() < 1) {
            downloadOriginalHead();
        }
        return imageBitmap;
    }

    public Bitmap createSessionBitmap() {
        return YDApiClient.INSTANCE.getModelManager().getAvatarModel().getHead(sessionId, true);
    }

    public Bitmap createAppLogoBitmap() {
        AppInfo appInfo = YDApiClient.INSTANCE.getModelManager().getCollectionModel().findAppInfo(appId,false);
        if (appInfo != null && appInfo.getLogoId() != null) {
            Attachment attachment = YDApiClient.INSTANCE.getModelManager().getAttachmentModel().requestFile(appInfo.getLogoId());
            // A logo that the server reports as not existing yields null, so initBitmap falls
            // through to the cached and default heads.
            if (attachment.getFileState() == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue()) {
                return null;
            }
            String picPath = attachment.getFilePath();
            Bitmap imageBitmap = null;

            try {
                imageBitmap = ImagePresenter.getLargeHeadBitmap(picPath);
                if(imageBitmap !=null){
                    ImageLoader.getInstance().addHead(appId + "_original", imageBitmap);
                }
            }catch (OutOfMemoryError e){ }
            return imageBitmap;
        }
        return null;
    }

    private void downloadOriginalHead() {
        // createUserBitmap can run on the global executor, so the progress bar is shown through
        // the main executor.
        if (hasDownload || isDownloading) {
            return;
        }
        isDownloading = true;
        TaskManager.getMainExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                progressbar.setVisibility(View.VISIBLE);
            }
        });
        // Requests the head for this gid. Completion is reported by the NEW_USER_AVATAR_DOWNLAODED
        // notification handled below.
        YDApiClient.INSTANCE.getModelManager().getAvatarModel().checkHeadAndDownload(gid + "", true, true);
    }

    @NotificationHandler(name = "NEW_USER_AVATAR_DOWNLAODED")
    private void onNewUserAvatarDownloaded(String gid){
        // Only user previews react, and only to their own gid, compared as a decimal string.
        if (type == 0 && gid.equals(this.gid + "")) {
            if (getActivity() == null) {
                return;
            }
            progressbar.setVisibility(View.GONE);
            // hasDownload is set before createUserBitmap runs, so the size-type check inside it
            // cannot start another download.
            hasDownload = true;
            isDownloading = false;
            Bitmap bitmap = createUserBitmap();
            if (bitmap != null) {
                this.bitmap = bitmap;
                setImageView(bitmap);
            }
        }
    }

    private void setImageView(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    public void close(boolean isAnimation) {
        // Full screen is cleared even when the method returns early below.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // With isAnimation true the close animation runs even if isShow is already false.
        if (!isShow && !isAnimation) {
            return;
        }
        if (imageView != null) {
            Animation.AnimationListener animationListener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // isShow becomes false as soon as the zoom-out begins, so show is accepted
                    // again from that point.
                    isShow = false;

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The whole view is hidden only after the zoom-out finishes, and then the
                    // cached bitmap is set again.
                    parent.setVisibility(View.GONE);
                    setImageView(bitmap);
                }
            };
            imageView.initForAnimation();
            AnimationFactory.setPhotoFragmentZoomAnimation(imageView,
                    rect, parentRect, 0, 0, 200, true, animationListener);
            AnimationFactory.setAlphaOut(background, 150);
        }
    }

    /**
     * Each setter records its id and selects its type. The last setter called decides what
     * initBitmap loads.
     */
    public void setGid(long gid) {
        this.gid = gid;
        type = 0;
    }

    public void setAppId(String appId) {
        this.appId = appId;
        type = 1;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
        type = 2;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onCreate.
        outState.putLong("gid", gid);
        outState.putInt("type", type);
        outState.putString("appId", appId);
        outState.putString("sessionId", sessionId);
        outState.putParcelable("rect", rect);
        outState.putParcelable("parentRect", parentRect);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        NotificationCenter.clearHandlers(this);
    }

}

/*
 * Fills Thumbnail views with bitmaps in the background, using an in-memory ImageCache and a
 * default placeholder drawable while loading. loadImage either serves a cached bitmap right away
 * or shows a placeholder and queues a weakly referenced request for the single LoadImageThread.
 * The worker asks the LoaderHelper for a local path, decodes it and posts the bitmap to the main
 * executor, or else starts a download and parks the request in downloadingSet. Download
 * notifications put matching parked requests back on the queue. A request is dropped whenever its
 * view's uri no longer equals its loadId, so a view that has been rebound never gets a stale
 * image.
 */
package im.xinda.youdu.sdk.loader;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Pair;

import im.xinda.youdu.sdk.R;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.notification.NotificationHandler;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.presenter.ImagePresenter;
import im.xinda.youdu.sdk.utils.DefaultHeadHelper;
import im.xinda.youdu.sdk.utils.RUtilsKt;
import im.xinda.youdu.sdk.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

public class AsyHeadLoader {
    /**
     * One load request; downloaded is set when a download notification re-queues it, so the worker
     * will not start a second download if decoding still fails.
     */
    class MyThumbnail {
        Thumbnail item;
        String loadId;
        Type type;
        boolean downloaded;//刚刚下载完毕

        MyThumbnail(final Thumbnail item, final String loadId, final Type type) {
            this.item = item;
            this.loadId = loadId;
            this.type = type;
        }
    }

    /**
     * Requests whose download has started and which wait for a matching notification; entries are
     * added only from a task on the main executor.
     */
    private final Set<WeakReference<MyThumbnail>> downloadingSet = new HashSet<>(0);
    /**
     * The worker blocks on this queue; it holds weak references, so a request stays alive only
     * while something strong, such as pendingSet, holds it.
     */
    private final BlockingQueue<WeakReference<MyThumbnail>> queue = new LinkedBlockingDeque<>();
    /**
     * Strong references that keep queued or parked requests from being collected until the worker
     * takes them.
     */
    private final Set<MyThumbnail> pendingSet = Collections.synchronizedSet(new HashSet<MyThumbnail>());
    private final ImageCache cache;
    private LoaderHelper loaderHelper;

    AsyHeadLoader setLoaderHelper(LoaderHelper helper) {
        loaderHelper = helper;
        return this;
    }

    //起图片下载管理的线程
    private final LoadImageThread loadImageThread;

    enum Type {Gid, Session, App, Banner, Menu}

    AsyHeadLoader(int maxSize) {
        cache = new ImageCache(maxSize);
        loadImageThread = new LoadImageThread();
        loadImageThread.setPriority(Thread.NORM_PRIORITY);
        NotificationCenter.scanHandlers(this);
    }

    protected void clear(int size) {
        cache.clear(size);
    }

    protected void clear() {
        cache.clear();
    }

    protected void remove(final String uri) {
        cache.remove(uri);
    }

    protected void add(final String uri, Bitmap bitmap) {
        cache.put(uri, bitmap);
    }

    protected Bitmap get(final String uri) {
        return cache.get(uri);
    }

    //加载图片
    public void loadImage(final Thumbnail iv, final String loadId, final Type type, final boolean isCommon) {
        // Setting the uri first makes any older queued request for this same view fail isValid.
        iv.setUri(loadId);
        // Without an id or a helper, only the placeholder is shown and nothing is queued.
        if (loadId == null || loadId.isEmpty() || loaderHelper == null/*加载图片时，尚未初始化完成*/) {
            initDefaultDrawable(iv, loadId, type);
            return;
        }

        iv.setCommon(isCommon);

        //如果缓存中有此条目则从缓存中取
        Bitmap cachedBitmap = cache.get(loadId);
        if (cachedBitmap != null) {
            iv.setBitmap(cachedBitmap, false);
            // A border width of 0 removes the border that initDefaultDrawable gives the
            // placeholder.
            iv.setBorderWidth(0);
        } else {
            //显示默认的
            if (Type.Banner != type) {
                initDefaultDrawable(iv, loadId, type);
            }
            //加入加载队列
            MyThumbnail thumbnail = new MyThumbnail(iv, loadId, type);
            pendingSet.add(thumbnail);
            queue.offer(new WeakReference<>(thumbnail));
            //线程只需启动一次
            if (loadImageThread.getState() == Thread.State.NEW) {
                loadImageThread.start();
            }
        }
    }


    /**
     * A large view or a Banner uses the large head decoder, and Menu decodes the string as Base64.
     * Every other type uses getHeadBitmap. The caller catches OutOfMemoryError.
     */
    private Bitmap getBitmap(String orgFileId, int large, Type type) throws OutOfMemoryError {
        if (large == 1 || Type.Banner == type) {
            return ImagePresenter.getLargeHeadBitmap(orgFileId);
        } else if (Type.Menu == type) {
            return ImagePresenter.getBitmapByBase64(orgFileId);
        } else {
            return ImagePresenter.getHeadBitmap(orgFileId, true);
        }
    }

    /*默认占位的图标的更改*/
    private void initDefaultDrawable(final Thumbnail iv, final String loadId, final Type type) {
        iv.setBorderWidth(1);
        iv.setBorderColor(DefaultHeadHelper.getBorderColor(loadId, Type.App.equals(type)));
        iv.setDrawable(getDefaultDrawable(loadId, type));
    }

    /**
     * Checks run in order: for example, a Gid of "123" gives getHead(123L), while a non-numeric
     * Gid falls through to getHead(String).
     */
    private Drawable getDefaultDrawable(String destId, final Type type) {
        if (Type.Banner.equals(type)) {
            return RUtilsKt.getDrawable( R.drawable.banner);
        }
        if (Utils.isAllDigital(destId) && Type.Gid.equals(type)) {
            return DefaultHeadHelper.getHead(Long.parseLong(destId));
        }

        if (Type.App.equals(type)) {
            return DefaultHeadHelper.getAppHead(destId);
        }

        if (Type.Menu.equals(type)) {
            return RUtilsKt.getDrawable(R.drawable.a_02_091);
        }

        return DefaultHeadHelper.getHead(destId);  /*默认占位的图标的更改*/
    }

    @NotificationHandler(name = "NEW_USER_AVATAR_DOWNLAODED")
    private void onUserAvatarDownloaded(final String uid) {
        updateForImageDownloaded(uid);
    }

    @NotificationHandler(name = "NEW_SESSION_AVATAR_DOWNLAODED")
    private void onSessionAvatarDownloaded(final String sessionId) {
        updateForImageDownloaded(sessionId);
    }

    @NotificationHandler(name = "ON_BANNER_DOWNLOADED")
    private void onBannberDonwloaded(final String url, final String filePath) {
        updateForImageDownloaded(url);
    }

    @NotificationHandler(name = "ON_APP_ICON_DOWNLOADED")
    private void onAppIconDonwloaded(final String url, final String filePath) {
        updateForImageDownloaded(url);
    }

    /**
     * Collects refs whose loadId matches url and also refs that have already been cleared, so
     * cleared entries are purged from downloadingSet too.
     */
    private void updateForImageDownloaded(String url) {

        List<WeakReference<MyThumbnail>> downloaded = null;
        for (WeakReference<MyThumbnail> ref : downloadingSet) {
            final MyThumbnail thumb = ref.get();
            if (thumb != null && !thumb.loadId.equals(url)) {
                continue;
            } else {
                if (downloaded == null) {
                    downloaded = new ArrayList<>();
                }
                if (thumb != null) {
                    thumb.downloaded = true;
                }
                downloaded.add(ref);
            }
        }

        //把所有id为url的下载状态item都重新加入到加载队列中去
        if (downloaded == null) return;
        // Removing the refs before re-queueing means a repeated notification for the same id finds
        // nothing to re-queue.
        downloadingSet.removeAll(downloaded);
        for (WeakReference<MyThumbnail> it : downloaded) {
            if (it.get() != null) {
                queue.offer(it);
            }
        }
    }

    class LoadImageThread extends Thread {

        public boolean isValid(final MyThumbnail item) {
            // A request is valid only while a helper is set and the view still shows this loadId.
            return loaderHelper != null && item.loadId.equals(item.item.getUri());
        }

        private void updateBitmap(final MyThumbnail item, final Bitmap bitmap, final boolean inCache) {
            // The validity check is repeated on the main thread because the view may have been
            // rebound after decoding. Bitmaps that came from the cache are not put back into it.
            TaskManager.getMainExecutor().post(new Task() {
                @Override
                public void run() {
                    if (!isValid(item)) {
                        return;
                    }
                    if (bitmap != null) {
                        if (!inCache) {
                            cache.put(item.loadId, bitmap);
                        }
                        item.item.setBitmap(bitmap, false);
                        item.item.setBorderWidth(0);
                    }
                }
            });

        }

        @Override
        public void run() {
            while (true) {
                try {
                    // take() blocks while the queue is empty; an interrupt is only logged, and the
                    // loop goes on.
                    final WeakReference<MyThumbnail> itemRef = queue.take();
                    final MyThumbnail item = itemRef.get(); //获取弱引用的强引用对象
                    // From here the request stays alive only through the local variable unless it
                    // is added to pendingSet again below.
                    pendingSet.remove(item);

                    if (item == null || !isValid(item)) {
                        continue;
                    }

                    // The ordinal of Type is passed to the helper, so reordering the enum changes
                    // the values the helper receives.
                    Pair<String, Boolean> result = loaderHelper.getPath(item.loadId, item.type.ordinal());
                    String originalPath = result != null ? result.first : null; //获取原图的路径
                    boolean needDownload = result != null ? result.second : false;
                    // Checked again because the path lookup may have taken long enough for the
                    // view to be rebound.
                    if (!isValid(item)) {
                        continue;
                    }

                    Bitmap bitmap = cache.get(item.loadId);
                    boolean inCached = true;

                    if (bitmap == null) {
                        inCached = false;
                        try {
                            boolean large = item.item.isLarge();
                            // The "FILE_NOT_IN_SERVER" marker means there is no file, so nothing
                            // is decoded.
                            if (originalPath != null && !"FILE_NOT_IN_SERVER".equals(originalPath)) {
                                bitmap = getBitmap(originalPath, large ? 1 : 0, item.type);
                            }
                        } catch (OutOfMemoryError error) {
                            Logger.error(error);
                        }
                    }

                    if (bitmap != null) {
                        updateBitmap(item, bitmap, inCached);
                    } else {
                        // 服务器上没有文件、刚下载完毕或本地文件可用时不再下载
                        if (result == null || "FILE_NOT_IN_SERVER".equals(originalPath) || item.downloaded
                                || !needDownload && FileUtils.pathIsOK(originalPath)) {
                            continue;
                        }
                        boolean success = loaderHelper.download(item.loadId, item.type.ordinal());
                        // If the helper refuses or fails to start the download, the request is
                        // dropped and the placeholder stays.
                        if (!success) continue;

                        // On the main thread the request is pinned again in pendingSet and parked
                        // in downloadingSet until updateForImageDownloaded re-queues it.
                        TaskManager.getMainExecutor().post(new Task() {
                            @Override
                            protected void run() throws Exception {
                                if (isValid(item)) {
                                    pendingSet.add(item);
                                    downloadingSet.add(new WeakReference<MyThumbnail>(item));
                                    item.item.onDownloading();
                                }
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    Logger.error(e);
                }

            }
        }

    }

    @Override
    public String toString() {
        return cache.toString();
    }

}

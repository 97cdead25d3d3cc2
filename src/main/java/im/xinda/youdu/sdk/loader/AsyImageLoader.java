/*
 * Loads images for Thumbnail views in the background: loadImage serves a memory hit at once,
 * otherwise shows a placeholder and queues a request for a single worker thread. The worker
 * resolves a local path through the LoaderHelper, decodes a bitmap or GIF, and posts the result to
 * the main executor. There the result is cached and set on the Thumbnail only while isValid still
 * holds for that request. When the helper starts a download, the request waits in downloadingSet
 * until a download notification puts it back on the queue with downloaded set. setLoaderHelper and
 * removeLoaderHelper empty both the queue and downloadingSet.
 */
package im.xinda.youdu.sdk.loader;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Pair;

import im.xinda.youdu.sdk.R;
import im.xinda.youdu.sdk.datastructure.tables.Attachment;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.notification.NotificationHandler;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.presenter.ImagePresenter;
import im.xinda.youdu.sdk.utils.InfoCache;
import im.xinda.youdu.sdk.utils.RUtilsKt;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import pl.droidsonroids.gif.GifDrawable;

public class AsyImageLoader {

  /**
   * Read each time getGifCache returns a cached GIF, which then starts or stops that drawable's
   * animation.
   */
  public static boolean GIF_CAN_ANIMATE = true;
  private final ImageCache cache;
  /**
   * Filled by loadImage and updateForImageDownloaded, and drained one request at a time by
   * LoadImageThread through take.
   */
  private final BlockingQueue<MyThumbnail> queue = new LinkedBlockingQueue<>();
  /**
   * Requests whose file the helper is downloading. They are added on the main executor and moved
   * back to the queue when a matching download notification arrives.
   */
  private final Set<MyThumbnail> downloadingSet = new HashSet<>(0);
  /**
   * Keyed by Thumbnail, with the uri stored beside the drawable, so a Thumbnail now showing a
   * different uri gets no GIF from here.
   */
  private final InfoCache<Thumbnail, Pair<String, GifDrawable>> gifDrawableInfoCache = new InfoCache<>(8);
  private final LoadImageThread loadImageThread;
  /**
   * When set, updateBitmap stores bitmaps again even when they came from the memory cache.
   */
  private boolean alwaysPutBack;
  private LoaderHelper loaderHelper;
  private ImageLoader.Flag flag;
  /**
   * In getBitmap, 0 selects the thumbnail decoders and other values the preview decoders. With 1,
   * loadImage also borrows a bitmap from the CHAT or ALBUM loader.
   */
  private int sizeType;
  private Drawable failDrawable;
  /**
   * 如果一个图片下载下来即使‘没有’路径，但是‘已经下载’的再次加载图片的时候，本地依然是不进行尝试下载的，因此此处记住不在服务器的文件Uri
   */
  private static final Set<String> notInServerSet = new HashSet<>();


  AsyImageLoader(int maxSize) {
    cache = new ImageCache(maxSize);
    loadImageThread = new LoadImageThread();
    loadImageThread.setPriority(Thread.NORM_PRIORITY);

    NotificationCenter.scanHandlers(this);

  }

  protected void setAlwaysPutBack() {
    this.alwaysPutBack = true;
  }

  /**
   * Pending and downloading requests belonging to the previous helper are dropped.
   */
  protected AsyImageLoader setLoaderHelper(LoaderHelper loaderHelper) {
    queue.clear();
    downloadingSet.clear();
    this.loaderHelper = loaderHelper;
    return this;
  }

  /**
   * Only a caller passing this loader's own flag can detach the helper. On a mismatch or with no
   * helper it returns false and changes nothing.
   */
  protected boolean removeLoaderHelper(ImageLoader.Flag flag) {
    if (this.flag != flag || loaderHelper == null) return false;

    queue.clear();
    downloadingSet.clear();
    this.loaderHelper = null;
    return true;
  }

  protected AsyImageLoader setFlag(ImageLoader.Flag flag) {
    this.flag = flag;
    return this;
  }


  protected int getSizeType() {
    return sizeType;
  }

  protected AsyImageLoader setSizeType(int sizeType) {
    this.sizeType = sizeType;
    return this;
  }

  protected void clear(int percent) {
    cache.clear(percent);
    clearGifCache();
  }

  protected void clear() {
    cache.clear();
    clearGifCache();
  }

  private void clearGifCache() {
    gifDrawableInfoCache.clear();
  }

  protected void remove(String key) {
    cache.remove(key);
  }

  protected void add(String key, Bitmap bmp) {
    cache.put(key, bmp);
  }

  protected Bitmap get(String key) {
    return cache.get(key);
  }

  /**
   * Type 1 sends the path through getBitmap's video branch.
   */
  public void loadVideoPreview(Thumbnail item, String fileIdOrPath) {
    loadImage(item, fileIdOrPath, false, 1);
  }

  public void loadAppLinkImage(Thumbnail item, String fileId) {
    loadImage(item, fileId, false, 1);
  }

  public void loadImage(Thumbnail item, String fileId, boolean isGif) {
    loadImage(item, fileId, isGif, 0);
  }

  /**
   * A hit requires the cached uri to equal uri, so a recycled Thumbnail never shows the GIF of its
   * previous image.
   */
  private GifDrawable getGifCache(Thumbnail item, String uri) {
    Pair<String, GifDrawable> p = gifDrawableInfoCache.get(item);

    if (p != null && p.first.equals(uri)) {
      //start动画
      if (GIF_CAN_ANIMATE) {
        p.second.start();
      } else {
        p.second.stop();
      }

      return p.second;
    }
    return null;
  }


  /**
   * Types handled further on: 1 uses video decoding, 2, 3 and 4 pick special decoders for
   * thumbnails, and 3 is cached under the uri plus "sticker" and gets no placeholder.
   */
  public void loadImage(Thumbnail item, String fileId, boolean isGif, int type) {
    // Set first so isValid can compare later results against the newest uri; rebinding the
    // Thumbnail makes older queued requests stale.
    item.setUri(fileId);
    if (fileId == null || loaderHelper == null
        || (sizeType == 0 && notInServerSet.contains(fileId))) {
      item.setDrawable(getFailDrawable(type));
      return;
    }

    Bitmap bitmap;
    if (isGif) {
      GifDrawable gifDrawable = getGifCache(item, fileId);
      if (gifDrawable != null) {
        item.setDrawable(gifDrawable);
        return;
      }
    } else {
      // The plain uri is the key here, while type 3 bitmaps are stored with a "sticker" suffix.
      bitmap = cache.get(fileId);
      if (bitmap != null) {
        item.setSelect(loaderHelper.isSelected(fileId));
        item.setBitmap(bitmap, false);
        return;
      }
    }

    bitmap = null;
    // A preview loader shows the smaller image another loader already holds as an interim picture
    // while its own request is still queued.
    if (sizeType == 1) {
      if (flag.equals(ImageLoader.Flag.CHAT_PREVIEW)) {
        bitmap = ImageLoader.getInstance().get(ImageLoader.Flag.CHAT, fileId);
      } else if (flag.equals(ImageLoader.Flag.PREVIEW)) {
        bitmap = ImageLoader.getInstance().get(ImageLoader.Flag.ALBUM, fileId);
      }
    }


    if (bitmap != null) {
      item.setSelect(loaderHelper.isSelected(fileId));
      item.setBitmap(bitmap, false);
    } else {
      if (type != 3) {
        item.setDrawable(getPreDrawable(isGif, type));
      }
    }
    // Queued even when a borrowed bitmap is shown, so the worker can still replace it with this
    // loader's own decode.
    queue.offer(new MyThumbnail(item, fileId, type, isGif));

    // The thread can be started only once; after that its state is no longer NEW.
    if (loadImageThread.getState() == Thread.State.NEW) {
      loadImageThread.start();
    }
  }


  class LoadImageThread extends Thread {

    /**
     * Returns (success, drawable). A null path gives (false, null) and a decode exception also
     * gives (false, null), so the caller falls back to bitmap decoding; a failed decryption gives
     * (true, null).
     */
    private Pair<Boolean, GifDrawable> loadGifDrawable(String path) {

      if (path == null) {
        return new Pair<>(false, null);
      } else {
        //如果是加密文件，需要解密
        File file = new File(path);
        if (FileUtils.isEncryptionFile(path)) {
          path = FileUtils.decryptFile(path, FileUtils.getCurrentAccountDirectory(FileUtils
              .PathType.Decryption) + "/gif", file.getName());
        }

        boolean suc = false;
        GifDrawable gifDrawable = null;

        if (path != null) {
          Uri gifUri = Uri.fromFile(new File(path));
          try {
            gifDrawable = new GifDrawable(YDApiClient.INSTANCE.getContext().getContentResolver(), gifUri);
            suc = true;
          } catch (Exception ignored) {
          }
        } else {
          suc = true;
        }
        return new Pair<>(suc, gifDrawable);
      }
    }

    /**
     * Checked on the worker and again on the main thread, since the helper or the Thumbnail's uri
     * may change in between.
     */
    private boolean isValid(MyThumbnail item) {
      return loaderHelper != null && loaderHelper.canLoad(item.uri)
          && item.item.getUri().equals(item.uri);
    }

    private void updateGifDrawable(final MyThumbnail item, final GifDrawable gifDrawable) {
      TaskManager.getMainExecutor().post(new Task() {
        @Override
        public void run() {
          if (!isValid(item)) return;

          if (gifDrawable != null) {
            gifDrawableInfoCache.put(item.item, new Pair<>(item.uri, gifDrawable));
            item.item.setDrawable(gifDrawable);

          } else {
            item.item.setDrawable(getFailDrawable(item.type));
          }
          if (loaderHelper != null) {
            item.item.setSelect(loaderHelper.isSelected(item.uri));
          }
        }
      });
    }

    /**
     * Bitmaps that came from the memory cache are not put back unless alwaysPutBack is set.
     */
    private void updateBitmap(final MyThumbnail item, final Bitmap bitmap, final boolean isCache) {
      TaskManager.getMainExecutor().post(new Task() {
        @Override
        public void run() {
          if (!isValid(item)) return;

          String key = item.uri;
          if (item.type == 3) {
            key += "sticker";
          }

          if (bitmap != null) {
            if (!isCache || alwaysPutBack) {
              cache.put(key, bitmap);
            }
            item.item.setBitmap(bitmap, false);
          } else {
            item.item.setDrawable(getFailDrawable(item.type));
          }

          if (loaderHelper != null) {
            item.item.setSelect(loaderHelper.isSelected(item.uri));
          }
        }
      });
    }

    /**
     * Returns true only when a result was posted. With last set, a null result is posted as well,
     * which shows the fail drawable. If GIF loading fails, isGif is cleared and the same request
     * is decoded as a bitmap.
     */
    private boolean loadThumbnailImage(MyThumbnail item, String path, boolean last) {
      if (item.isGif) {
        GifDrawable gifDrawable = getGifCache(item.item, item.uri);
        boolean suc;
        if (gifDrawable == null) {
          Pair<Boolean, GifDrawable> p = loadGifDrawable(path);
          suc = p.first;
          gifDrawable = p.second;
        } else {
          suc = true;
        }

        if (suc) {
          if (last || gifDrawable != null) {
            updateGifDrawable(item, gifDrawable);
            return true;
          } else {
            return false;
          }
        } else {
          item.isGif = false;
        }
      }

      String holdingKey = item.uri;
      if (item.type == 3) {
        holdingKey += "sticker";
      }

      Bitmap bitmap = cache.get(holdingKey);
      // After a download the cached copy is ignored and the new file is decoded.
      boolean isCache = bitmap != null && !item.downloaded;
      if (!isCache && path != null) {
        try {

          // Path value that marks a file missing on the server; the uri is remembered so later
          // thumbnail loads of it fail immediately.
          if (path.equals("FILE_NOT_IN_SERVER")) {
            notInServerSet.add(item.uri);
          } else {
            bitmap = getBitmap(path, sizeType, item.type);
          }

        } catch (OutOfMemoryError error) {
          // Out of memory is logged and bitmap stays null, so the request fails or waits for a
          // download.
          Logger.error(error);
        }
      }

      if (last || bitmap != null) {
        updateBitmap(item, bitmap, isCache);
        return true;
      } else {
        return false;
      }
    }

    @Override
    public void run() {
      // The loop never ends; exceptions from a single request are logged and the next request is
      // taken.
      while (true) {
        try {
          final MyThumbnail item = queue.take();
          if (isValid(item)) {
            String path = item.uri;
            boolean skip = true;
            boolean downloaded = false;
            // Absolute paths are decoded as given, with skip left true. Other URIs are resolved by
            // the helper into (path, downloaded); a null answer leaves path null.
            if (!item.uri.startsWith("/")) {
              Pair<String, Boolean> p = loaderHelper.getPath(item.uri, sizeType);
              if (p != null) {
                path = p.first;
                downloaded = p.second;
                skip = false;
              } else {
                path = null;
              }
            }

            // Checked again because getPath may take time while the Thumbnail is rebound.
            if (isValid(item)) {


              // Example: getPath returns ("/a/b.jpg", false) and pathIsOK passes, so isLast is
              // true; the decode result or the fail drawable is posted, and the continue below
              // skips any download.
              boolean isLast = skip || "FILE_NOT_IN_SERVER".equals(path)
                  || item.downloaded
                  || (!downloaded && FileUtils.pathIsOK(path));


              // When the helper returns true as the second value, the helper is asked to download
              // even after a successful load.
              if (loadThumbnailImage(item, path, isLast) && !downloaded) {
                continue;
              }

              // If the download starts, the request is parked in downloadingSet on the main
              // thread. Otherwise a last attempt posts whatever the current path yields.
              if (loaderHelper.download(item.uri, sizeType)) {
                TaskManager.getMainExecutor().post(new Task() {
                  @Override
                  protected void run() throws Exception {
                    if (!isValid(item)) {
                      return;
                    }

                    downloadingSet.add(item);
                    item.item.onDownloading();
                  }
                });

              } else {
                loadThumbnailImage(item, path, true);
              }
            }
          }
        } catch (Exception e) {
          Logger.error(e);
        }
      }
    }
  }


  @NotificationHandler(name = "ON_IMAGE_DOWNLOADED")
  private void onImageDownloadFinish(String fileId, int sizeType, String path) {
    // A loader accepts downloads of its own size or smaller: sizeType 1 accepts 0 and 1, sizeType
    // 0 only 0.
    if (sizeType > this.sizeType) return;
    updateForImageDownloaded(fileId);
  }

    @NotificationHandler(name = "ON_FILE_DOWNLOADED")
    private void onFileDownload(String uri, Attachment attachment) {
        updateForImageDownloaded(uri);
    }

    @NotificationHandler(name = "ON_VIDEO_PREVIEW_DOWNLOADED")
    private void onVideoPreviewDownload(String uri, String videoPath) {
        updateForImageDownloaded(uri);
    }

  /**
   * Matches are gathered into a list first, so downloadingSet is not modified while it is being
   * iterated, and then requeued with downloaded set.
   */
  private void updateForImageDownloaded(String fileid) {
    List<MyThumbnail> list = null;

    for (MyThumbnail item : downloadingSet) {
      if (item.uri.equals(fileid)) {
        if (list == null) {
          list = new ArrayList<>();
        }
        item.downloaded = true;
        list.add(item);
      }
    }

    if (list == null) return;
    downloadingSet.removeAll(list);
    for (MyThumbnail item : list) {
      queue.offer(item);
    }
  }

  /**
   * Checks run in order: types 4, 3 and 2 only for sizeType 0, then .mp4 paths or type 1 as video,
   * and everything else as a plain image.
   */
  private Bitmap getBitmap(String path, int sizeType, int type) throws OutOfMemoryError {
    if (path == null) {
      return null;
    }

    if (type == 4 && sizeType == 0) {
      return ImagePresenter.getMapViewThumbnail(path);
    }

    if (type == 3 && sizeType == 0) {
      return ImagePresenter.getOriginalPreview(path);
    }

    if (type == 2 && sizeType == 0) {
      return ImagePresenter.getStickerThumbnail(path);
    }

    if (path.endsWith(".mp4") || type == 1) {
      if (path.endsWith(".mp4")) {
        // An .mp4 file is first turned into a preview image, and that image is decoded.
        path = ImagePresenter.createVideoPreview(path);
      }
      return sizeType == 0 ? ImagePresenter.getVideoThumbnail(path) : ImagePresenter.getVideoPreview(path);

    } else {
      return sizeType == 0 ? ImagePresenter.getChatThumbnail(path) : ImagePresenter.getImagePreview(path);
    }
  }

  /**
   * The helper's drawable wins. Otherwise non-GIF thumbnails show the loading icon, and GIFs or
   * previews show R.color.none.
   */
  private Drawable getPreDrawable(boolean isGif, int type) {
    if (loaderHelper != null) {
      Drawable drawable = loaderHelper.defaultDrawable(type);
      if (drawable != null) {
        return drawable;
      }
    }

    return RUtilsKt.getDrawable(!isGif && sizeType != 1 ?
        R.drawable.default_img_loading_icon : R.color.none);
  }

  private Drawable getFailDrawable(int type) {
    if (loaderHelper != null) {
      Drawable drawable = loaderHelper.defaultDrawable(type);
      if (drawable != null) {
        return drawable;
      }
    }

    // Created once and reused for every later failure that the helper does not cover.
    if (failDrawable == null) {
      failDrawable = RUtilsKt.getDrawable(R.drawable.default_img_bad_icon);
    }
    return failDrawable;
  }

  @Override
  public String toString() {
    return cache.toString();
  }

  /**
   * A queued request; downloaded is set by updateForImageDownloaded, and isGif may be cleared by
   * loadThumbnailImage.
   */
  class MyThumbnail {

    Thumbnail item;
    String uri;
    int type;
    boolean downloaded;
    boolean isGif;

    MyThumbnail(Thumbnail item, String uri, int type, boolean isGif) {
      this.item = item;
      this.uri = uri;
      this.type = type;
      this.isGif = isGif;
    }
  }

}

/*
 * Routes image requests from UI thumbnails to one of four in-memory caches, each sized from the
 * heap limit. Each Flag is mapped by its integer value to a shared AsyImageLoader. CHAT goes to
 * the small one, CHAT_PREVIEW and PREVIEW go to the large one, and all other flags go to the minor
 * one. Avatar, icon and banner requests go to a separate AsyHeadLoader. That loader keeps its own
 * helper and turns a gid, app id or session id either into a default drawable set directly on the
 * Thumbnail or into a typed head request.
 */
package im.xinda.youdu.sdk.loader;

import android.graphics.Bitmap;

import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;
import im.xinda.youdu.sdk.datastructure.tables.UserInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.sdk.utils.DefaultHeadHelper;

public class ImageLoader {
    /**
     * getAsyImageLoader compares getValue() against the int constants below, so any new value
     * needs a matching case there or it falls into the minorLoader default.
     */
    public enum Flag {
        CHAT(0),
        CHAT_PREVIEW(1),
        ALBUM(2),
        PREVIEW(3),
        //用于保存chat item中，超过图片上限后的预览图
        CHAT_PREVIEW_MORE(4),
        HEAD(5),
        APPHEAD(6),
        APP_SESSION_LINK_IMG(7),
        Sticker(8);

        private final int value;

        Flag(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    //用于保存chat item中，超过图片上限后的预览图
    public static final int CHAT_PERVIEW_MORE = 4;
    //用于保存群头像
    public static final int HEAD = 5;
    //用于保存app session的 link img
    public static final int APP_SESSION_LINK_IMG = 7;

    private static ImageLoader imageLoader;

    /**
     * The first null check skips locking once the instance exists. The second check, inside the
     * lock, stops two threads that both saw null from each building a loader.
     */
    public static ImageLoader getInstance() {
        if (imageLoader == null)
            synchronized (ImageLoader.class) {
                if (imageLoader == null)
                    imageLoader = new ImageLoader();
            }
        return imageLoader;
    }

    //聊天界面:需要较低的尺寸，会用到多张，需要较大的缓存空间
    public static final int CHAT = 0;
    //聊天界面预览:需要用到大尺寸规格的数据
    public static final int CHAT_PERVIEW = 1;
    //聊天界面音视频预览
    public static final int CHAT_RECORD = 5;
    //贴图
    public static final int STICKER = 8;
    //相册:中尺寸
    public static final int ALBUM = 2;
    //预览：大尺寸
    public static final int PREVIEW = 3;
    public static final int APPHEAD = 6;

    /**
     * Several flags share one loader (ALBUM, HEAD, APPHEAD and STICKER all map to minorLoader), so
     * registering any of them sets the helper and flag on that shared instance.
     */
    public void register(Flag flag, LoaderHelper helper) {
        getAsyImageLoader(flag).setLoaderHelper(helper).setFlag(flag);
    }

    /**
     * When removeLoaderHelper returns false, no cache is touched. Otherwise minorLoader is
     * emptied, largeLoader gets clear(50), and for the small loader both caches are trimmed:
     * largeLoader fully and smallLoader with clear(50).
     */
    public void unregister(Flag flag) {
        AsyImageLoader loader = getAsyImageLoader(flag);
        if (!loader.removeLoaderHelper(flag)) return;

        if (loader == minorLoader) {
            minorLoader.clear();
        } else if (loader == largeLoader) {
            largeLoader.clear(50);
        } else if (loader == smallLoader) {
            largeLoader.clear();
            smallLoader.clear(50);
        }
    }

    /**
     * The whole shared loader is cleared, so clear(Flag.ALBUM) also drops entries cached under
     * HEAD, APPHEAD or Sticker.
     */
    public void clear(Flag flag) {
        getAsyImageLoader(flag).clear();
    }

    public void clearAll() {
        minorLoader.clear();
        largeLoader.clear();
        smallLoader.clear();

        headLoader.clear();
    }

    public void remove(Flag flag, String key) {
        getAsyImageLoader(flag).remove(key);
    }

    public void add(Flag flag, String key, Bitmap bitmap) {
        getAsyImageLoader(flag).add(key, bitmap);
    }

    /**
     * smallLoader, largeLoader and minorLoader are reached only through getAsyImageLoader or
     * clearAll; headLoader is used only by the head, icon and banner methods.
     */
    private final AsyImageLoader minorLoader;
    private final AsyImageLoader largeLoader;
    private final AsyImageLoader smallLoader;
    private final AsyHeadLoader headLoader;

    /**
     * With a 256 MiB heap (268435456 bytes), small and large each get 268435456 / 20 * 3 =
     * 40265316 bytes (15%), while head and minor each get 26843545 bytes (10%).
     */
    private ImageLoader() {
        //maxMemory()单位:byte
        int size = (int) Runtime.getRuntime().maxMemory();
        Logger.info("Runtime Memory Maxsize:" + size);
        //缓存空间:最大内存的15%
        smallLoader = new AsyImageLoader(size / 20 * 3).setSizeType(0);
        largeLoader = new AsyImageLoader(size / 20 * 3).setSizeType(1);
        // Only largeLoader gets this setting.
        largeLoader.setAlwaysPutBack();

        // The head loader gets its helper here once; register never reaches it because
        // getAsyImageLoader never returns headLoader.
        headLoader = new AsyHeadLoader(size / 10);
        headLoader.setLoaderHelper(new HeadLoaderHelper());
        minorLoader = new AsyImageLoader(size / 10).setSizeType(0);
    }

    public synchronized void removeHead(String key) {
        headLoader.remove(key);
    }

    public void addHead(String key, Bitmap bitmap) {
        headLoader.add(key, bitmap);
    }

    public Bitmap get(Flag flag, String key) {
        return getAsyImageLoader(flag).get(key);
    }

    public void loadAppSessionImage(Thumbnail iv, String path, Flag flag) {
        loadAppLinkImage(iv, path, flag);
    }

    public void loadImage(Thumbnail iv, String pathOrFileId, boolean gif, Flag flag) {
        getAsyImageLoader(flag).loadImage(iv, pathOrFileId, gif);
    }

    /**
     * Same as the gif overload with gif set to false.
     */
    public void loadImage(Thumbnail iv, String pathOrFileId, Flag flag) {
        getAsyImageLoader(flag).loadImage(iv, pathOrFileId, false);
    }

    public void loadAppLinkImage(Thumbnail iv, String fileId, Flag flag) {
        getAsyImageLoader(flag).loadAppLinkImage(iv, fileId);
    }

    public void loadVideoPreview(Thumbnail iv, String pathOrFileId, Flag flag) {
        getAsyImageLoader(flag).loadVideoPreview(iv, pathOrFileId);
    }

    /**
     * The sticker, sticker-preview and map loaders go through the same call and differ only in the
     * gif argument and the trailing number: 2, 3 and 4.
     */
    public void loadSticker(Thumbnail iv, String fileId, Flag flag) {
        getAsyImageLoader(flag).loadImage(iv, fileId, false, 2);
    }

    public void loadStickerPreview(Thumbnail iv, String fileId, Flag flag) {
        getAsyImageLoader(flag).loadImage(iv, fileId, true, 3);
    }

    public void loadMapImage(Thumbnail iv, String fileId, Flag flag) {
        getAsyImageLoader(flag).loadImage(iv, fileId, false, 4);//高清不模糊
    }

    /**
     * Other-enterprise gids never reach the loader: the uri is set to the gid text and a default
     * head is drawn. For other gids, the logged-in user's own gid is never marked common; any
     * other gid is common when UIModel lists it as a frequent user.
     */
    public void loadHead(Thumbnail iv, long gid) {
        if (UserInfo.isOtherEnt(gid)) {
            iv.setUri("" + gid);
            iv.setDrawable(DefaultHeadHelper.getHead(gid));
        } else {
            boolean common = gid == YDApiClient.INSTANCE.getModelManager().getYdAccountInfo().getGid()
                    ? false : UIModel.isFreqUser(gid);
            loadHead(iv, "" + gid, AsyHeadLoader.Type.Gid, common);
        }
    }

    public void loadAppSessionIcon(Thumbnail iv, String appId) {
        loadHead(iv, appId, AsyHeadLoader.Type.App, false);
    }

    public void loadMenuIcon(Thumbnail iv, String appId) {
        loadHead(iv, appId, AsyHeadLoader.Type.Menu, false);
    }

    /**
     * 此方法，可以用于频道详情
     */
    public void loadChannelIcon(Thumbnail iv, String sessionId) {
        // Sessions that are not known get the default channel head and trigger no load.
        if (YDApiClient.INSTANCE.getModelManager().getSessionModel().findSessionInfo(sessionId) == null) {
            iv.setDrawable(DefaultHeadHelper.getChannelHead());
        } else {
            loadHead(iv, sessionId, AsyHeadLoader.Type.Session, false);
        }
    }

    public void loadSessionIcon(Thumbnail iv, String sessionId) {
        SessionInfo sessionInfo = YDApiClient.INSTANCE.getModelManager().getSessionModel().findSessionInfo(sessionId);
        if (sessionInfo == null) {
            iv.setDrawable(DefaultHeadHelper.getNoneHead());
            return;
        }

        // These kinds are checked before the type test. For example, a broadcast session with a
        // positive type still gets a static default head and is never sent to the head loader.
        if (sessionInfo.isBroadcast()
                || sessionInfo.isSystem()
                || sessionInfo.isAssistant()
                || sessionInfo.isSms()
                || sessionInfo.isInter()
                || sessionInfo.isDoc()
        ) {
            boolean common = UIModel.isFreqSession(sessionId);
            iv.setUri(sessionId);
            iv.setDrawable(DefaultHeadHelper.getHead(sessionId));
            iv.setCommon(common);
        } else if (sessionInfo.isAppSession()) {
            loadAppSessionIcon(iv, sessionInfo.getAppId());
        } else if (sessionInfo.getType() > 0) {
            boolean common = UIModel.isFreqSession(sessionId);
            loadHead(iv, sessionId, AsyHeadLoader.Type.Session, common);
        } else {
            loadHead(iv, sessionInfo.getOtherGid());
        }
    }

    public void loadBanner(Thumbnail iv, String pathOrFileId) {
        loadHead(iv, pathOrFileId, AsyHeadLoader.Type.Banner, false);
    }

    private void loadHead(Thumbnail iv, String id, AsyHeadLoader.Type type, boolean common) {
        headLoader.loadImage(iv, id, type, common);
    }

    /**
     * Returns only what headLoader already holds for the id; it starts no load.
     */
    public Bitmap getHead(String id) {
        return headLoader.get(id);
    }

    /**
     * Example: Flag.PREVIEW has value 3, which matches case PREVIEW and returns largeLoader.
     * Values 2 and 4 through 8, and any unmatched value, all return minorLoader.
     */
    private AsyImageLoader getAsyImageLoader(Flag flag) {
        AsyImageLoader loader;
        switch (flag.getValue()) {
            case ImageLoader.CHAT:
                loader = smallLoader;
                break;
            case ImageLoader.CHAT_PERVIEW:
                loader = largeLoader;
                break;
            case ImageLoader.ALBUM:
                loader = minorLoader;
                break;
            case ImageLoader.PREVIEW:
                loader = largeLoader;
                break;
            case ImageLoader.CHAT_PERVIEW_MORE:
                loader = minorLoader;
                break;
            case ImageLoader.HEAD:
                loader = minorLoader;
                break;
            case APPHEAD:
                loader = minorLoader;
                break;
            case ImageLoader.APP_SESSION_LINK_IMG:
                loader = minorLoader;
                break;
            case STICKER:
                loader = minorLoader;
                break;
            default:
                loader = minorLoader;
                break;
        }

        return loader;
    }
}

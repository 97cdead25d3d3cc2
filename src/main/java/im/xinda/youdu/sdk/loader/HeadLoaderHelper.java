/*
 * Resolves local paths and starts downloads for avatars and logos, chosen by an integer type.
 * Types 0 and 1 are head paths from the avatar model, 2 is an app logo found by app id, 3 is a
 * logo by its own id, and the Menu type of AsyHeadLoader is a menu logo. Each returned pair
 * carries false as its flag.
 */
package im.xinda.youdu.sdk.loader;

import android.graphics.drawable.Drawable;
import android.util.Pair;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.AppInfo;
import im.xinda.youdu.sdk.lib.utils.StringUtils;

public class HeadLoaderHelper implements LoaderHelper {

    /**
     * Any path may load, and no default drawable is supplied.
     */
    @Override
    public boolean canLoad(String path) {
        return true;
    }

    @Override
    public boolean isSelected(String path) {
        return false;
    }

    @Override
    public Drawable defaultDrawable(int type) {
        return null;
    }

    @Override
    public Pair<String, Boolean> getPath(String id, int type) {
        String realId = id;
        if (type == 0 || type == 1) {
            return new Pair<>(YDApiClient.INSTANCE.getModelManager().getAvatarModel().getHeadPath(realId, false, false), false);
        } else if (type == 2 || type == 3) {
            if (type == 2) {
                // Type 2 ids name an app, so its logo id is looked up. With no app, or an empty
                // logo id, null is passed to getAppLogo.
                AppInfo appInfo = YDApiClient.INSTANCE.getModelManager().getCollectionModel().findAppInfo(id, false);
                {
                    if (appInfo != null && !StringUtils.isEmptyOrNull(appInfo.getLogoId())) {
                        realId = appInfo.getLogoId();
                    } else {
                        realId = null;
                    }
                }
            }
            return new Pair<>(YDApiClient.INSTANCE.getModelManager().getAttachmentModel().getAppLogo(realId, false), false);
        } else if (type == AsyHeadLoader.Type.Menu.ordinal()) {
            return new Pair<>(YDApiClient.INSTANCE.getModelManager().getAttachmentModel().getMenuLogo(id, true), false);
        }
        // Unknown types give null.
        return null;
    }

    @Override
    public boolean download(String id, int type) {
        // Menu logos have no download branch here and return false, as unknown types do.
        if (type == 0 || type == 1) {
            YDApiClient.INSTANCE.getModelManager().getAvatarModel().checkHeadAndDownload(id, false, true);
            return true;
        } else if (type == 2) {
            AttachmentDownloader.downloadAppIcon(id);
            return true;
        } else if (type == 3) {
            AttachmentDownloader.downloadLogoImage(id);
            return true;
        }
        return false;
    }

}

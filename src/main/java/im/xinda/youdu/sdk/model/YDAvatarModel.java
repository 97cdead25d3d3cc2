/*
 * Declares notification keys and abstract operations for avatars: local head paths and bitmaps,
 * download checks, user and channel uploads, service availability and file-id lookup.
 * Implementations supply all behaviour.
 */
package im.xinda.youdu.sdk.model;

import android.graphics.Bitmap;

import im.xinda.youdu.sdk.datastructure.tables.AvatarInfo;
import im.xinda.youdu.sdk.utils.TaskCallback;

public abstract class YDAvatarModel {

    /**
     * The value drops the underscores of the constant's name, so listeners must match the string
     * value, not the name.
     */
    public final static String IS_AVATARSERVICE_AVAILABLE = "ISAVATARSERVICEAVAILABLE";

    /**
     * The value keeps the spelling DOWNLAODED, and that exact text is the key.
     */
    public final static String NEW_USER_AVATAR_DOWNLAODED = "NEW_USER_AVATAR_DOWNLAODED";
    public final static String NEW_SESSION_AVATAR_DOWNLAODED = "NEW_SESSION_AVATAR_DOWNLAODED";

    public final static String ORIGINAL_AVATAR_DOWNLOADED = "ORIGINAL_AVATAR_DOWNLOADED";

    public final static String NOTIFICATION_UPLOADAVATAR_RESULT = "NOTIFICATION_UPLOADAVATAR_RESULT";

    public final static String NOTIFICATION_UPLOAD_CHANNEL_AVATAR_RESULT = "NOTIFICATION_UPLOAD_CHANNEL_AVATAR_RESULT";

    public abstract String getHeadPath(String userId, boolean isSession, boolean useCache);

    public abstract Bitmap getHead(String userId, boolean isSession);

    public abstract void checkHeadAndDownload(String userId, boolean isSession, boolean useCache);

    public abstract void uploadAvatar(final Bitmap bitmap);

    public abstract void uploadChannelAvatar(final String path,final Bitmap bitmap);

    public abstract void isAvatarServiceAvailable(final TaskCallback<Boolean> callback);

    public abstract AvatarInfo requestFileId(String userId);
}

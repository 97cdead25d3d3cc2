package im.xinda.youdu.sdk.impl;

import android.graphics.Bitmap;

import im.xinda.youdu.sdk.item.PushConfigInfo;
import im.xinda.youdu.sdk.item.ServerInfo;

/**
 * Build configuration of the app package (server, push keys, branding).
 */
public interface ConfigHelper {

    Bitmap getLogo();

    /** server preset in the package, null if none */
    ServerInfo getDefaultServer();

    /**
     * Vendor push keys come from the package build, with one getter per vendor channel.
     */
    PushConfigInfo getXiaomiPushConfig();

    PushConfigInfo getHuaweiPushConfig();

    PushConfigInfo getMeizuPushConfig();

    PushConfigInfo getOppoPushConfig();

    boolean enableAssistant();

    boolean isLoginAccountOnly();
}

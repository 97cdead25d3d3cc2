/*
 * Applies one fixed configuration to the given WebSettings: JavaScript, zoom without on-screen
 * controls, wide viewport, DOM storage, an app cache in the app's cache directory, multiple
 * windows and geolocation, while file URLs are denied access to other origins. The user agent is
 * extended with the app's version name.
 */
package im.xinda.youdu.ui.web;

import android.content.Context;
import android.os.Build;

import com.tencent.smtt.sdk.WebSettings;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.utils.PackageUtils;

public class YDWebSettings {

    public static void initialize(Context context, WebSettings settings) {
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        // Appends to the current agent instead of replacing it, so pages still see the engine's
        // default string followed by the app marker.
        settings.setUserAgentString(settings.getUserAgentString() + " Youdu/Felo/" + PackageUtils.getVersionName(context));
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setLoadWithOverviewMode(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(true);
        // The cache path comes from the SDK's global context, not from the context argument.
        settings.setAppCachePath(YDApiClient.INSTANCE.getContext().getCacheDir().getAbsolutePath());
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setJavaScriptEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setBlockNetworkImage(false);
        settings.setSavePassword(false);
        if (Build.VERSION.SDK_INT >= 21) {
            // Mixed content mode exists only from API 21, and the constant is taken from the
            // platform's android.webkit.WebSettings.
            settings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
    }
}

package im.xinda.youdu.sdk.impl;

import android.content.Context;
import android.view.View;

import im.xinda.youdu.sdk.utils.TouchableSpan;

/**
 * Handles clicks on links, numbers and mails in message text.
 */
public interface ActionHelper {

    /**
     * span tells which link, number or mail was tapped inside view.
     */
    void onTouchableSpanClick(Context context, View view, TouchableSpan span);
}

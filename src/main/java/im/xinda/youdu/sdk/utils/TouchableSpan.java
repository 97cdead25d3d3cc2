/*
 * A clickable text span that draws its text in a chosen color. On click it briefly shows a
 * highlight background on the TextView, clears it after a short delay, and hands the click to the
 * API client's ActionHelper if one is set. It carries a type code, the span's text content, an
 * optional session id and an SSO flag for that handler to read. Its static action labels come from
 * localized string resources when the class loads, and initStaticString reloads them.
 */
package im.xinda.youdu.sdk.utils;

import android.content.Context;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import im.xinda.youdu.sdk.R;
import im.xinda.youdu.sdk.impl.ActionHelper;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;

/**
 * Clickable span.
 */

public class TouchableSpan extends ClickableSpan {
    public static final String TAG = "TouchableSpan";
    /**
     * Values for spanType, given as the type constructor argument.
     */
    public static final int SPAN_URL = 1;
    public static final int SPAN_PHONE = 2;
    public static final int SPAN_MOBILE = 3;
    public static final int SPAN_EMAIL = 4;
    public static final int SPAN_VOTEID = 5;

    public static final int DEFAULT_LEFT_TEXT_COLOR = Color.rgb(0, 157, 230);
    public static final int DEFAULT_LEFT_BACKGROUND_COLOR = Color.rgb(34, 169, 227);

    public static final int DEFAULT_RIGHT_TEXT_COLOR = Color.rgb(255, 255, 255);
    public static final int DEFAULT_RIGHT_BACKGROUND_COLOR = Color.rgb(34, 169, 227);

    /**
     * Localized labels filled by initStaticString; they keep the language that was in use when
     * they were last loaded.
     */
    public static String TAG_EMAIL;
    public static String TAG_COPY;
    public static String TAG_SEND;
    public static String TAG_CALL;
    public static String TAG_SAVE;
    public static String TAG_CREATE;
    public static String TAG_EXIST;

    /**
     * Milliseconds the click highlight stays before it is cleared.
     */
    public static final long BACKGROUND_DELAY = 200;

    public int spanType;
    public String content;

    public String sessionId;

    public boolean enableSSO;

    static {
        initStaticString();
    }

    private final Context context;
    private final int textColor;
    private final int backgroundColor;
    private boolean left;

    public static void initStaticString() {
        TAG_EMAIL = LanguageUtil.getString(R.string.send_email);
        TAG_COPY = LanguageUtil.getString(R.string.ydcopy);
        TAG_SEND = LanguageUtil.getString(R.string.send_msgs);
        TAG_CALL = LanguageUtil.getString(R.string.call);
        TAG_SAVE = LanguageUtil.getString(R.string.save_contact);
        TAG_CREATE = LanguageUtil.getString(R.string.create_new_contact);
        TAG_EXIST = LanguageUtil.getString(R.string.add_to_contact);
    }

    public TouchableSpan(Context context, String content, int type, boolean left) {
        // This constructor always uses the default left text and background colors, whatever the
        // value of left.
        this(context, content, type, DEFAULT_LEFT_TEXT_COLOR, DEFAULT_LEFT_BACKGROUND_COLOR);
        this.left = left;
    }

    public TouchableSpan(Context context, String content, int type, int textColor, int backgroundColor) {
        this.context = context;
        this.content = content;
        this.spanType = type;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
    }


    @Override
    public void updateDrawState(TextPaint ds) {
        // The base class applies the link color and underline; the color is then replaced by
        // textColor, and the underline is kept.
        super.updateDrawState(ds);

        ds.setAntiAlias(true);
        ds.setColor(textColor);
    }

    @Override
    public void onClick(View widget) {
        // The highlight is applied first; the handler below is called whether or not the view is a
        // TextView.
        avoidHintColor(widget, BACKGROUND_DELAY);
        ActionHelper actionHelper = YDApiClient.INSTANCE.getActionHelper();
        // With no ActionHelper set, a click only flashes the highlight.
        if (actionHelper != null) {
            actionHelper.onTouchableSpanClick(this.context, widget, this);
        }
    }

    /**
     * Shows the span background as highlight color, then clears it after the given delay.
     */
    private void avoidHintColor(final View view, final long delay) {
        if (view instanceof TextView) {
            ((TextView) view).setHighlightColor(backgroundColor);
            // Clearing is posted to the main executor after delay milliseconds, which is 200 for
            // clicks.
            TaskManager.getMainExecutor().postDelayed(new Task() {
                @Override
                public void run() {
                    hideHintColor(view);
                }
            }, delay);
        }
    }

    private void hideHintColor(View view) {
        if (view instanceof TextView) {
            ((TextView) view).setHighlightColor(Color.argb(0, 0, 0, 0));
        }
    }

    public void enableSSO(boolean enableSSO) {
        this.enableSSO = enableSSO;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}

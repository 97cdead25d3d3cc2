/*
 * Chat image button that adds nothing to AsyImageButton beyond its constructor.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ChatImageButton extends AsyImageButton {
    public ChatImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

/*
 * Adds no behaviour to AppCompatTextView; it only exposes the constructors that layout inflation
 * calls.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class YDButton extends AppCompatTextView {
    public YDButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YDButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

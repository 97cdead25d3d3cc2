// Stand-in for android-gif-drawable's GifImageButton (see GifDrawable here): an ImageButton.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class GifImageButton extends ImageButton {

    public GifImageButton(Context context) {
        super(context);
    }

    /**
     * Attributes reach ImageButton only; the library's class turns a GIF src or background into a
     * GifDrawable.
     */
    public GifImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}

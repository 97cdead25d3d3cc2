/*
 * A web view that reports long presses to one optional listener. Every touch goes to a gesture
 * detector before normal dispatch, so detection never consumes events and the page still receives
 * them.
 */
package im.xinda.youdu.ui.web;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.tencent.smtt.sdk.WebView;

public class YDWebView extends WebView {

    Context context;
    private LongPressListener listener;


    /**
     * Built without a Handler, the detector uses the creating thread's looper, so the view must be
     * constructed on a looper thread.
     */
    final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
        @Override
        public void onLongPress(MotionEvent e) {
            if (listener != null) {
                listener.onLongPress();
            }
        }
    });

    public YDWebView(Context context) {
        this(context, null);
    }

    public YDWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

    }

    /**
     * Passing null turns the callback off; onLongPress checks for null each time.
     */
    public void setListener(LongPressListener listener) {
        this.listener = listener;
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    public interface LongPressListener {
        void onLongPress();
    }


}

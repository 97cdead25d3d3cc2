/*
 * Draws a translucent circle overlay sized by the integer field percent. A PercentTask loop moves
 * percent toward a target in 40 ms steps and posts invalidate() to the main executor after each
 * change. onDraw reads that shared field to size the circle bitmap from ImagePresenter, and
 * setVisibility stops the task when the view is hidden while flagged as running.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import im.xinda.youdu.sdk.YouduSDK;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.presenter.ImagePresenter;
import im.xinda.youdu.sdk.utils.TaskCallback;
import im.xinda.youdu.sdk.utils.Utils;

public class CircleWrapper extends View {

    Paint paint = new Paint();
    /**
     * Default overlay colour is black at alpha 0xB3, about 70% opaque; setWrapperColor replaces it
     * for the next draw.
     */
    private int color = Color.argb(0xB3, 0x0, 0x0, 0x0);
    private final int off = Utils.dip2px(YouduSDK.getContext(), 5.0F);
    private PercentTask task;
    private int percent ;


    private boolean starting = false;

    public CircleWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public void setWrapperColor(int color) {
        this.color = color;
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int w = getWidth(), h = getHeight();
        // Starts from the diagonal minus 5dp at each end, then onDraw halves it and scales it by
        // percent, so 0 gives a zero radius and 100 gives half this length.
        float radius = (float) Math.sqrt(w * w + h * h) - off * 2;
        paint.setColor(color);
        paint.setAntiAlias(true);
        canvas.drawBitmap(ImagePresenter.getCircleBitmap(w, h, radius / 2 * percent / 100, 0, color), 0, 0, paint);

    }

    @Override
    public void setVisibility(int visibility) {
        // While the running flag is set, a GONE request only stops and drops the task and leaves
        // the visibility as it was.
        if (visibility == GONE && starting) {
            starting = false;
            if (task != null) {
                task.stop();
                task = null;
            }
        } else {
            super.setVisibility(visibility);
        }
    }

    public class PercentTask extends Task {

        int startPercent;
        int endPercent;
        TaskCallback<Boolean> callback;
        boolean starting ;

        public void stop() {
            starting = false;
        }

        @Override
        public void run() {
            // Keeps looping while flagged as running, even after reaching the target, or while
            // still below endPercent.
            while (starting || startPercent < endPercent) {
                if (endPercent != startPercent) {
                     // Each step covers about a seventh of the remaining gap, at least 2 and
                     // capped at endPercent: from 0 toward 100 it gives 14, 26, 36, ... and near
                     // the end 95, 97, 99, 100.
                     percent = Math.min(endPercent, Math.max((endPercent + startPercent * 6) / 7, startPercent + 2));
                     startPercent = percent;
                    TaskManager.getMainExecutor().post(new Task() {
                        public void run() {
                            invalidate();
                        }
                    });
                }
                try {
                    Thread.sleep(40);
                } catch (Exception e) {
                    break;
                }
            }
            // Reports true on the main executor once the loop ends, including when an interrupted
            // sleep breaks out early.
            if (callback != null) {
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    public void run() {
                        callback.onFinished(true);
                    }
                });
            }
        }
    }
}

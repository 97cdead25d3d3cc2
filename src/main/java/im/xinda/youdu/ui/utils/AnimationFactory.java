/*
 * Static helpers that start view animations: scale, fade and slide tweens built on the framework
 * Animation classes, two color fades stepped by posted callbacks, and a matrix tween run on a
 * worker thread. Each call starts its animation at once and returns. The out variants that take no
 * listener attach one that sets the view GONE when the animation ends. The color fades and the
 * matrix tween use no Animation object. Instead they re-post or sleep about every 16–17 ms and
 * carry their state in their arguments, plus the view's lock flag during a matrix tween.
 */
package im.xinda.youdu.ui.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import im.xinda.youdu.ui.widget.AdjustSelfImageView;

public class AnimationFactory {
    /**
     * Grows the view from zero to full size about its center over 200 ms.
     */
    public static void setMiddleIn(View view) {
        setMiddleIn(view, 200);
    }

    public static void setMiddleIn(View view, long time) {
        setZoomAnimation(view, 0f, 1f, time);
    }

    /**
     * Scales the view between the box from (for example a thumbnail) and the image as fitted
     * inside the box to, treating the view as sized like to. For example, with to at 1000x2000 and
     * an image of 800x400, the fitted image is 1000x500 at offset (0, 750). With from at 100x50 at
     * (200, 300), both scale factors are 0.1 and the pivot fractions come out as x = 200/0.9/1000
     * ≈ 0.222 and y = (300 - 75)/0.9/2000 = 0.125.
     */
    public static void setPhotoFragmentZoomAnimation(final View view, Rect from, Rect to, int originWidth, int originHeight, long time, final boolean isReverse, Animation.AnimationListener animationListener) {
        int fromW = from.right - from.left;
        int fromH = from.bottom - from.top;
        int toW = to.right - to.left;
        int toH = to.bottom - to.top;
        int imgW = originWidth;
        int imgH = originHeight;
        // With no known image size, the image is taken as a square as wide as to, so the fit below
        // still gives a box.
        if (originWidth == 0 || originHeight == 0) {
            imgW = imgH = toW;
        }
        float rate = imgW * 1.0f / imgH;
        PointF point = new PointF();
        // Fit-center: cross-multiplying compares the aspect ratios without division. An image that
        // is relatively wider fills the width and is centered vertically; otherwise it fills the
        // height and is centered horizontally.
        if (imgW * toH >= imgH * toW) {
            imgH = (int) (toW / rate);
            point.set(0, (toH - imgH) / 2.0f);
            imgW = toW;
        } else {
            imgW = (int) (toH * rate);
            point.set((toW - imgW) / 2.0f, 0);
            imgH = toH;
        }
        // Scale factors that shrink the fitted image down to the size of from.
        float rateFX = fromW * 1.0f / imgW;
        float rateFY = fromH * 1.0f / imgH;
        // A scale s about pivot p maps an edge e to p + s(e - p). Requiring the fitted edge to
        // land on from's edge gives p = (from - s·e)/(1 - s), which is then divided by the size of
        // to to get the RELATIVE_TO_SELF fraction.
        float x = (((from.left - point.x * rateFX) / (1 - rateFX))) / toW;
        float y = (((from.top - point.y * rateFY) / (1 - rateFY))) / toH;
        ScaleAnimation animation;
        // Forward grows from the from box to the fitted size; reverse shrinks back to the from box
        // about the same pivot.
        if (!isReverse) {
            animation = new ScaleAnimation(rateFX, 1f, rateFY, 1f, Animation.RELATIVE_TO_SELF, x, Animation.RELATIVE_TO_SELF, y);
        } else {
            animation = new ScaleAnimation(1f, rateFX, 1f, rateFY, Animation.RELATIVE_TO_SELF, x, Animation.RELATIVE_TO_SELF, y);
        }
        animation.setDuration(time);
        animation.setAnimationListener(animationListener);
        view.startAnimation(animation);
    }

    /**
     * Shrinks the view to 60% about its center while fading it to 40% opacity. Passing true to the
     * set makes its children share one interpolator.
     */
    public static void setPhotoFragmentZoomAnimation(final View view, long time, Animation.AnimationListener animationListener) {
        AnimationSet set = new AnimationSet(true);
        ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 0.6f, 1f, 0.6f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        set.addAnimation(scaleAnimation);
        AlphaAnimation animation = new AlphaAnimation(1f, 0.40f);
        set.addAnimation(scaleAnimation);
        set.addAnimation(animation);
        set.setDuration(time);
        set.setAnimationListener(animationListener);
        view.startAnimation(set);

    }

    /**
     * Scales both axes from from to to about the view's center, with no listener.
     */
    public static void setZoomAnimation(View view, float from, float to, long time) {
        Animation animation = new ScaleAnimation(from, to, from, to,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(time);
        view.startAnimation(animation);
    }

    /**
     * Applies from at once, then runs time/17 steps of roughly 17 ms each. The cast binds to time
     * before the division, so any time under 17 ms gives zero steps and leaves only from applied.
     */
    public static void setColorFilter(ImageView imageView, int from, int to, long time) {
        imageView.setColorFilter(from);
        _setColorFilter(imageView, from, to, (int) time / 17);
    }

    public static void _setColorFilter(final ImageView imageView, int from, final int to, final int count) {
        if (count == 0) {
            return;
        }
        // Each step moves every channel a 1/count share of the remaining gap, using integer math.
        // For example, alpha going from 0 to 255 with count 3 gives 85, then 170, then 255, and
        // the final step always lands exactly on to.
        int alpha = Color.alpha(to) - (Color.alpha(to) - Color.alpha(from)) * (count - 1) / count;
        int red = Color.red(to) - (Color.red(to) - Color.red(from)) * (count - 1) / count;
        int green = Color.green(to) - (Color.green(to) - Color.green(from)) * (count - 1) / count;
        int blue = Color.blue(to) - (Color.blue(to) - Color.blue(from)) * (count - 1) / count;

        final int color = Color.argb(alpha, red, green, blue);
        // The next step is posted to the view itself, so each color is set on its UI thread about
        // 17 ms after the one before.
        if (imageView != null) {
            imageView.postDelayed(() -> {
                imageView.setColorFilter(color);
                _setColorFilter(imageView, color, to, count - 1);
            }, 17);
        }
    }

    /**
     * Same stepping as setColorFilter, but on the background color: from is shown at once, then
     * time/17 steps follow.
     */
    public static void setBackgroundAnimation(View view, int from, int to, long time) {
        view.setBackgroundColor(from);
        _backgroundAnimation(view, from, to, (int) time / 17);
    }

    public static void _backgroundAnimation(final View view, int from, final int to, final int count) {
        if (count == 0) {
            return;
        }
        // Same per-channel interpolation as _setColorFilter. The color passed to each recursive
        // call becomes the next from.
        int alpha = Color.alpha(to) - (Color.alpha(to) - Color.alpha(from)) * (count - 1) / count;
        int red = Color.red(to) - (Color.red(to) - Color.red(from)) * (count - 1) / count;
        int green = Color.green(to) - (Color.green(to) - Color.green(from)) * (count - 1) / count;
        int blue = Color.blue(to) - (Color.blue(to) - Color.blue(from)) * (count - 1) / count;

        final int color = Color.argb(alpha, red, green, blue);
        if (view != null) {
            view.postDelayed(() -> {
                view.setBackgroundColor(color);
                _backgroundAnimation(view, color, to, count - 1);
            }, 17);
        }
    }

    public static void setAlphaIn(View view, long time) {
        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(time);
        view.startAnimation(animation);
    }

    /**
     * Fades in from transparent, with the caller's listener receiving start and end.
     */
    public static void setAlphaIn(View view, long time, Animation.AnimationListener animationListener) {
        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(time);
        animation.setAnimationListener(animationListener);
        view.startAnimation(animation);
    }

    public static void setAlphaOut(final View view, long time, Animation.AnimationListener animationListener) {
        AlphaAnimation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(time);
        animation.setAnimationListener(animationListener);
        view.startAnimation(animation);
    }

    /**
     * Without fill-after, a finished fade shows the view fully opaque again. The listener below
     * therefore sets it GONE at the end.
     */
    public static void setAlphaOut(final View view, long time) {
        setAlphaOut(view, time, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Slides in from one own height below its place. It does not change visibility, so the view
     * must already be shown.
     */
    public static void setBottomIn(View view, long time) {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
        animation.setDuration(time);
        view.startAnimation(animation);
    }

    /**
     * Slides down by its own height, then sets the view GONE so it does not snap back into place.
     */
    public static void setBottomOut(final View view, long time) {
        view.setFocusable(true);
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
        animation.setDuration(time);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(animation);
    }

    /**
     * Made VISIBLE first so the slide down from one own height above can be seen.
     */
    public static void setTopIn(View view, long time) {
        view.setVisibility(View.VISIBLE);
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f);
        animation.setDuration(time);
        view.startAnimation(animation);
    }

    /**
     * Slides up by its own height. Hiding at the end is left to the given listener.
     */
    public static void setTopOut(final View view, long time, Animation.AnimationListener animationListener) {
        view.setFocusable(true);
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f);
        animation.setDuration(time);
        animation.setAnimationListener(animationListener);
        view.startAnimation(animation);
    }

    public static void setTopOut(final View view, long time) {
        setTopOut(view, time, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Made VISIBLE, then slides in from one own width to the right.
     */
    public static void setRightIn(final View view, long time) {
        view.setVisibility(View.VISIBLE);
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        animation.setDuration(time);
        view.startAnimation(animation);
    }

    /**
     * Kept VISIBLE while sliding out to the right by its own width. The given listener decides
     * what happens at the end.
     */
    public static void setRightOut(final View view, long time, Animation.AnimationListener animationListener) {
        view.setVisibility(View.VISIBLE);
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        animation.setDuration(time);
        animation.setAnimationListener(animationListener);
        view.startAnimation(animation);
    }

    public static void setRightOut(final View view, long time) {
        setRightOut(view, time, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Casts v to AdjustSelfImageView and context to Activity, so both must be those types. The
     * view's lock flag makes a call while a tween is running return with no effect.
     */
    public static void matrixAnimation(final Context context, final ImageView v, Matrix start, Matrix end) {
        AdjustSelfImageView view = (AdjustSelfImageView) v;
        if (view.isLock())
            return;
        else
            view.setLock(true);
        float[] _start = new float[9];
        start.getValues(_start
        );
        float[] _end = new float[9];
        end.getValues(_end);
        // Per-element step of one tenth of the difference. The loop then applies start + step·i
        // for i = 1..10, so the last frame equals end.
        float[] _detal = new float[9];
        for (int i = 0; i < 9; i++) {
            _detal[i] = (_end[i] - _start[i]) * 1.0f / 10;
        }
        // The worker thread sleeps about 16 ms between frames, and setImageMatrix is posted to the
        // UI thread. Each frame gets its own Matrix because a posted frame may run after the loop
        // has moved on. The lock is released only after all ten frames are posted.
        new Thread(() -> {
            for (int i = 1; i <= 10; i++) {
                float[] values = new float[9];
                for (int j = 0; j < 9; j++) {
                    values[j] = _start[j] + (_detal[j] * i);
                }
                final Matrix m = new Matrix();
                m.setValues(values);
                ((Activity) context).runOnUiThread(() -> v.setImageMatrix(m));
                try {
                    Thread.sleep(16);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            ((AdjustSelfImageView) v).setLock(false);
        }).start();
    }
}

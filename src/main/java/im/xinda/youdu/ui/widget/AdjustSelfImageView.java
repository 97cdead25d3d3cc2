/*
 * An image viewer widget that lets the user drag, pinch-zoom and rotate a bitmap through one live
 * Matrix. After a bitmap is set, it then snaps the image back to one of four right-angle rest
 * placements within scale and edge limits. The first draw after setImageBitmap runs
 * initForWidthAndHeight, which builds the fitted start matrix, its 90/180/270 variants and the
 * scale bounds. onTouchEvent rebuilds `matrix` from savedMatrix on each move, and update()
 * re-derives angle, scale and center from it. On release, adjust() produces a target that
 * AnimationFactory animates to, and taps, double taps, long presses and pull-down progress are
 * reported through Action.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import im.xinda.youdu.sdk.loader.Thumbnail;
import im.xinda.youdu.sdk.utils.ClickObserver;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.utils.AnimationFactory;

public class AdjustSelfImageView extends AppCompatImageView implements Thumbnail {

    /**
     * Derived by update() from the live matrix: scale is the on-screen length of the image's top
     * edge divided by imageWidth, and angle is that edge's direction in degrees, kept in [0, 360).
     */
    private float scale;
    private float angle;
    /**
     * Screen position of the image's midpoint; adjust() uses it as the pivot when clamping scale.
     */
    private PointF center;
    /**
     * matrix is the live transform, and savedMatrix is the snapshot each gesture is re-applied to.
     * startMatrix and the matrix_90/180/270 set are the fitted rest placements. animationEndMatrix
     * is the target handed to the animation.
     */
    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    Matrix startMatrix = new Matrix();
    Matrix matrix_90 = new Matrix();
    Matrix matrix_180 = new Matrix();
    Matrix matrix_270 = new Matrix();
    Matrix animationEndMatrix = new Matrix();

    /**
     * 0 means idle, 1 a one-finger drag, and 2 a two-finger pinch/rotate that is only entered when
     * the fingers start more than 10px apart.
     */
    int mode = 0;

    PointF start = new PointF();

    /**
     * Finger spacing and line angle captured when the second finger lands; pinch rate and rotation
     * are measured against them.
     */
    float oldDist = 1f;
    float oldRotate = 0f;

    private final Context context;

    /**
     * Stays false until onDraw has run the size-dependent setup, and setImageBitmap clears it so a
     * new bitmap is laid out again on the next draw.
     */
    private boolean isSetting;

    private PointF leftTop;
    private PointF rightTop;
    private PointF leftBottom;
    private PointF rightBottom;
    private final int deviceHeight;
    private boolean isLock;
    private boolean isChange;
    private boolean canVertical;
    private boolean canHorizontal;
    private int imageWidth;
    private int imageHeight;
    /**
     * Odd values mean a first tap is pending and even values mean a second tap arrived; the
     * delayed single-click task resets it to 0.
     */
    private int clickCount;
    private int position;
    private String path;
    private boolean animation;
    private boolean isDoubleClick;
    private long lastClickTime;
    private long downTime;
    /**
     * Rotation value at the moment rotation was unlocked; it is subtracted so the image does not
     * jump by that amount.
     */
    float rotateDis;
    private boolean canRotate;
    private final int deviceWidth;
    float cropVerticalScale;
    float cropHorizontalScale;
    float insideHorizontalScale;
    float insideVerticalScale;
    float maxScale;
    private Action action;
    private final Handler handler = new Handler();
    private boolean touchEnable = true;
    private boolean isLongClick = false;
    /**
     * Last pull-down percent sent to onMoveDown, so that the same value is not sent twice in a
     * row.
     */
    private int lastMoveDownPercent = 0;

    /**
     * Posted 600ms after ACTION_DOWN. It only fires a long click if the finger is still in drag
     * mode and no long click or movement has already claimed the gesture.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (mode == 1 && !isLongClick) {
                isLongClick = true;
                if (action != null) {
                    Utils.vibrator(100);
                    action.onLongClick();
                }
            }
        }
    };
    /**
     * Set in initForWidthAndHeight to the smaller of 5/6 of the fit scale and the pixel size of
     * one dp; maxScale is three times it.
     */
    float originScale;
    private final float ONE_DP;

    public AdjustSelfImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        // Pre-layout guess of the center (half the device width, half the height minus the status
        // bar); it is replaced once the view's real size is known.
        this.center = new PointF(Utils.getDeviceWidth(context) / 2, (Utils.getDeviceHeight(context) - Utils.getStatusBarHeight(context)) / 2);
        setScaleType(ScaleType.MATRIX);
        initData();
        this.deviceWidth = Utils.getDeviceWidth(context);
        this.deviceHeight = Utils.getDeviceHeight(context);
        this.ONE_DP = Utils.dip2px(context, 1);
    }

    public void setTouchEnable(boolean touchEnable) {
        this.touchEnable = touchEnable;
    }

    public boolean isLock() {
        return this.isLock;
    }

    public void setLock(boolean isLock) {
        this.isLock = isLock;
    }

    /**
     * Resets gesture state and locks the view; setImageBitmap unlocks it right after calling this,
     * so touches stay ignored until a bitmap arrives.
     */
    private void initData() {
        this.scale = 1.0f;
        this.angle = 0.0f;
        this.oldDist = 1.0f;
        this.oldRotate = 0.0f;
        this.isChange = false;
        this.isLock = true;
        this.canVertical = true;
        this.canHorizontal = true;
        this.clickCount = 0;
        this.animation = false;
        this.leftTop = new PointF();
        this.rightTop = new PointF();
        this.leftBottom = new PointF();
        this.rightBottom = new PointF();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // With touch disabled, events go to the default ImageView handling instead of the gesture
        // code.
        if (!touchEnable) return super.onTouchEvent(motionEvent);
        // A locked view consumes every event without moving the image.
        if (isLock()) {
            return true;
        }

        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                // Moves are computed as savedMatrix plus the total offset from `start`, so offsets
                // do not accumulate across ACTION_MOVE events.
                this.savedMatrix.set(getImageMatrix());
                start.set(motionEvent.getX(), motionEvent.getY());// 记录开始点位置
                mode = 1;
                isChange = false;
                this.isLongClick = false;
                this.downTime = System.currentTimeMillis();
                handler.postDelayed(runnable, 600);
                break;

            // Cancel removes the timer, sets isChange and then falls through into ACTION_UP, so it
            // ends like a drag with a snap-back.
            case MotionEvent.ACTION_CANCEL:
                // 取消时按拖动结束处理
                handler.removeCallbacks(runnable);
                isChange = true;
            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(runnable);
                // isChange is false only when no drag or pinch happened, so this branch handles
                // taps.
                if (!isChange) {
                    clickCount++;
                    if (clickCount % 2 == 1) {
                        //防止长按定义为点击
                        if (System.currentTimeMillis() - downTime > 600) {
                            clickCount = 0;
                            if (!isLongClick && mode == 1) {
                                isLongClick = true;
                                if (action != null) {
                                    Utils.vibrator(100);
                                    action.onLongClick();
                                }
                            }
                        } else {

                            // The single click is delayed 300ms; a second tap inside that window
                            // sets isDoubleClick and the delayed task does nothing. Example: ups
                            // at 0ms and 200ms give clickCount 2, and 200 < 300 triggers
                            // onDoubleClick.
                            isDoubleClick = false;
                            lastClickTime = System.currentTimeMillis();
                            handler.postDelayed(() -> {
                                if (!isDoubleClick) {
                                    clickCount = 0;
                                    if (action != null) action.onClick();
                                }
                            }, 300);
                        }
                    } else if (clickCount % 2 == 0) {
                        if (System.currentTimeMillis() - lastClickTime < 300) {
                            this.isDoubleClick = true;
                            animation = true;
                            onDoubleClick(motionEvent);
                        }
                        // Clearing the timestamp means a later even count cannot be paired with
                        // this tap.
                        lastClickTime = 0;
                    }
                } else {
                    // End of a drag: onMoveDown gets 71 (outside the 0–70 range sent while moving)
                    // if the last pull passed 30, otherwise 0, and the percent is reset.
                    if (action != null) {
                        if (lastMoveDownPercent > 30) {
                            action.onMoveDown(71);
                        } else {
                            action.onMoveDown(0);
                        }
                        lastMoveDownPercent = 0;
                    }
                    // adjust() gives the in-bounds placement; an animation is only queued when it
                    // differs from where the finger left the image.
                    Matrix adjustMatrix = adjust(matrix);
                    if (!isSame(adjustMatrix, matrix)) {
                        isDoubleClick = false;
                        animation = true;
                        animationEndMatrix.set(adjustMatrix);
                    }
                }
                mode = 0;
                isChange = false;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                mode = 0;
                break;
            // A second finger cancels the long-press timer. canRotate starts false so small twists
            // during a pinch do not rotate the image.
            case MotionEvent.ACTION_POINTER_DOWN:
                handler.removeCallbacks(runnable);
                oldDist = getDistance(motionEvent);
                if (oldDist > 10f) {
                    savedMatrix.set(matrix);
                    oldRotate = getRotation(motionEvent);
                    mode = 2;
                    canRotate = false;
                }
                isChange = false;
                break;

            case MotionEvent.ACTION_MOVE:// 处理拖过程中事件
                if (mode == 1 && motionEvent.getPointerCount() >= 1) {
                    boolean scrollHorizontal;
                    // A vertical move smaller than an eighth of the device height counts as
                    // horizontal. The parent is only allowed to intercept when the move is
                    // horizontal and the image has no more content off-screen in that direction.
                    if (Math.abs(motionEvent.getY() - start.y) < (deviceHeight / 8)) {
                        scrollHorizontal = true;
                    } else {
                        scrollHorizontal = false;
                    }
                    requestDisallowInterceptTouchEvent(!scrollHorizontal || canScrolled(motionEvent.getX() < start.x));
                    // Squared distance, so the check against 100 means the finger moved more than
                    // 10px before the drag counts.
                    float move = ((motionEvent.getX() - start.x) * (motionEvent.getX() - start.x)
                            + (motionEvent.getY() - start.y) * (motionEvent.getY() - start.y));
                    if (move > 100) {
                        isChange = true;
                        matrix.set(savedMatrix);
                        matrix.postTranslate(motionEvent.getX() - start.x, motionEvent.getY() - start.y);//move
                        // The pull-down effect only applies at or below the fit scale for the
                        // current orientation, i.e. when the image is not zoomed in.
                        if (action != null && (isHorizontal() && scale < insideHorizontalScale + 0.000001
                                || isVertical() && scale < insideVerticalScale + 0.000001)) {
                            //move down
                            int percent = Math.abs((int) ((motionEvent.getY() - start.y) / ONE_DP / 2)) - 20;
                            // Percent is half the vertical travel in dp minus 20, clamped to
                            // 0..70, and upward travel counts the same because of abs. Example:
                            // 100dp down gives 50-20=30.
                            percent = Math.max(0, percent);
                            percent = Math.min(70, percent);
                            if (lastMoveDownPercent != percent) {
                                lastMoveDownPercent = percent;
                                action.onMoveDown(percent);
                            }
                            // Shrink factor falls linearly with percent: 30 gives (200-30)/200 =
                            // 0.85, and the 70 cap gives 0.65, applied around the image's
                            // bounding-box center.
                            float scaleSeed = (200 - percent) * 1f / 200;
                            RectF rectF = getRect(matrix);
                            //缩放
                            matrix.postScale(scaleSeed, scaleSeed, rectF.centerX(), rectF.centerY());
                        }
                    }
                } else if (mode == 2 && motionEvent.getPointerCount() >= 2) {
                    // rotation is the change in the finger line's angle since the second finger
                    // landed.
                    float newDist = getDistance(motionEvent);
                    float rotation = getRotation(motionEvent) - oldRotate;
                    if (newDist > 10f) {
                        requestDisallowInterceptTouchEvent(true);
                        matrix.set(savedMatrix);
                        update(matrix);
                        // Scale is the ratio of the current to the starting finger spacing, e.g.
                        // 200px to 300px gives 1.5, pivoting on the midpoint between the fingers.
                        float rate = newDist / oldDist;
                        PointF point = getCenterPointFWithFinger(motionEvent);
                        matrix.postScale(rate, rate, point.x, point.y);// 缩放
                        // Rotation unlocks once the twist passes 20°. That value is stored in
                        // rotateDis, so the image starts turning from 0° rather than jumping:
                        // unlock at 21° applies 0°, and a later 36° applies 15°.
                        if (!canRotate && Math.abs(rotation) > 20) {//来温和的过度到旋转，不在一开始产生突变
                            canRotate = true;
                            rotateDis = rotation;
                        }
                        if (canRotate) {
                            matrix.postRotate(rotation - rotateDis, point.x, point.y);// 旋转
                        }
                        isChange = true;
                    } else {
                        requestDisallowInterceptTouchEvent(false);
                    }
                }
                break;
        }
        // Any movement cancels the pending long press, and marking it as taken keeps the ACTION_UP
        // tap path from firing one either.
        if (isChange && !isLongClick) {
            handler.removeCallbacks(runnable);
            isLongClick = true;
        }
        // When a snap target is queued, the animation runs from the current matrix and `matrix` is
        // set straight to the target, so the next gesture starts from the final placement.
        if (animation) {
            animation = false;
            AnimationFactory.matrixAnimation(context, this, matrix, animationEndMatrix);
            matrix.set(animationEndMatrix);
        } else {
            setImageMatrix(matrix);
        }
        // Keeps angle, scale and center in step with the matrix just applied.
        update(matrix);
        return true; // indicate event was handled
    }

    /**
     * Forwards to the parent, so it must only be called while the view is attached to one.
     */
    public void requestDisallowInterceptTouchEvent(boolean enable) {
        getParent().requestDisallowInterceptTouchEvent(enable);
    }

    /**
     * If the image sits exactly at a rest placement, it zooms in by that orientation's crop scale
     * around the tap point and is then pulled back within bounds. If it is zoomed or tilted, it
     * returns to the rest placement nearest its angle.
     */
    private void onDoubleClick(MotionEvent motionEvent) {
        update(matrix);
        int state = -1;
        final float x1 = motionEvent.getX();
        final float y1 = motionEvent.getY();
        if (isSame(matrix, startMatrix)) {
            state = 0;
            animationEndMatrix.set(startMatrix);
            animationEndMatrix.postScale(cropHorizontalScale, cropHorizontalScale, x1, y1);
        } else if (isSame(matrix, matrix_90)) {
            state = 1;
            animationEndMatrix.set(matrix_90);
            animationEndMatrix.postScale(cropVerticalScale, cropVerticalScale, x1, y1);
        } else if (isSame(matrix, matrix_180)) {
            state = 2;
            animationEndMatrix.set(matrix_180);
            animationEndMatrix.postScale(cropHorizontalScale, cropHorizontalScale, x1, y1);
        } else if (isSame(matrix, matrix_270)) {
            state = 3;
            animationEndMatrix.set(matrix_270);
            animationEndMatrix.postScale(cropVerticalScale, cropVerticalScale, x1, y1);
        }
        if (state != -1) {
            animationEndMatrix.set(adjust(animationEndMatrix));
        } else {
            animationEndMatrix.set(rotate());
        }
    }

    /**
     * Matrices match when all nine values differ by at most 1e-6, which absorbs float error from
     * repeated post operations.
     */
    private boolean isSame(Matrix matrix1, Matrix matrix2) {
        float[] f1 = new float[9];
        matrix1.getValues(f1);
        float[] f2 = new float[9];
        matrix2.getValues(f2);
        for (int i = 0; i < f1.length; i++) {
            if (Math.abs(f1[i] - f2[i]) > 0.000001) {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies only the affine rows of the matrix, ignoring perspective, which matches the
     * scale/rotate/translate matrices built here.
     */
    private PointF getPointF(Matrix matrix, PointF pointF) {
        float[] matrixValue = new float[9];
        matrix.getValues(matrixValue);
        PointF newPointF = new PointF();
        newPointF.x = pointF.x * matrixValue[0] + pointF.y * matrixValue[1] + matrixValue[2];
        newPointF.y = pointF.x * matrixValue[3] + pointF.y * matrixValue[4] + matrixValue[5];
        return newPointF;
    }

    private float min(float f1, float f2, float f3, float f4) {
        return Math.min(f1, Math.min(f2, Math.min(f3, f4)));
    }

    private float max(float f1, float f2, float f3, float f4) {
        return Math.max(f1, Math.max(f2, Math.max(f3, f4)));
    }

    /**
     * Axis-aligned bounding box of the four transformed corners; as a side effect it refreshes the
     * corner fields.
     */
    private RectF getRect(Matrix matrix) {
        updatePointF(matrix);
        PointF leftTopPointF = new PointF();
        PointF rightBottomPointF = new PointF();
        leftTopPointF.x = min(leftTop.x, leftBottom.x, rightTop.x, rightBottom.x);
        leftTopPointF.y = min(leftTop.y, leftBottom.y, rightTop.y, rightBottom.y);
        rightBottomPointF.x = max(leftTop.x, leftBottom.x, rightTop.x, rightBottom.x);
        rightBottomPointF.y = max(leftTop.y, leftBottom.y, rightTop.y, rightBottom.y);
        return new RectF(leftTopPointF.x, leftTopPointF.y, rightBottomPointF.x, rightBottomPointF.y);
    }

    private void updatePointF(Matrix matrix) {
        leftTop = getPointF(matrix, new PointF(0, 0));
        rightTop = getPointF(matrix, new PointF(imageWidth, 0));
        leftBottom = getPointF(matrix, new PointF(0, imageHeight));
        rightBottom = getPointF(matrix, new PointF(imageWidth, imageHeight));
    }

    // 触碰两点间距离
    private float getDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    // 两指连线的角度
    private float getRotation(MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        if (Math.abs(delta_x) < (0.000001)) {
            if (event.getY(0) > event.getY(1)) return 90;
            else return 270;
        }
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    // 取手势中心点
    private PointF getCenterPointFWithFinger(MotionEvent event) {
        float x = (event.getX(0) + event.getX(1)) / 2;
        float y = (event.getY(0) + event.getY(1)) / 2;
        return new PointF(x, y);
    }

    /**
     * A null bitmap returns early, so the previous size, lock state and matrices stay as they
     * were. Otherwise it records the size, clears isSetting so the next draw rebuilds the
     * placements, and unlocks touch.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        if (bitmap == null) return;
        this.imageWidth = bitmap.getWidth();
        this.imageHeight = bitmap.getHeight();
        isSetting = false;
        initData();
        setLock(false);
        ClickObserver.add(this, null);
    }

    /**
     * The upper bound is never below the double-tap zoom (fit scale times crop scale), so a
     * double-tapped image is not shrunk back by adjust().
     */
    private float getMaxScale(boolean isHorizontalPlacing) {
        if (isHorizontalPlacing)
            return Math.max(maxScale, insideHorizontalScale * cropHorizontalScale);
        else
            return Math.max(maxScale, insideVerticalScale * cropVerticalScale);
    }

    /**
     * The lower bound is the smaller of the fit scale and originScale, so a fitted image is never
     * enlarged by adjust().
     */
    private float getMinScale(boolean isHorizontalPlacing) {
        if (isHorizontalPlacing) return Math.min(insideHorizontalScale, originScale);
        else return Math.min(insideVerticalScale, originScale);
    }

    /**
     * Jumps straight to the fitted placement without animation.
     */
    public void init() {
        matrix.set(startMatrix);
        setImageMatrix(startMatrix);
    }

    /**
     * Animates from the current matrix to the fitted placement and stores the target right away.
     */
    public void initForAnimation() {
        AnimationFactory.matrixAnimation(context, this, matrix, startMatrix);
        matrix.set(startMatrix);
    }

    public void setAction(Action action) {
        this.action = action;
    }

    /**
     * With left true, a point counts as past the edge if x ≤ view width; with left false, if x ≥
     * 0.
     */
    private boolean isOverEdge(float x, boolean left) {
        return left ? !(x > ((float) getWidth())) : !(x < 0f);
    }

    /**
     * Picks the rest placement nearest the angle: below 45 or from 315 gives startMatrix, [45,135)
     * gives matrix_90, [135,225) gives matrix_180, and [225,315) gives matrix_270. Example: 100°
     * gives matrix_90.
     */
    public Matrix rotate() {
        return angle < 45f ? startMatrix : (angle < 45.0f || angle >= 135.0f) ? (angle < 135.0f || angle >= 225.0f) ? (angle < 225.0f || angle >= 315.0f) ? startMatrix : matrix_270 : matrix_180 : matrix_90;
    }

    private boolean isHorizontalOrVertical() {
        return isHorizontal() | isVertical();
    }

    /**
     * Only exact right angles (within 1e-6) count, so any leftover twist sends adjust() to the
     * rotate() branch.
     */
    private boolean isHorizontal() {
        return Math.abs(angle - 0f) < 0.000001 || Math.abs(angle - 180f) < 0.000001;
    }

    private boolean isVertical() {
        return Math.abs(angle - 90f) < 0.000001 || Math.abs(angle - 270f) < 0.000001;
    }

    /**
     * At a right angle, the scale is first clamped around the image center, then a translation is
     * computed per axis. An image smaller than the view is centered; a larger one has any gap at
     * an edge closed.
     */
    private Matrix adjust(Matrix inputMatrix) {
        Matrix matrix = new Matrix();
        if (isHorizontalOrVertical()) {
            matrix.set(inputMatrix);
            boolean isHorizontal = Math.abs(angle - 0f) < 0.000001 || Math.abs(angle - 180f) < 0.000001;
            float minScale = getMinScale(isHorizontal);
            float maxScale = getMaxScale(isHorizontal);
            float tempScale = 1f;
            if (scale < minScale) {
                tempScale = minScale / scale;
                matrix.postScale(tempScale, tempScale, center.x, center.y);
            } else if (scale > maxScale) {
                tempScale = maxScale / scale;
                matrix.postScale(tempScale, tempScale, center.x, center.y);
            }
            update(matrix);
            RectF imageRect = getRect(matrix);
            float imageWidth = imageRect.right - imageRect.left;
            float imageHeight = imageRect.bottom - imageRect.top;
            int viewWidth = getWidth();
            // Before layout the view reports 0, so device dimensions stand in.
            if (viewWidth == 0 && context != null) {
                viewWidth = Utils.getDeviceWidth(context);
            }
            int viewHeight = getHeight();
            if (viewHeight == 0 && context != null) {
                viewHeight = Utils.getDeviceHeight(context) - Utils.getStatusBarHeight(context);
            }
            float x = 1f;
            float y = 1f;
            // Example with view width 1080: left 100, right 500 (width 400) gives x = 580 - 340 =
            // 240, centering it at 340..740. Left 100, right 1300 gives x = -100, aligning the
            // left edge to 0.
            if (imageRect.left > 0) {
                if (imageRect.right - viewWidth < imageRect.left) {
                    x = -(imageRect.right - viewWidth) - (viewWidth - imageWidth) / 2;
                } else {
                    x = -imageRect.left;
                }
            } else if (imageRect.right < viewWidth) {
                if (Math.abs(imageRect.left) < viewWidth - imageRect.right) {
                    x = Math.abs(imageRect.left) + (viewWidth - imageWidth) / 2;
                } else {
                    x = viewWidth - imageRect.right;
                }
            }
            if (imageRect.top > 0) {
                if (imageRect.bottom - viewHeight < imageRect.top) {
                    y = -(imageRect.bottom - viewHeight) - (viewHeight - imageHeight) / 2;
                } else {
                    y = -imageRect.top;
                }
            } else if (imageRect.bottom < viewHeight) {
                if (Math.abs(imageRect.top) < viewHeight - imageRect.bottom) {
                    y = Math.abs(imageRect.top) + (viewHeight - imageHeight) / 2;
                } else {
                    y = viewHeight - imageRect.bottom;
                }
            }
            matrix.postTranslate(x, y);
        } else {
            // Off-angle images drop their zoom and offset and return to the nearest fitted
            // placement.
            matrix = rotate();
        }
        return matrix;
    }

    /**
     * Returns true if any corner of the image lies beyond the right edge (left true) or the left
     * edge (left false), meaning there is still content to scroll to.
     */
    public boolean canScrolled(boolean left) {
        float point;
        float[] value = new float[9];
        matrix.getValues(value);
        boolean result = true;
        point = value[0] * 0 + value[1] * 0 + value[2];
        result = isOverEdge(point, left) & result;
        point = value[0] * 0 + value[1] * imageHeight + value[2];
        result = isOverEdge(point, left) & result;
        point = value[0] * imageWidth + value[1] * 0 + value[2];
        result = isOverEdge(point, left) & result;
        point = value[0] * imageWidth + value[1] * imageHeight + value[2];
        result = isOverEdge(point, left) & result;
        return !result;
    }

    /**
     * The angle and length of the transformed top edge give angle and scale. For matrix_90 with
     * scale s, the edge vector is (0, s·imageWidth), so angle is 90 and scale is s. The
     * transformed image midpoint becomes center.
     */
    public void update(Matrix matrix) {
        float[] value = new float[9];
        matrix.getValues(value);
        float angle = (float) Math.toDegrees(Math.atan2(value[3] * imageWidth + value[4] * 0 + value[5] - value[5],
                value[0] * imageWidth + value[1] * 0 + value[2] - value[2]));
        if (angle < 0) angle += 360f;
        this.angle = angle;
        this.scale = (float) Math.sqrt((value[0] * imageWidth + value[1] * 0 + value[2] - value[2]) *
                (value[0] * imageWidth + value[1] * 0 + value[2] - value[2]) +
                (value[3] * imageWidth + value[4] * 0 + value[5] - value[5]) *
                        (value[3] * imageWidth + value[4] * 0 + value[5] - value[5])) / imageWidth;
        float x = value[0] * (imageWidth / 2f) + value[1] * (imageHeight / 2f) + value[2];
        float y = value[3] * (imageWidth / 2f) + value[4] * (imageHeight / 2f) + value[5];
        this.center.x = x;
        this.center.y = y;
    }

    @Override
    public void setSelect(boolean isSelect) {

    }

    @Override
    public void setBitmap(Bitmap bitmap, boolean animation) {
        setImageBitmap(bitmap);
        if (animation) {
            AnimationFactory.setAlphaIn(this, 300);
        }
    }

    /**
     * Drawables are shown with CENTER_INSIDE instead of the gesture matrix. Only single clicks,
     * via ClickObserver, reach action; double and long clicks are not handled.
     */
    @Override
    public void setDrawable(Drawable drawable) {
        setScaleType(ScaleType.CENTER_INSIDE);
        setImageDrawable(drawable);
        ClickObserver.add(this, new ClickObserver.Action() {
            @Override
            public void onClick(View view) {
                if (action != null) {
                    action.onClick();
                }
            }

            @Override
            public int clickOptionType() {
                return 0;
            }

            @Override
            public void onDoubleClick(View view) {

            }

            @Override
            public void onLongClick(View view, boolean fingerUp) {

            }
        });
    }

    public int getPosition() {
        return this.position;
    }

    public void setPosition(int index) {
        this.position = index;
    }

    @Override
    public String getUri() {
        return path;
    }

    @Override
    public void setUri(String path) {
        this.path = path;
    }

    /**
     * Builds all placements for a view of the given size. The fit scale makes the image touch the
     * view on one axis, and the crop scale is the extra zoom that also fills the other axis.
     */
    private void initForWidthAndHeight(int width, int height) {
        this.setScaleType(ScaleType.MATRIX);
        center = new PointF((float) width / 2, (float) height / 2);
        float[] matrixValue = {1f, 0, 0, 0, 1f, 0, 0, 0, 1f};
        float scale;
        float cropScale;
        float w;
        float h;
        // Compares aspect ratios by cross-multiplying. Example: a 2000×1000 image in a 1000×1500
        // view is relatively wider, so scale is 0.5, giving 1000×500, and cropScale is 1500/500 =
        // 3.
        if (imageWidth * height >= imageHeight * width) {
            scale = width * 1.0f / imageWidth;
            w = width;
            h = imageHeight * scale;
            cropScale = height / h;
        } else {
            scale = height * 1.0f / imageHeight;
            w = imageWidth * scale;
            h = height;
            cropScale = width / w;
        }

        insideHorizontalScale = scale;
        cropHorizontalScale = cropScale;
        // With that example and a one-dp size of 3px, originScale is min(0.4167, 3) = 0.4167 and
        // maxScale is 1.25, while getMaxScale(true) returns max(1.25, 0.5·3) = 1.5.
        originScale = Math.min(scale * 5 / 6, ONE_DP);
        maxScale = originScale * 3;

        startMatrix.setValues(matrixValue);
        startMatrix.postScale(scale, scale, 0, 0);
        startMatrix.postTranslate((width - w) / 2, (height - h) / 2);

        // The live matrix starts at the fitted placement, and update() sets angle 0, the fit scale
        // and the center from it.
        matrix.set(startMatrix);
        update(startMatrix);

        matrix_180.setValues(matrixValue);
        matrix_180.postScale(scale, scale, 0, 0);
        matrix_180.postRotate(180f, 0, 0);
        // Rotating 180° about the origin puts the image at (-w,-h)..(0,0); shifting by half of
        // (w+width, h+height) centers it in the view.
        matrix_180.postTranslate((w + width) / 2, (h + height) / 2);

        // Rotated a quarter turn, the image is imageHeight wide and imageWidth tall, and the
        // aspect test uses those swapped sides. Example: a 2000×1000 image in 1000×1500 gives s =
        // 1500/2000 = 0.75 (750×1500) and s2 = 1000/750 ≈ 1.33.
        float s = height * imageHeight >= width * imageWidth ? width * 1.0f / imageHeight : height * 1.0f / imageWidth;
        float s2 = height * imageHeight >= width * imageWidth ? height / (s * imageWidth) : width / (s * imageHeight);
        insideVerticalScale = s;
        cropVerticalScale = s2;

        matrix_90.setValues(matrixValue);
        matrix_90.postScale(s, s, 0, 0);
        matrix_90.postRotate(90f, 0, 0);
        // A +90° turn about the origin maps (x,y) to (-y,x), so the image spans x in
        // [-s·imageHeight, 0]; the translation moves that span to the center.
        matrix_90.postTranslate((width + s * imageHeight) / 2, (height - s * imageWidth) / 2);

        matrix_270.setValues(matrixValue);
        matrix_270.postScale(s, s, 0, 0);
        matrix_270.postRotate(-90f, 0, 0);
        // A -90° turn maps (x,y) to (y,-x), so the image spans y in [-s·imageWidth, 0] before this
        // centering shift.
        matrix_270.postTranslate((width - s * imageHeight) / 2, (height + s * imageWidth) / 2);
        setImageMatrix(startMatrix);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Runs the setup once per bitmap, on the first draw that has a known image size, when
        // getWidth and getHeight reflect the laid-out view.
        if (!isSetting && imageWidth > 0 && imageHeight > 0) {
            isSetting = true;
            initForWidthAndHeight(getWidth(), getHeight());
        }
        // Any exception thrown while drawing is discarded rather than passed up from onDraw.
        try {
            super.onDraw(canvas);
        } catch (Exception ignore) {
        }
    }

    /**
     * Callbacks from the gestures. onClick fires 300ms after an unpaired tap and onLongClick after
     * a 600ms still hold. onMoveDown gets 0..70 while pulling, then 0 or 71 on release.
     */
    public interface Action {
        void onClick();

        void onLongClick();

        void onMoveDown(int percent);
    }

}

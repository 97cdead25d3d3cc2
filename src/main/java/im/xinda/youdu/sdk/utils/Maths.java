/*
 * Computes the straight-line distance between two points given as PointF objects or raw
 * coordinates; for example, (0,0) and (3,4) are 5 apart.
 */
package im.xinda.youdu.sdk.utils;

import android.graphics.PointF;

public class Maths {
    public static float getDistance(PointF a, PointF b) {
        return getDistance(a.x, a.y, b.x, b.y);
    }

    public static float getDistance(PointF a, float x, float y) {
        return getDistance(a.x, a.y, x, y);
    }

    public static float getDistance(float ax, float ay, float bx, float by) {
        float x = ax - bx;
        float y = ay - by;
        return (float) Math.sqrt(x * x + y * y);
    }

}

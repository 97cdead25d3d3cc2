/*
 * Resource and unit-conversion helpers that all read from the shared YDApiClient.context rather
 * than a passed-in context.
 */
package im.xinda.youdu.sdk.utils

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import androidx.annotation.ArrayRes
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat

import im.xinda.youdu.sdk.impl.YDApiClient

fun getString(
    @StringRes resId: Int,
    vararg values: Any
): String {
    return LanguageUtil.getString(YDApiClient.context, resId, *values)
}

fun getStringArray(
    @ArrayRes resId: Int
): Array<String> {
    return YDApiClient.context.resources.getStringArray(resId)
}

fun getDrawable(
    @DrawableRes resId: Int
): Drawable {
    // The non-null assertion throws if the drawable lookup returns null.
    return ContextCompat.getDrawable(YDApiClient.context, resId)!!
}

fun getBitmap(
    @DrawableRes resId: Int
): Bitmap {
    // The cast throws if the resource is not a bitmap drawable, such as a vector or shape.
    val drawable = ContextCompat.getDrawable(YDApiClient.context, resId) as BitmapDrawable
    return drawable.bitmap
}


fun getColor(
    @ColorRes resId: Int
): Int {
    return ContextCompat.getColor(YDApiClient.context, resId)
}

fun getDimension(
    @DimenRes resId: Int
): Float {
    return YDApiClient.context.resources.getDimension(resId)
}

fun dip2px(
    dpValue: Float
): Int {
    val scale = YDApiClient.context.resources.displayMetrics.density
    // Adding 0.5 before truncating rounds to the nearest pixel: at density 2.75, 10dp gives 27.5 +
    // 0.5, so 28 px.
    return (dpValue * scale + 0.5f).toInt()
}

fun px2dip(
    pxValue: Float
): Int {
    val scale = YDApiClient.context
        .resources.displayMetrics.density
    // The same rounding in reverse: 28 px at density 2.75 gives about 10.18 + 0.5, truncated to 10
    // dp.
    return (pxValue / scale + 0.5f).toInt()
}

fun px2sp(
    pxValue: Float
): Int {
    // scaledDensity follows the user's font-size setting, so sp results differ from dp ones when
    // text is scaled.
    val scalableDensity =
        YDApiClient.context.resources.displayMetrics.scaledDensity
    return (pxValue / scalableDensity + 0.5f).toInt()
}

fun sp2px(
    spValue: Float
): Int {
    val scalableDensity =
        YDApiClient.context.resources.displayMetrics.scaledDensity
    return (spValue * scalableDensity + 0.5f).toInt()
}

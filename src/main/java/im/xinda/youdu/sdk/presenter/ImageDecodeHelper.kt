/*
 * Interface that supplies a save directory and maps an original Point to an output Point.
 */
package im.xinda.youdu.sdk.presenter

import android.graphics.Point

interface ImageDecodeHelper {


    fun getSaveDir():String


    fun getOutPoint(original:Point):Point
}

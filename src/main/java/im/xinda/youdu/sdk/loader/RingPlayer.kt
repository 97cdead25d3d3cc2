/*
 * Plays either the incoming-call ring in a loop, with optional repeating vibration, or a one-shot
 * closing tone, through one reused MediaPlayer. The play and end paths both go through start,
 * which reloads the data source only when the resource changes. After release nulls the player,
 * the later null-safe calls do nothing.
 */
package im.xinda.youdu.sdk.loader

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.MediaPlayer
import android.os.Vibrator
import im.xinda.youdu.sdk.R
import im.xinda.youdu.sdk.impl.YDApiClient

class RingPlayer : MediaPlayer.OnErrorListener {
    var mp: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    /**
     * Resource currently loaded. It starts at 0, so the first start always loads, and it stays
     * unchanged if loading fails.
     */
    private var resId: Int = 0

    init {
        mp = MediaPlayer()
        vibrator = YDApiClient.getContext().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
    }

    private fun setDataSource(resId: Int): RingPlayer {
        val resources = YDApiClient.getContext().resources
        val afd: AssetFileDescriptor = resources.openRawResourceFd(resId)
        try {
            mp?.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            this.resId = resId
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            afd.close()
        }
        return this
    }

    private fun setVibrate(pattern: LongArray, repeat: Int) {
        if (vibrator?.hasVibrator() == true) {
            vibrator?.vibrate(pattern, repeat)
        }
    }

    private fun prepare() {
        mp?.prepare()
    }

    private fun start(resId: Int, looper: Boolean) {
        if (mp?.isPlaying == true) {
            mp?.stop()
        }
        // Reset and reload only when the resource switches, for example from ring to close tone.
        // Replaying the same tone just prepares again.
        if (this.resId != resId) {
            mp?.reset()
            setDataSource(resId)
        }
        prepare()
        mp?.isLooping = looper
        mp?.start()
        mp?.seekTo(0)
    }

    fun playIfStopped(vibrate: Boolean) {
        val isPlaying = mp?.isPlaying ?: false
        // Also restarts when the close tone is the loaded resource, even while it is playing.
        if (!isPlaying || resId != R.raw.phonering) {
            play(vibrate)
        }
    }

    fun play(vibrate: Boolean) {
        start(R.raw.phonering, true)
        if(vibrate){
            // Repeat index 0 loops the one-second on/off pattern until stop, or the close tone's
            // completion, cancels it.
            setVibrate(longArrayOf(1000, 1000), 0)
        }
        // Clears any completion listener left behind by end.
        mp?.setOnCompletionListener(null)
    }

    fun stop() {
        if (mp?.isPlaying == true) {
            mp?.stop()
        }
        // Returns early when no vibrator service was obtained.
        val hasVibrator= vibrator?.hasVibrator()?:return
        if(hasVibrator){
            vibrator?.cancel()
        }
    }

    fun end(listener: MediaPlayer.OnCompletionListener?) {
        start(R.raw.phone_ringclose, false)
        mp?.setOnCompletionListener { mp ->
            if (vibrator?.hasVibrator() == true) {
                vibrator?.cancel()
            }
            listener?.onCompletion(mp)
        }
    }

    fun release() {
        mp?.release()
        mp = null
    }

    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        return true
    }

    val isRinging: Boolean?
        get() = if (mp != null) mp!!.isPlaying else null
}

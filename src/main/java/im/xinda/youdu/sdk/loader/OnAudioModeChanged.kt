/*
 * Callback that receives both the previous and the new AudioSpeaker mode.
 */
package im.xinda.youdu.sdk.loader

interface OnAudioModeChanged {
    fun onModeChanged(lastMode: AudioSpeaker.Mode, mode: AudioSpeaker.Mode): Boolean
}

/*
 * Gives tap feedback: an optional 100 ms vibration, then a beep loaded once when the player is
 * built, with no beep if the context was null.
 */
package app.camera2

import android.content.Context
import android.media.MediaPlayer
import android.os.Vibrator
import p.niska.core.R

@Suppress("SameParameterValue")
class FeedbackPlayer(private var context: Context?) {
    var mediaPlayer: MediaPlayer? = null

    init {
        context?.let {
            mediaPlayer = MediaPlayer.create(it, R.raw.certieye_beep)
        }
    }

    fun playFeedback(vibrate: Boolean = true) {
        try {
            if (vibrate) {
                val v = context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                v.vibrate(100)
            }
            // A beep that is still sounding is rewound to zero so it restarts, and any failure,
            // including the vibrator lookup, is swallowed.
            if (mediaPlayer?.isPlaying == true) {
                mediaPlayer?.seekTo(0)
            } else {
                mediaPlayer?.start()
            }
        } catch (e: Exception) {
        }
    }
}

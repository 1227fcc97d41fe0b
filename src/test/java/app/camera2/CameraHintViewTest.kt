/*
 * This test checks CameraHintView: a hint is shown, the processing text from
 * updateProgressState(false) replaces it, and the same hint key is asked for again. That repeated
 * showHint must bring the hint's text back.
 */
package app.camera2

import android.app.Activity
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import p.niska.core.R

@RunWith(RobolectricTestRunner::class)
class CameraHintViewTest {
    @Test
    fun aHintReplacedByTheProgressTextComesBackWhenAskedForAgain() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val hints = CameraHintView(activity)
        val text = hints.findViewById<TextView>(R.id.hints_text)!!
        // The key "PAN_LEFT" resolves to the cameramsg_pan_left string, as the last assertion
        // checks.
        hints.showHint("PAN_LEFT")
        hints.updateProgressState(false)
        assertEquals(activity.getString(R.string.camera_txt_processing), text.text)
        hints.showHint("PAN_LEFT")
        assertEquals(activity.getString(R.string.cameramsg_pan_left), text.text)
    }
}

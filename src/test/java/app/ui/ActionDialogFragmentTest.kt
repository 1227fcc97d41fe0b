/*
 * Checks ActionDialogFragment, which is built from a layout id, a callback that receives the
 * inflated view, and actions bound to view ids. A click on an action's view should call that
 * action with the view id, call the dismiss listener and remove the fragment. The second test
 * recreates the activity with the dialog showing. It expects the restored fragment, which was
 * built without create's arguments, to be gone rather than to crash.
 */
package app.ui

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import p.niska.core.R

@RunWith(RobolectricTestRunner::class)
class ActionDialogFragmentTest {
    @Test
    fun torchOffAlertRunsTheClickedActionAfterDismissing() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val clicked = mutableListOf<Int>()
        var prepared: View? = null
        var dismissed = false
        val dialog = ActionDialogFragment.create(R.layout.layout_off_ctw, { view, _ -> prepared = view },
            ActionDialogFragment.Action(R.id.off_torch_retry_button) { _, id -> clicked.add(id) },
            ActionDialogFragment.Action(R.id.off_torch_off) { _, id -> clicked.add(id) })
        dialog.dismissListener = android.content.DialogInterface.OnDismissListener { dismissed = true }
        dialog.show(activity.supportFragmentManager, "showTorchOffAlert")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(dialog.dialog!!.isShowing)
        // The button is looked up in the view passed to the prepare callback, which shows that
        // this callback receives the dialog's own content.
        val off = prepared!!.findViewById<View>(R.id.off_torch_off)!!
        assertTrue(off.isShown)

        off.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Only the clicked action ran; the retry action was not called.
        assertEquals(listOf(R.id.off_torch_off), clicked)
        assertTrue(dismissed)
        // After the looper idles, the fragment has been removed as well as dismissed.
        assertFalse(dialog.isAdded)
    }

    @Test
    fun aDialogRecreatedWithoutItsLayoutAndActionsClosesInsteadOfCrashing() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        ActionDialogFragment.create(R.layout.layout_off_ctw, { _, _ -> }).show(controller.get().supportFragmentManager, "showTorchOffAlert")
        shadowOf(Looper.getMainLooper()).idle()
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        // After recreation, no fragment with the dialog's tag is left in the new activity's
        // manager.
        assertNull(controller.get().supportFragmentManager.findFragmentByTag("showTorchOffAlert"))
    }
}

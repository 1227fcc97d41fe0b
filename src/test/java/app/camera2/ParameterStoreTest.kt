/*
 * Checks how ParameterStore turns the camera's "-values" lists into choices. The parameters are
 * read the way the adaptor reads them: the Robolectric camera's parameters sit behind a
 * CommonCamera.Parameters proxy through CommonInvocationHandler. A key is left out when its values
 * list is empty or when it has no current value. A later update refreshes the current value but
 * keeps the first list of choices. Every updateParameters call notifies observers.
 */
package app.camera2

import android.hardware.Camera
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import p.niska.reflection.CommonCamera
import p.niska.reflection.CommonInvocationHandler
import java.lang.reflect.Proxy

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class ParameterStoreTest {
    @Test
    fun valuesListsBecomeChoicesWithTheirCurrentValue() {
        val camera = Camera.open()
        val real = camera.parameters
        // Reached as the camera adaptor reaches them: through a proxy of CommonCamera.Parameters.
        val parameters = Proxy.newProxyInstance(CommonCamera.Parameters::class.java.classLoader, arrayOf(CommonCamera.Parameters::class.java),
            CommonInvocationHandler(real, Camera::class.java)) as CommonCamera.Parameters
        real.set("flash-mode-values", "off,on,torch")
        real.set("flash-mode", "off")
        real.set("scene-mode-values", "")
        real.set("scene-mode", "auto")
        real.set("antibanding-values", "50hz,60hz")

        val store = ParameterStore()
        var notified = 0
        store.addObserver { _, _ -> notified++ }
        store.updateParameters(parameters)
        assertEquals(listOf("off", "on", "torch"), store.parameters["flash-mode"]!!.possiableValues)
        assertEquals("off", store.parameters["flash-mode"]!!.currentValue)
        // The values list for scene mode is empty, so it gets no entry even though it has a
        // current value.
        assertFalse(store.parameters.containsKey("scene-mode"))
        // Antibanding has a values list but no current value, so it is also left out.
        assertFalse(store.parameters.containsKey("antibanding"))

        real.set("flash-mode", "torch")
        real.set("flash-mode-values", "off,torch")
        store.updateParameters(parameters)
        assertEquals("torch", store.parameters["flash-mode"]!!.currentValue)
        // The values list shrank to off,torch, but the stored choices still hold all three.
        assertEquals(listOf("off", "on", "torch"), store.parameters["flash-mode"]!!.possiableValues)
        store.updateParameters(parameters)
        // There are three notifications for three updates, including the third update, which
        // changed nothing.
        assertEquals(3, notified)
    }
}

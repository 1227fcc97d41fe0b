/*
 * Checks that the reflective proxy handlers forward calls. CommonInvocationHandler routes a
 * CommonCamera.Parameters call to the same-named method of the wrapped object and rethrows that
 * method's exception as it is. CommonStaticInvocationHandler calls a static method of its class.
 */
package p.niska.reflection

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy

/** A wrapped class as a vendor's camera parameters would be: Kotlin's List<String> parameter has no wildcard. */
class SceneModeParameters {
    var sceneModes: List<String>? = null
    fun setSupportedSceneModes(value: List<String>) { sceneModes = value }
    /**
     * Always throws, so the test can check how exceptions pass through the proxy.
     */
    fun getFocusMode(): String = throw IllegalStateException("camera released")
}

interface Collector {
    fun gc()
}

@RunWith(RobolectricTestRunner::class)
class InvocationHandlerTest {
    @Test
    fun callsReachTheWrappedMethodAndItsExceptionComesBack() {
        val wrapped = SceneModeParameters()
        val parameters = Proxy.newProxyInstance(CommonCamera.Parameters::class.java.classLoader, arrayOf(CommonCamera.Parameters::class.java),
            CommonInvocationHandler(wrapped, SceneModeParameters::class.java)) as CommonCamera.Parameters
        // A MutableList is passed, and it must still match the wrapped method's List<String>
        // parameter.
        parameters.setSupportedSceneModes(mutableListOf("auto", "night"))
        assertEquals(listOf("auto", "night"), wrapped.sceneModes)
        // The exception arrives as itself, not wrapped in an InvocationTargetException.
        assertThrows(IllegalStateException::class.java) { parameters.getFocusMode() }

        // A static void method answers null.
        val static = CommonStaticInvocationHandler(System::class.java)
        // The Method comes from Collector, not System, so the handler must find System.gc by name.
        assertNull(static.invoke(null, Collector::class.java.getMethod("gc"), null))
    }
}

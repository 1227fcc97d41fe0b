package app.camera2

import android.hardware.camera2.CameraDevice
import android.hardware.camera2.params.OutputConfiguration
import android.os.Build
import android.util.Log
import android.view.Surface
import dalvik.system.PathClassLoader
import java.io.File
import java.lang.reflect.Method

/**
 * Helper class for Samsung Camera2 extensions using reflection to access scamera_sdk_util.jar
 */
object SamsungCameraHelper {
    private const val HELPER_CLASS_NAME = "com.samsung.android.sdk.camera.impl.internal.CustomInterfaceHelper"
    
    private var setParameterMethod: Method? = null
    private var createConfigMethod: Method? = null
    
    init {
        val jarPath = "/system/framework/scamera_sdk_util.jar"
        // Lookup runs only when the jar exists and on API 28 or later. Otherwise both methods stay
        // null and every call below does nothing.
        if (File(jarPath).exists() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The parent is the loader that defined Log, so framework classes resolve there rather
            // than through the app loader.
            val loader = PathClassLoader(jarPath, Log::class.java.classLoader)
            // Each method is looked up on its own, so one missing method does not hide the other
            try {
                setParameterMethod = Class.forName(HELPER_CLASS_NAME, true, loader)
                    .getMethod("setSamsungParameter", CameraDevice::class.java, String::class.java)
            } catch (e: Exception) {
                // Class or method not found, fallback to no-op
            }
            try {
                createConfigMethod = Class.forName(HELPER_CLASS_NAME, true, loader).getMethod("createOutputConfiguration", 
                    Int::class.javaPrimitiveType, Surface::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
            } catch (e: Exception) {
                // Class or method not found, fallback to no-op
            }
        }
    }

    /**
     * Creates an OutputConfiguration, preferring the hidden four-argument constructor.
     */
    fun createConfiguration(surface: Surface, name: String, option: Int): OutputConfiguration {
        // Any reflection failure falls back to the public one-argument constructor.
        try {
            // Attempt to use the hidden four-argument constructor
            val constructor = OutputConfiguration::class.java.getConstructor(
                Int::class.javaPrimitiveType, Surface::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
            return constructor.newInstance(-1, surface, 0, option)
        } catch (e: Exception) {
            // Fallback to standard public API
            return OutputConfiguration(surface)
        }
    }

    /**
     * Sets Samsung specific camera parameters via reflection.
     */
    fun setParameters(device: CameraDevice, parameters: String) {
        // When the lookup failed, this silently does nothing. Invocation errors are swallowed too,
        // so callers never learn whether parameters were applied.
        setParameterMethod?.let {
            try {
                // The receiver is null because the helper method is called as a static method.
                it.invoke(null, device, parameters)
            } catch (e: Exception) {
                // Failed to set parameter
            }
        }
    }

    /**
     * Applies the default Samsung parameter sets, first-entrance pass first.
     */
    fun applyDefaultParameters(device: CameraDevice) {
        // The two strings differ only in first-entrance and shootingmode. They are sent in this
        // order, each as one semicolon-terminated string.
        setParameters(device, "first-entrance=true;samsungcamera=true;factorytest=false;shootingmode=0;recording-fps=0;sw-vdis=false;video-beautyface=false;vtmode=0;operation_mode=none;ssm_shot_mode=0;recording_dr_mode=sdr;sw-super_vdis=false;stream_type=0;")
        setParameters(device, "first-entrance=false;samsungcamera=true;factorytest=false;shootingmode=1;recording-fps=0;sw-vdis=false;video-beautyface=false;vtmode=0;operation_mode=none;ssm_shot_mode=0;recording_dr_mode=sdr;sw-super_vdis=false;stream_type=0;")
    }
}

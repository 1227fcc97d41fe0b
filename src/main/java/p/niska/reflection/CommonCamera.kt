/*
 * Declares the camera API that callers code against; nothing here implements it except the Size
 * and Area factories. Each proxy call is matched to the concrete object by method name and
 * parameter types. Types nested in CommonCamera are remapped to same-named types under the
 * concrete class's outermost class, so names and signatures here must match methods there. Values
 * converted toward these interfaces become proxies. Toward the concrete side, callbacks become
 * proxies, while Size and Area, as ObjectInterface, are rebuilt by constructor when the matching
 * type there is a class.
 */
package p.niska.reflection

import android.graphics.Rect
import android.graphics.SurfaceTexture

import java.io.IOException

interface CommonCamera : ClassInterface {

    interface Size : ObjectInterface {
        fun getWidth(): Int
        fun setWidth(width: Int)
        fun getHeight(): Int
        fun setHeight(height: Int)

        companion object {
            val constructorFields = arrayOf<Class<*>>(Int::class.java, Int::class.java)

            // Takes height first but passes width first: Size(480, 640) gives fieldValues (640,
            // 480), so the target needs a public (int, int) constructor taking width, then height.
            operator fun invoke(a_height: Int, a_width: Int) = object : Size {
                private var height: Int = a_height
                private var width: Int = a_width

                override fun constructorFields() = this@Companion.constructorFields

                override fun fieldValues() = arrayOf<Any?>(getWidth(), getHeight())

                override fun getWidth() = width

                override fun setWidth(width: Int) {
                    this.width = width
                }

                override fun getHeight() = height

                override fun setHeight(height: Int) {
                    this.height = height
                }

            }
        }
    }

    interface Area : ObjectInterface {
        var rect: Rect
        var weight: Int

        companion object {
            /**
             * The target needs a public (Rect, int) constructor, filled with rect and then weight;
             * the factory's second argument, a_width, is stored as weight.
             */
            val constructorFields = arrayOf<Class<*>>(Rect::class.java, Int::class.java)

            operator fun invoke(a_rect: Rect, a_width: Int) = object : Area {
                override var rect: Rect = a_rect
                override var weight: Int = a_width

                override fun constructorFields() = this@Companion.constructorFields

                override fun fieldValues() = arrayOf<Any?>(rect, weight)

            }
        }
    }

    /**
     * A method missing on the wrapped object is skipped and yields null, except that a
     * get-prefixed one reads a public field of the same name; a primitive getter such as getZoom
     * then makes the proxy throw NullPointerException, since null can't be unboxed.
     */
    interface Parameters : ClassInterface {

        fun setPreviewSize(width: Int, height: Int)

        fun setPreviewFormat(pixel_format: Int)

        fun getPreviewFormat(): Int

        fun setPreviewFrameRate(value: Int)

        fun setPictureSize(width: Int, height: Int)

        fun setPictureFormat(pixel_format: Int)

        fun getPictureFormat(): Int

        fun setJpegQuality(value: Int)

        fun setMaxExposureCompensation(maxExposureCompensation: Int)

        fun setMinExposureCompensation(minExposureCompensation: Int)

        fun setExposureCompensation(value: Int)

        /**
         * Each concrete element comes back as a Size proxy in a new list, so adding to or removing
         * from it doesn't change the wrapped parameters.
         */
        fun getSupportedPreviewSizes(): MutableList<Size>

        fun getZoom(): Int

        fun setZoom(value: Int)

        fun getExposureCompensation(): Int

        fun getMinExposureCompensation(): Int

        fun getMaxExposureCompensation(): Int

        fun getExposureCompensationStep(): Float

        fun getSupportedPreviewFrameRates(): List<Int>

        fun setSupportedPreviewFrameRates(supportedPreviewFrameRates: List<Int>)

        fun getSupportedPictureSizes(): List<Size>

        fun setFlashMode(value: String)

        fun getFlashMode(): String

        fun getSupportedFlashModes(): List<String>

        fun getFocusMode(): String

        fun getSupportedFocusModes(): List<String>

        fun setFocusMode(value: String)

        fun getMaxNumFocusAreas(): Int

        fun getFocusAreas(): MutableList<Area>

        /**
         * Each Area is converted toward the concrete side's Area type, through its (Rect, int)
         * constructor when that type is a class; an empty list is passed on unconverted.
         */
        fun setFocusAreas(value: List<Area>)

        fun getMeteringAreas(): List<Area>

        fun setMeteringAreas(value: List<Area>)

        fun getMaxNumMeteringAreas(): Int

        @JvmSuppressWildcards
        fun setSupportedSceneModes(value: MutableList<String>)

        fun setSceneMode(value: String)

        fun getSceneMode(): String

        fun getSupportedSceneModes(): MutableList<String>

        operator fun get(key: String): String

        fun getPreviewFrameRate(): Int

        fun getJpegQuality(): Int

        /**
         * The two set overloads are told apart by their declared parameter types, int or String,
         * not by the argument's runtime class, so a boxed Integer still reaches the concrete
         * set(String, int).
         */
        fun set(key: String, value: Int)

        fun set(key: String, value: String)

        fun getSupportedPictureFormats(): MutableList<Int>

        fun setWhiteBalance(value: String)

        fun getWhiteBalance(): String

        /**
         * The array passes through unconverted, so the concrete method fills the caller's own
         * array.
         */
        fun getFocusDistances(output: FloatArray)

        fun getHorizontalViewAngle(): Float

        fun flatten(): String
    }

    interface AutoFocusCallback {
        /**
         * When the concrete camera calls its callback proxy, the call lands on the overload here
         * with the same declared types, boolean or int, and the camera argument arrives wrapped as
         * CommonCamera.
         */
        @JvmSuppressWildcards
        fun onAutoFocus(success: Boolean, camera: CommonCamera)
        fun onAutoFocus(success: Int, camera: CommonCamera)
    }

    interface PictureCallback {
        fun onPictureTaken(data: ByteArray?, camera: CommonCamera)
    }

    interface ShutterCallback {
        fun onShutter()
    }

    interface PreviewCallback {
        fun onPreviewFrame(data: ByteArray?, camera: CommonCamera)
    }

    interface CameraSensorData : ClassInterface {
        fun getIso(): Short
        fun getExposureTime(): Long
        fun getExposureValue(): Short
        fun getDriverResolution(): Short

        fun getLensPositionCurrent(): Short

        fun getLensPositionMax(): Short

        fun getLensPositionMin(): Short
    }

    interface CameraSensorDataListener : InterfaceInterface {
        fun onCameraSensorData(cameraSensorData: CameraSensorData)
    }

    interface PhaseAutoFocusCallback {
        fun onPhaseAutoFocus(
                mode: Short, goalPos: Short, reliability: Short, lensPositionCurrent: Short, resDriver: Short
        )
    }

    interface OnPafResultListener {
        fun onPafResult(
                mode: Short, goalPos: Short, reliability: Short, lensPositionCurrent: Short, resDriver: Short
        )
    }

    interface PhaseAFCallback {
        fun onPhaseAF(
                mode: Short, goalPos: Short, reliability: Short, lensPositionCurrent: Short, resDriver: Short
        )
    }

    interface OnCameraCurrentSettingListener {
        fun onCameraCurrentSet(
                time: Long, mode: Short, goalPos: Short, reliability: Short, lensPositionCurrent: Short, resDriver: Short
        )
    }

    /**
     * For getStaticInstance: calls run with no receiver, so open and openLegacy must be public
     * static methods of the concrete class, and the camera they return is wrapped as CommonCamera.
     */
    interface Static {
        fun open(): CommonCamera
        fun openLegacy(cameraID: Int, halVersion: Int): CommonCamera
    }

    fun getParameters(): Parameters
    fun setCameraSensorDataListenerEnabled(enable: Boolean)

    fun startPreview()
    fun stopPreview()
    fun release()

    fun getFocusValue(): Int
    @Throws(IOException::class)
    fun setPreviewTexture(surfaceTexture: SurfaceTexture?)
    fun setDisplayOrientation(i: Int)
    fun setPreviewCallbackWithBuffer(cb: PreviewCallback?)
    /**
     * The callback is wrapped in a proxy of the concrete side's PreviewCallback when that type is
     * an interface, and its handler maps types the other way, so onPreviewFrame receives the
     * camera as a CommonCamera proxy.
     */
    fun setPreviewCallback(cb: PreviewCallback?)
    fun addCallbackBuffer(previewBuffer: ByteArray?)
    fun takePicture(shutter: ShutterCallback?, raw: PictureCallback?, jpeg: PictureCallback?)
    fun setParameters(parameters: Parameters?)
    fun autoFocus(cb: AutoFocusCallback?)
    fun unlock()
    fun reconnect()
    fun enableShutterSound(enabled: Boolean): Boolean
    fun startContinuousAutoFocus()
    fun cancelAutoFocus()
    fun setPhaseAutoFocusCallback(cv: PhaseAutoFocusCallback?)
    fun enablePafReuslt(enabled: Boolean)
    fun setOnPafResultListener(value: OnPafResultListener?)

    fun setOnCameraCurrentSettingListener(value: OnCameraCurrentSettingListener?)

    fun enableCurrentSet(enable: Boolean)

    fun setPhaseAFCallback(value: PhaseAFCallback?)

    fun setCameraSensorDataListener(value: CameraSensorDataListener?)

    fun setFocusPeakingEnabled(enable: Boolean)
}

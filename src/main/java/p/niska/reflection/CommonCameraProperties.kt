/*
 * Each val here forwards its read to the matching getter on the receiver. Each var also forwards
 * its assignment to the matching setter. No property keeps a value of its own, so every read calls
 * through to the wrapped object. The receivers are CommonCamera and its nested Parameters, Size
 * and CameraSensorData types.
 */
package p.niska.reflection

/*
 * Property access to CommonCamera's getters and setters, which the camera code reads and writes as
 * properties (camera.parameters, parameters.flashMode, ...), as it would on android.hardware.Camera.
 */

val CommonCamera.CameraSensorData.driverResolution: Short get() = getDriverResolution()
/**
 * The sensor readings are Shorts, except exposureTime, which is a Long. They are passed through
 * without scaling or conversion.
 */
val CommonCamera.CameraSensorData.exposureTime: Long get() = getExposureTime()
val CommonCamera.CameraSensorData.exposureValue: Short get() = getExposureValue()
val CommonCamera.CameraSensorData.iso: Short get() = getIso()
val CommonCamera.CameraSensorData.lensPositionCurrent: Short get() = getLensPositionCurrent()
val CommonCamera.CameraSensorData.lensPositionMax: Short get() = getLensPositionMax()
val CommonCamera.CameraSensorData.lensPositionMin: Short get() = getLensPositionMin()
/**
 * focusValue is read-only and is taken from the camera itself rather than from its Parameters.
 */
val CommonCamera.focusValue: Int get() = getFocusValue()
/**
 * Each read calls getParameters again and each assignment calls setParameters. Nothing is cached,
 * so two reads are two separate calls.
 */
var CommonCamera.parameters: CommonCamera.Parameters
    get() = getParameters()
    set(value) = setParameters(value)
/**
 * The current compensation, its minimum and its maximum can all be assigned, while the step
 * between values is read-only.
 */
var CommonCamera.Parameters.exposureCompensation: Int
    get() = getExposureCompensation()
    set(value) = setExposureCompensation(value)
val CommonCamera.Parameters.exposureCompensationStep: Float get() = getExposureCompensationStep()
var CommonCamera.Parameters.flashMode: String
    get() = getFlashMode()
    set(value) = setFlashMode(value)
/**
 * focusAreas is typed MutableList and meteringAreas is a read-only List. Each matches the getter
 * and setter types it forwards to.
 */
var CommonCamera.Parameters.focusAreas: MutableList<CommonCamera.Area>
    get() = getFocusAreas()
    set(value) = setFocusAreas(value)
var CommonCamera.Parameters.focusMode: String
    get() = getFocusMode()
    set(value) = setFocusMode(value)
val CommonCamera.Parameters.horizontalViewAngle: Float get() = getHorizontalViewAngle()
var CommonCamera.Parameters.jpegQuality: Int
    get() = getJpegQuality()
    set(value) = setJpegQuality(value)
var CommonCamera.Parameters.maxExposureCompensation: Int
    get() = getMaxExposureCompensation()
    set(value) = setMaxExposureCompensation(value)
/**
 * These maxima cap how many areas a caller should put into focusAreas and meteringAreas.
 */
val CommonCamera.Parameters.maxNumFocusAreas: Int get() = getMaxNumFocusAreas()
val CommonCamera.Parameters.maxNumMeteringAreas: Int get() = getMaxNumMeteringAreas()
var CommonCamera.Parameters.meteringAreas: List<CommonCamera.Area>
    get() = getMeteringAreas()
    set(value) = setMeteringAreas(value)
var CommonCamera.Parameters.minExposureCompensation: Int
    get() = getMinExposureCompensation()
    set(value) = setMinExposureCompensation(value)
var CommonCamera.Parameters.pictureFormat: Int
    get() = getPictureFormat()
    set(value) = setPictureFormat(value)
var CommonCamera.Parameters.previewFormat: Int
    get() = getPreviewFormat()
    set(value) = setPreviewFormat(value)
var CommonCamera.Parameters.previewFrameRate: Int
    get() = getPreviewFrameRate()
    set(value) = setPreviewFrameRate(value)
/**
 * Most supported-value lists are read-only. supportedPreviewFrameRates and supportedSceneModes are
 * vars whose assignments reach setters.
 */
val CommonCamera.Parameters.supportedFlashModes: List<String> get() = getSupportedFlashModes()
val CommonCamera.Parameters.supportedFocusModes: List<String> get() = getSupportedFocusModes()
val CommonCamera.Parameters.supportedPictureFormats: MutableList<Int> get() = getSupportedPictureFormats()
val CommonCamera.Parameters.supportedPictureSizes: List<CommonCamera.Size> get() = getSupportedPictureSizes()
var CommonCamera.Parameters.supportedPreviewFrameRates: List<Int>
    get() = getSupportedPreviewFrameRates()
    set(value) = setSupportedPreviewFrameRates(value)
val CommonCamera.Parameters.supportedPreviewSizes: MutableList<CommonCamera.Size> get() = getSupportedPreviewSizes()
var CommonCamera.Parameters.supportedSceneModes: MutableList<String>
    get() = getSupportedSceneModes()
    set(value) = setSupportedSceneModes(value)
var CommonCamera.Parameters.whiteBalance: String
    get() = getWhiteBalance()
    set(value) = setWhiteBalance(value)
/**
 * Size's width and height are both vars, so a Size can be changed after it is built.
 */
var CommonCamera.Size.height: Int
    get() = getHeight()
    set(value) = setHeight(value)
var CommonCamera.Size.width: Int
    get() = getWidth()
    set(value) = setWidth(value)

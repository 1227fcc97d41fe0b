/*
 * Turns a flat map of string settings into typed camera options: each getter parses its key on
 * every call and falls back to a fixed default when the key is missing or does not parse.
 * setPosition and setZslEnabled pin a value that overrides its key from then on.
 * ParameterExtensions holds readers for a CommonCamera.Parameters object and matchers on the
 * camera's focal lengths; isoFunctor and exposureFunctor return the readers only while iso_functor
 * is set. ModelFileWriter writes a group-to-models map, such as modelMap, to a JSON-style file.
 */
package app.camera2

import android.hardware.camera2.CameraCharacteristics
import android.os.Bundle
import app.log.Logger
import java.io.File
import java.io.PrintWriter
import p.niska.reflection.CommonCamera

/**
 * The camera settings of one device: [model] picks the device name from modelMap ("default" when the
 * model is in no group), and [values], the remote configuration's camera settings
 * (MarkManager.cameraSettings, snake_case keys such as "center_offset_y"), override the defaults.
 */
class DeviceCameraConfig(val model: String, private val torchOn: Boolean, private val values: Map<String, String> = emptyMap()) {
  /**
   * Starts empty and is filled by callers. HashMap order is unspecified, so a model listed under
   * two groups may resolve to either one in getDeviceName.
   */
  val modelMap = HashMap<String, Array<String>>()
  val minIso get() = flag("min_iso")
  val optimalIso get() = flag("optimal_iso")
  private var position: Float? = null

  /**
   * Only the text "true", in any letter case, gives true; a missing key or any other text, such as
   * "1" or "yes", gives false.
   */
  private fun flag(key: String) = values[key]?.toBoolean() ?: false
  /**
   * Missing or non-numeric text gives null, so each caller's default applies; Int callers
   * truncate, so "29.9" becomes 29.
   */
  private fun number(key: String) = values[key]?.toDoubleOrNull()
  /**
   * Parses "1920 x 1080" into Resolution(1920, 1080); text without an x, or with non-integer
   * parts, throws instead of returning null.
   */
  private fun size(key: String) = values[key]?.split("x")?.let { Resolution(it[0].trim().toInt(), it[1].trim().toInt()) }

  fun isTorchOn() = torchOn || flag("torch_on")
  fun isTorchEnabled() = flag("torch_enabled")
  fun getDeviceName() = values["device_name"] ?: modelMap.entries.firstOrNull { model in it.value }?.key ?: "default"
  /**
   * A value from setPosition wins over center_offset_x and cannot be cleared afterwards.
   */
  fun getCenterOffsetX() = position ?: number("center_offset_x")?.toFloat() ?: 0f
  /**
   * Unlike the other offsets, this one stays a Double.
   */
  fun getCenterOffsetY() = number("center_offset_y") ?: 0.0
  fun getPreviewCenterOffset() = number("preview_center_offset")?.toFloat() ?: 0f
  fun setPosition(pos: Float) { position = pos }
  fun getSceneLength() = number("scene_length")?.toInt() ?: 0
  fun getFrameRate() = number("frame_rate")?.toInt() ?: 30
  fun getFlashMode() = values["flash_mode"]
  fun getSceneMode() = values["scene_mode"]
  fun getWhiteBalance() = values["white_balance"] ?: "auto"
  fun getCameraIndex() = number("camera_index")?.toInt()
  fun getMarkStatus() = values["mark_status"]
  fun getFlagX() = values["flag_x"]
  fun getCmosModel() = values["cmos_model"]
  fun getCmosModels() = values["cmos_models"]?.split(",")
  fun getBlur() = values["blur"]
  fun getHardcodeOptimalPixel() = number("hardcode_optimal_pixel")
  fun getHardcodeOptimalPreviewPixel() = number("hardcode_optimal_preview_pixel")
  fun getHardcodeMaxPixelRatio() = number("hardcode_max_pixel_ratio")
  fun getHardcodeMinPixelRatio() = number("hardcode_min_pixel_ratio")
  fun getDistanceSlope() = number("distance_slope")?.toFloat() ?: 0f
  fun getDistanceIntercept() = number("distance_intercept")?.toFloat() ?: 0f
  fun getCaptureSizeOverride() = size("capture_size_override")
  fun getPreviewSizeOverride() = size("preview_size_override")
  fun isFixedSizeFlag() = number("fixed_size_flag")?.toInt() ?: 0
  fun isSdDisabled() = flag("sd_disabled")
  fun isDisableSD() = isSdDisabled()
  fun getAbnormalCapture() = flag("abnormal_capture")
  fun getRelaxMarkRatio() = flag("relax_mark_ratio")
  fun getRelaxMarkRatioColor() = flag("relax_mark_ratio_color")
  fun getRelaxMaxRatio() = flag("relax_max_ratio")
  fun isExcaliburApp() = flag("excalibur_app")
  fun isScreenDetectorMode() = flag("screen_detector_mode")
  fun isUseTflite() = flag("use_tflite")
  fun isTflite() = flag("tflite")
  fun isSimulateOo() = flag("simulate_oo")
  fun isManualTake() = flag("manual_take")
  fun isManualFocus() = flag("manual_focus")
  fun isUhdPreview() = flag("uhd_preview")
  fun isForceSupported() = flag("force_supported")
  fun isForceUnsupported() = flag("force_unsupported")
  fun isStopOnNoMark() = flag("stop_on_no_mark")
  fun isContinuousCapture() = flag("continuous_capture")
  fun isFlagR() = flag("flag_r")
  fun isExposureLocked() = flag("exposure_locked")
  fun isProcessInRejectMode() = flag("process_in_reject_mode")
  fun isNotifyCaptureDone() = flag("notify_capture_done")
  fun isSmallFocusArea() = flag("small_focus_area")
  fun isFullPreview() = flag("full_preview")
  fun isHdrEnabled() = flag("hdr_enabled")

  // The profile that Level1Camera reads through CameraController.profile().
  private var zslEnabled: Boolean? = null
  fun setZslEnabled(enabled: Boolean) { zslEnabled = enabled }
  /**
   * Once setZslEnabled has been called, the zsl_enabled key is no longer read.
   */
  fun isZslEnabled() = zslEnabled ?: flag("zsl_enabled")
  fun isZsdEnabled() = flag("zsd_enabled")
  /**
   * Both functors depend on the same iso_functor key and are null unless it is true.
   */
  fun isoFunctor() = ParameterExtensions.isoFunctor.takeIf { flag("iso_functor") }
  fun exposureFunctor() = ParameterExtensions.exposureTimeFunctor.takeIf { flag("iso_functor") }
  fun maxFocusScale() = number("max_focus_scale")?.toInt() ?: Int.MAX_VALUE
  fun minFocusDiopter() = number("min_focus_diopter")?.toFloat() ?: 0f
  fun minLensPosition() = number("min_lens_position")?.toInt() ?: 0
  fun minFocusValue() = number("min_focus_value")?.toInt() ?: 0
  fun maxManualFocusPosition() = number("max_manual_focus_position")?.toInt() ?: 999
  fun minManualFocusPosition() = number("min_manual_focus_position")?.toInt() ?: 0
  fun maxFocusDistance() = number("max_focus_distance")?.toFloat() ?: 999.0f
  fun distanceCheckMode() = values["distance_check_mode"] ?: "focus"
  fun acceptsInvalidDistance() = flag("accepts_invalid_distance")
  fun minExposureCompensation() = number("min_exposure_compensation")?.toInt() ?: Int.MIN_VALUE
  /**
   * Builds a new Bundle on each call, e.g. "param.iso" = "400" becomes "iso" = "400".
   */
  fun extraParameters() = Bundle().apply { values.filterKeys { it.startsWith("param.") }.forEach { putString(it.key.removePrefix("param."), it.value) } }
  /**
   * Strips the prefix the same way, e.g. "override.zoom" becomes "zoom", in a new map.
   */
  fun parameterOverrides() = values.filterKeys { it.startsWith("override.") }.mapKeys { it.key.removePrefix("override.") }
  fun keepsDenoise() = flag("keeps_denoise")
  fun prefersLowContrast() = flag("prefers_low_contrast")
  fun sharpness() = values["sharpness"]
  fun sharpnessLevel() = number("sharpness_level")?.toInt() ?: -999
  fun usesContinuousFocusOnly() = flag("continuous_focus_only")
  fun resetsFocusMode() = flag("resets_focus_mode")
  fun usesAlternateFocus() = flag("alternate_focus")
  fun isFocusFallbackEnabled() = flag("focus_fallback")
  fun isCustomFlag() = flag("custom_flag")

  inner class ModelFilter(private val config: DeviceCameraConfig) {
    fun isSupported(model: String): Boolean {
      // True only when neither min_iso nor optimal_iso is set on config.
      return !config.minIso && !config.optimalIso
    }
  }

  inner class ModelFileWriter(private val config: DeviceCameraConfig, private val file: File) {
    /**
     * Creates or truncates fileName inside the directory file; use closes the writer even when
     * writing throws.
     */
    fun writeModels(fileName: String, models: HashMap<String, Array<String>>, filter: (String) -> Boolean = { true }) {
      PrintWriter(File(file, fileName)).use { writer ->
        writer.write("{")
        // The filter sees only the first model of each group, and an empty array throws
        // NoSuchElementException.
        val modelList = models.entries
          .filter { filter(it.value.first()) }

        for ((index, value) in modelList.withIndex()) {
          writer.write("\"" + value.key + "\" : [" + value.value.joinToString(separator = ",") { "\"" + it + "\"" } + "]")
          // Compared against the filtered count, so no comma follows the last entry: {"A" :
          // ["x","y"],\n"B" : ["z"]}.
          if (index != modelList.size - 1) {
            writer.write(",\n")
          }
        }
        writer.write("}")
      }
    }
  }

  object ParameterExtensions {

      /**
       * A missing "cur-iso" throws NullPointerException; non-integer text throws
       * NumberFormatException.
       */
      val isoFunctor: (CommonCamera.Parameters) -> Int = { parameter ->
        with(parameter) {
          this["cur-iso"]!!.toInt()
        }
      }

      /**
       * The value is divided by 1000, e.g. "33000" gives 33.0; a missing key throws.
       */
      val exposureTimeFunctor: (CommonCamera.Parameters) -> Float = { parameter ->
        with(parameter) {
          Logger.logDebug("gallifrey", "iso functor " + this["cur-exposure-time"])
          this["cur-exposure-time"]!!.toFloat() / 1000
        }
      }

      // Each filter matches a camera by its list of available focal lengths
      val SP6Filter: (CameraCharacteristics) -> Boolean = { characteristics ->
        characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.joinToString() == ASPRepresentation.SP6
      }

      /**
       * joinToString puts ", " between values, so only a camera that reports exactly one focal
       * length can equal a constant; a null characteristic never matches.
       */
      val FHoneFilter: (CameraCharacteristics) -> Boolean = { characteristics ->
        characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.joinToString() == ASPRepresentation.FHONE10
      }

      val A73XLFilter: (CameraCharacteristics) -> Boolean = { characteristics ->
        characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.joinToString() == ASPRepresentation.A73XL
      }
  }

  /**
   * Float.toString forms of focal lengths, compared with the joined characteristic text.
   */
  object ASPRepresentation {
    const val A73XL = "2.26"
    const val FHONE10 = "2.35"
    const val SP6 = "4.43"
  }
}

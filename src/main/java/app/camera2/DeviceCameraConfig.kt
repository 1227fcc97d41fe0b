package app.camera2

import android.hardware.camera2.CameraCharacteristics
import app.log.Logger
import java.io.File
import java.io.PrintWriter
import p.niska.reflection.CommonCamera

internal class DeviceCameraConfig {

  inner class ModelFilter(private val config: DeviceCameraConfig) {
    fun isSupported(model: String): Boolean {
      DeviceCameraConfig(model, false)
      return !config.minIso && !config.optimalIso
    }
  }

  inner class ModelFileWriter(private val config: DeviceCameraConfig, private val file: File) {
    fun writeModels(fileName: String, models: HashMap<String, Array<String>>, filter: (String) -> Boolean = { true }) {
      val writer = PrintWriter(File(file, fileName))
      writer.write("{")
      // Keeps an entry only if the filter accepts the first value in its array. An empty array
      // throws here.
      val modelList = models.entries
        .filter { filter(it.value.first()) }

      for ((index, value) in modelList.withIndex()) {
        // Writes each entry as "key" : ["a","b"], with entries separated by a comma and newline.
        writer.write("\"" + value.key + "\" : [" + value.value.joinToString(separator = ",") { "\"" + it + "\"" } + "]")
        if (index != config.modelMap.size - 1) {
          writer.write(",\n")
        }
      }
      writer.write("}")
      writer.close()
    }
  }

  object ParameterExtensions {

      val isoFunctor: (CommonCamera.Parameters) -> Int = { parameter ->
        with(parameter) {
          // Throws if the parameters lack "cur-iso" or its value is not an integer string.
          this["cur-iso"]!!.toInt()
        }
      }

      val exposureTimeFunctor: (CommonCamera.Parameters) -> Float = { parameter ->
        with(parameter) {
          Logger.logDebug("gallifrey", "iso functor " + this["cur-exposure-time"])
          // Divides the raw value by 1000, so "33000" becomes 33.0. A missing key throws.
          this["cur-exposure-time"]!!.toFloat() / 1000
        }
      }

      // Each filter matches a camera by its list of available focal lengths
      val SP6Filter: (CameraCharacteristics) -> Boolean = { characteristics ->
        characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.joinToString() == ASPRepresentation.SP6
      }

      val FHoneFilter: (CameraCharacteristics) -> Boolean = { characteristics ->
        characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.joinToString() == ASPRepresentation.FHONE10
      }

      val FHoneFilterAlt: (CameraCharacteristics) -> Boolean = { characteristics ->
        characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.joinToString() == ASPRepresentation.FHONE10
      }

      val A73XLFilter: (CameraCharacteristics) -> Boolean = { characteristics ->
        characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.joinToString() == ASPRepresentation.A73XL
      }

      val A73XLFilterAlt: (CameraCharacteristics) -> Boolean = { characteristics ->
        characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.joinToString() == ASPRepresentation.A73XL
      }
  }

  /**
   * These match the joined focal-length array. A single 4.43 joins to "4.43". Several lenses join
   * as "a, b" and match none of these. A null array never matches.
   */
  object ASPRepresentation {
    const val A73XL = "2.26"
    const val FHONE10 = "2.35"
    const val SP6 = "4.43"
  }
}

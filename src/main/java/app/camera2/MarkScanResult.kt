package app.camera2

import p.niska.external.InformationResult
import p.niska.external.MarkType
import p.niska.sdk.internal.JNIProccessor

// Represents the result of processing a single mark image.
class MarkScanResult(
  type: MarkType,
  barcodeType: String,
  isCertiEye: Boolean,
  barcodeID: String?,
  barcodeSubID: String?,
  deviceNotSupport: Boolean,
  deviceNotCalibrated: Boolean,
  markNo: String?,
  brandID: Int,
  restrictedCountries: List<String>?,
  isOwnedNonAuthenticatable: Boolean,
  markName: String,
  isFNC1: Boolean,
  val showReport: Boolean = true,
  val showCM: Boolean = true,
  val showRefNo: Boolean = true,
  val showMarkNo: Boolean = true,

  // The raw processor output.
  val processorOutput: JNIProccessor.ProcessorOutput,

  val customDimensions: Map<Int, String>?
  ) : InformationResult (
        type,
        barcodeType,
        isCertiEye,
        barcodeID,
        barcodeSubID,
        deviceNotSupport,
        deviceNotCalibrated,
        markNo,
        brandID,
        restrictedCountries,
        isOwnedNonAuthenticatable,
        markName)

package app.camera2

/**
 * Only the four listed names, matched exactly and case-sensitively, get a spec. "TinySuperQR" and
 * any other name return null, so callers must handle a missing spec.
 */
fun configFor(type: String): ReferenceSquareSpec? {
    return when (type) {
        "CertiEye" -> ReferenceSquareSpec(
            threshold = 30,
            halfSquareSize = 5,
            pixelWidth = 5,
            sqrtSDThreshold = 1.5,
            reinforcementFrequencyScaleFactor = 1,
            minimumScanCount = 0
        )

        "MiniCertiEye" -> ReferenceSquareSpec(
            threshold = 30,
            halfSquareSize = 5,
            pixelWidth = 7,
            sqrtSDThreshold = 1.0,
            reinforcementFrequencyScaleFactor = 3,
            minimumScanCount = 0
        )

        "SuperQR" -> ReferenceSquareSpec(
            threshold = 29,
            halfSquareSize = 7,
            sqrtSDThreshold = 1.5,
            pixelWidth = 5,
            reinforcementFrequencyScaleFactor = 1,
            minimumScanCount = 5,
        )

        "MiniSuperQR" -> ReferenceSquareSpec(
            threshold = 25,
            halfSquareSize = 7,
            sqrtSDThreshold = 1.0,
            pixelWidth = 5,
            reinforcementFrequencyScaleFactor = 1,
            minimumScanCount = 5,
        )

        "TinySuperQR" -> null

        else -> null
    }
}

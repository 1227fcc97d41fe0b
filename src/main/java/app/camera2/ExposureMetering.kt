/*
 * Pairs an exposure direction with an average reading, as passed to applyExposure.
 */
package app.camera2

data class ExposureMetering(
    val direction: ExposureDirection,
    val average: Int,

    )

package app.camera2

/**
 * Subclasses supply the values; both size lists are mutable ArrayLists.
 */
abstract class ProcessingResult {
    abstract val ratio: Double
    abstract val positiveSizes: ArrayList<Resolution>
    abstract val negativeSizes: ArrayList<Resolution>
    abstract val isNegative: Boolean
}

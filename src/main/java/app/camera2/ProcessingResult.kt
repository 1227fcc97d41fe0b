/*
 * Abstract result exposing a ratio, positive and negative resolution lists, and negativity.
 */
package app.camera2

abstract class ProcessingResult {
    abstract fun getRatio(): Double
    abstract fun getPositiveSizes(): ArrayList<Resolution>
    abstract fun getNegativeSizes(): ArrayList<Resolution>
    abstract fun isNegative(): Boolean
}

/*
 * Tells an exposure adjustment whether to go up, go down, stay unchanged or reset.
 */
package app.camera2

enum class ExposureDirection {
    Positive,
    Negative,
    Unchanged,
    Reset,
}

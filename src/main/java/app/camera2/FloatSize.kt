/*
 * Holds a mutable float width and height, which toString prints as (width,height).
 */
package app.camera2

class FloatSize(
    var width: Float,
    var height: Float
) {
    fun width() = width

    fun height() = height

    override fun toString(): String {
        return "(${width},${height})"
    }
}

/*
 * Mutable width and height pair that prints as "(640,480)".
 */
package app.camera2

class Resolution(
    var width: Int,
    var height: Int
) {
    fun width() = width

    fun height() = height

    override fun toString(): String {
        return "($width,$height)"
    }
}

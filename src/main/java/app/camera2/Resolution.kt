package app.camera2

/**
 * toString gives "(width,height)", for example "(1920,1080)".
 */
class Resolution(
    var width: Int,
    var height: Int
) {
    override fun toString(): String {
        return "($width,$height)"
    }
}

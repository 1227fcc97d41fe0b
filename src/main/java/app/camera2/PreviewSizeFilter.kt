/*
 * Accepts only resolutions whose height is 810 or more; 810 passes and 809 fails.
 */
package app.camera2

class PreviewSizeFilter : AppUtils.Filter<Resolution> {
    override fun apply(size: Resolution): Boolean {
        return size.height >= 810
    }
}

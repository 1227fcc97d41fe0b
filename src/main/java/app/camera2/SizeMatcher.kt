/*
 * Filter accepting resolutions that match the target's width or its height.
 */
package app.camera2

class SizeMatcher(private val target: Resolution) : AppUtils.Filter<Resolution> {

    override fun apply(size: Resolution) = size.width == target.width || size.height == target.height

}

/*
 * Holds convertImage, which prepares a RenderScript U8 type builder with the image's width, height
 * and YUV_420_888 format, then returns null to its caller.
 */
package app.camera2

import android.graphics.ImageFormat
import android.media.Image
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.Type

/**
 * Always returns null, whatever the image.
 */
fun convertImage(image: Image, rs: RenderScript): Image? {
    val typeYuv = Type.Builder(rs, Element.U8(rs)).apply {
        setX(image.width)
        setY(image.height)
        setYuvFormat(ImageFormat.YUV_420_888)
    }
    return null
}

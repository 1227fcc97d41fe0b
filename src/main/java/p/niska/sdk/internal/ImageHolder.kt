/*
 * Describes a captured image: a main byte buffer, an optional size, plane strides, raw or DNG
 * data, focus, and bitmap or JPEG access. Most members have defaults that return zero, false or
 * null, so an implementer overrides only what its format supplies. The main buffer, size, close,
 * distance, decode region, orientation, bitmap, JPEG and V/UV buffer members have no default.
 */
package p.niska.sdk.internal

import android.graphics.Bitmap
import android.graphics.Rect
import android.hardware.camera2.DngCreator
import android.media.Image
import app.camera2.Resolution
import java.nio.ByteBuffer

interface ImageHolder {
    fun getBuffer() : ByteBuffer
    fun getSize() : Resolution?

     fun close()
    fun getBlackLevel() : Int {
        return 0
    }
    fun getWhiteLevel() : Int {
        return 0
    }
    fun getDngCreator() : DngCreator? {
        return null
    }
    fun getDngImage() : Image? {
        return null
    }
    fun getFocus() : Double {
        return 0.0
    }
    /**
     * Both getWidth and getHeight force-unwrap getSize, so they throw NullPointerException when
     * getSize returns null unless an implementer overrides them.
     */
    fun getWidth() : Int {
        return getSize()!!.width
    }
    fun getHeight() : Int {
        return getSize()!!.height
    }
    fun getBufferStride() : Int {
        return 0
    }
    fun getUbufferStride() : Int {
        return 0
    }
    fun getVbufferStride() : Int {
        return 0
    }
    fun getUPixelStride() : Int {
        return 0
    }
    fun getVPixelStride() : Int {
        return 0
    }
    fun getYPixelStride() : Int {
        return 0
    }
    fun isRaw() : Boolean {
        return false
    }
    fun sync() {
    }

    fun isDistanceValid() : Boolean
    fun getJpegDecodeRegion() : Rect?

    fun orientation(): Int

    fun getBitmap(): Bitmap?
    fun hasBitmap() : Boolean
    fun hasJPEG() : Boolean

    open fun getVBuffer() : ByteBuffer?
    open fun getUVBuffer() : ByteBuffer?
}

package p.niska.sdk.internal

import android.graphics.Bitmap
import android.graphics.Rect
import android.hardware.camera2.DngCreator
import android.media.Image
import app.camera2.Resolution
import java.nio.ByteBuffer

interface ImageHolder {
    val buffer : ByteBuffer
    val size   : Resolution

     fun close()
    /**
     * Defaults return 0, 0.0, false or null, so a real zero cannot be told from an unsupported
     * value.
     */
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
     * Width and height default to size, so implementers only need to supply size.
     */
    fun getWidth() : Int {
        return size.width
    }
    fun getHeight() : Int {
        return size.height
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

    open val isDistanceValid : Boolean
    open val jpegDecodeRegion : Rect

    fun orientation(): Int

    open val bitmap: Bitmap?
    fun hasBitmap() : Boolean
    fun hasJPEG() : Boolean

    open fun getVBuffer() : ByteBuffer
    open fun getUVBuffer() : ByteBuffer
}

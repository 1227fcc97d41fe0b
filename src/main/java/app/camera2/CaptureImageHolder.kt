/*
 * Presents one captured JPEG as an ImageHolder. The bytes serve as the only buffer and the bitmap
 * and planar buffers are absent. Orientation, decode region, size, distance validity and closing
 * all come from the owning PictureCapture.
 */
package app.camera2

import android.graphics.Bitmap
import android.graphics.Rect
import java.nio.ByteBuffer
import p.niska.sdk.internal.ImageHolder

class CaptureImageHolder(private val capture: PictureCapture, val bytes: ByteArray) : ImageHolder {
    override fun orientation(): Int {
        return Camera2Controller.getSensorOrientation(capture.owner)
    }

    override fun getBitmap(): Bitmap? {
        return null
    }

    override fun getBufferStride(): Int {
        return 0
    }

    override fun getUVBuffer(): ByteBuffer? {
        return null
    }

    override fun getUbufferStride(): Int {
        return 0
    }

    override fun getVBuffer(): ByteBuffer? {
        return null
    }

    override fun getVbufferStride(): Int {
        return 0
    }

    override fun hasBitmap(): Boolean {
        return false
    }

    override fun hasJPEG(): Boolean {
        return true
    }

    override fun getJpegDecodeRegion(): Rect? {
        return capture.jpegRegion
    }

    override fun close() {
        capture.closeable.close()
    }

    override fun getBuffer(): ByteBuffer {
        // Wraps the array without copying, so the buffer reads the same array the holder keeps.
        return ByteBuffer.wrap(bytes)
    }

    override fun getSize(): Resolution? {
        // Both dimensions use the same getDimension value, so the size is square; for example,
        // 4000 gives 4000x4000.
        return Resolution(capture.sizeSource.getDimension(), capture.sizeSource.getDimension())
    }

    override fun isDistanceValid(): Boolean {
        return capture.distanceValid
    }
}

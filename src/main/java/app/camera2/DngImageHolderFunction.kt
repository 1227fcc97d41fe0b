/*
 * A Guava Function that turns an ImageHolder into a forwarding wrapper. Each call returns a fresh
 * anonymous ImageHolder that delegates buffers, strides, levels, size, orientation, sync and close
 * to the source. The DNG creator and the distance flag come from the function's own fields
 * instead. A null input yields null.
 */
package app.camera2

import android.graphics.Bitmap
import android.graphics.Rect
import android.hardware.camera2.DngCreator
import android.media.Image
import com.google.common.base.Function
import java.nio.ByteBuffer
import kotlin.jvm.internal.Ref
import p.niska.sdk.internal.ImageHolder

/** Wraps an [ImageHolder] so that it reports the given DNG creator and distance validity. */
class DngImageHolderFunction(
    private val distanceValid: Ref.BooleanRef,
    private val dngCreator: DngCreator,
) : Function<ImageHolder?, ImageHolder?> {
    /**
     * Builds the wrapper only for a non-null holder. The let block returns from apply directly, so
     * the trailing null return is reached only for null input.
     */
    override fun apply(initialHolder: ImageHolder?): ImageHolder? {
        initialHolder?.let { source ->
            return object : ImageHolder {
                // Copied from the Ref when apply runs, so this wrapper does not see later changes
                // to the shared flag. For example, a flag set to false after wrapping still
                // reports true.
                var validDistance: Boolean = distanceValid.element
                // Every wrapper this function produces shares the same DngCreator instance.
                val creator = dngCreator
                override fun getBitmap(): Bitmap? {
                    return source.getBitmap()
                }

                override fun getBlackLevel(): Int {
                    return source.getBlackLevel()
                }

                override fun getBufferStride(): Int {
                    return source.getBufferStride()
                }

                override fun getUVBuffer(): ByteBuffer? {
                    return source.getUVBuffer()
                }

                override fun getUbufferStride(): Int {
                    return source.getUbufferStride()
                }

                override fun getVBuffer(): ByteBuffer? {
                    return source.getVBuffer()
                }

                override fun getVbufferStride(): Int {
                    return source.getVbufferStride()
                }

                override fun hasBitmap(): Boolean {
                    return source.hasBitmap()
                }

                override fun hasJPEG(): Boolean {
                    return source.hasJPEG()
                }

                override fun isRaw(): Boolean {
                    return source.isRaw()
                }

                override fun orientation(): Int {
                    return source.orientation()
                }

                // Sync and close go to the source, so closing the wrapper closes the source
                // holder.
                override fun sync() {
                    source.sync()
                }

                override fun getJpegDecodeRegion(): Rect? {
                    return source.getJpegDecodeRegion()
                }

                override fun close() {
                    source.close()
                }

                override fun getBuffer(): ByteBuffer {
                    return source.getBuffer()
                }

                // Replaces the source's creator with the one given to the function.
                override fun getDngCreator(): DngCreator? {
                    return creator
                }

                // The raw image itself still comes from the source, paired with the substituted
                // creator.
                override fun getDngImage(): Image? {
                    return source.getDngImage()
                }

                override fun getFocus(): Double {
                    return source.getFocus()
                }

                override fun getHeight(): Int {
                    return source.getHeight()
                }

                override fun getSize(): Resolution? {
                    return source.getSize()
                }

                override fun getUPixelStride(): Int {
                    return source.getUPixelStride()
                }

                override fun getVPixelStride(): Int {
                    return source.getVPixelStride()
                }

                override fun getWhiteLevel(): Int {
                    return source.getWhiteLevel()
                }

                override fun getWidth(): Int {
                    return source.getWidth()
                }

                override fun getYPixelStride(): Int {
                    return source.getYPixelStride()
                }

                // Returns the snapshot rather than the source's own distance validity.
                override fun isDistanceValid(): Boolean {
                    return validDistance
                }
            }
        }
        return null
    }
}

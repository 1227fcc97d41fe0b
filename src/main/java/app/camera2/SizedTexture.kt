/*
 * Bundles a SurfaceTexture with its Resolution; toString labels the pair TextureWithSize.
 */
package app.camera2

import android.graphics.SurfaceTexture

data class SizedTexture(
    val size: Resolution,
    val surfaceTexture: SurfaceTexture
) {
    override fun toString(): String {
        return "TextureWithSize(size=$size, texture=$surfaceTexture)"
    }
}

/*
 * Contract for a view that shows a texture surface, giving access to the view, its surface
 * listener and its transform matrix.
 */
package app.camera2

import android.graphics.Matrix
import android.view.TextureView
import android.view.View

interface TextureSurfaceHandler {
    val view: View
    fun getSurfaceTextureListener(): TextureView.SurfaceTextureListener?
    fun setSurfaceTextureListener(surfaceTextureListener: TextureView.SurfaceTextureListener?)
    fun setTransform(transformMatrix: Matrix)
    fun adjustTransform(transformMatrix: Matrix): Matrix
}

package app.camera2

import android.graphics.Matrix
import android.view.TextureView
import android.view.View

interface TextureSurfaceHandler {
    val view: View?
    val surfaceTextureListener2: TextureView.SurfaceTextureListener?
    fun setSurfaceTextureListener2(surfaceTextureListener: TextureView.SurfaceTextureListener?)
    /**
     * Here the matrix may be null, unlike adjustTransform, which requires one.
     */
    fun setTransform2(transformMatrix: Matrix?)
    fun adjustTransform(transformMatrix: Matrix): Matrix
}

package app.camera2

import android.graphics.Matrix
import android.view.TextureView
import android.view.View

interface TextureSurfaceHandler {
    val view: View
    fun getSurfaceTextureListener2(): TextureView.SurfaceTextureListener?
    fun setSurfaceTextureListener2(surfaceTextureListener: TextureView.SurfaceTextureListener?)
    fun setTransform2(transformMatrix: Matrix)
    fun adjustTransform(transformMatrix: Matrix): Matrix
}

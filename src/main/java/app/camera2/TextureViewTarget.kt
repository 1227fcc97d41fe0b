/*
 * Adapts a TextureView to TextureSurfaceHandler by passing every call straight through to the
 * view.
 */
package app.camera2

import android.graphics.Matrix
import android.view.TextureView

class TextureViewTarget(v: TextureView) : TextureSurfaceHandler {
    override val view = v

    override fun setTransform(matrix: Matrix) {
        view.setTransform(matrix)
    }

    override fun getSurfaceTextureListener(): TextureView.SurfaceTextureListener? {
        return view.getSurfaceTextureListener()
    }

    override fun setSurfaceTextureListener(listener: TextureView.SurfaceTextureListener?) {
        view.setSurfaceTextureListener(listener)
    }

    /**
     * Reads rather than modifies: getTransform copies the view's current transform into matrix and
     * returns it.
     */
    override fun adjustTransform(matrix: Matrix): Matrix {
        return view.getTransform(matrix)
    }
}

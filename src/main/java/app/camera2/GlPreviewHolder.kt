/*
 * Puts SurfaceTextureListener-style callbacks on top of a GLSurfaceView. The renderer creates the
 * SurfaceTexture on the GL thread, asks for a redraw on each new frame, and posts availability and
 * size changes to the main thread for the current listener. Transforms are stored on the main
 * thread and passed to the renderer through queueEvent. Surface destruction notifies the listener,
 * and detaching from the window releases the texture 200 ms later.
 */
package app.camera2

import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import android.view.TextureView.SurfaceTextureListener
import android.view.View
import app.camera.CameraTextureRenderer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

internal class GlPreviewHolder(surfaceView: GLSurfaceView) : TextureSurfaceHandler,
  SurfaceHolder.Callback, View.OnAttachStateChangeListener {
  var surfaceTexture: SurfaceTexture? = null

  private var surfaceTextureListener: SurfaceTextureListener? = null

  private val glView: GLSurfaceView = surfaceView

  val mainHandler = Handler(Looper.getMainLooper())

  val renderer: CameraTextureRenderer = object : CameraTextureRenderer() {
    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
      super.onSurfaceCreated(gl, config)
      // Keeps the renderer's texture here so onViewDetachedFromWindow can release it.
      this@GlPreviewHolder.surfaceTexture = this.surfaceTexture
      val texture = surfaceTexture
      texture.setOnFrameAvailableListener { glView.requestRender() }
      // Posted to the main thread, so the frame size is read when the post runs, not when the
      // surface was created.
      mainHandler.post {
        glView.holder.surfaceFrame.apply {
          surfaceTextureListener?.onSurfaceTextureAvailable(texture, this.width(), this.height())
        }
      }
    }

    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
      super.onSurfaceChanged(gl, width, height)
      val texture = surfaceTexture
      mainHandler.post {
        surfaceTextureListener?.onSurfaceTextureSizeChanged(
          texture, width, height
        )
      }
    }
  }

  override val view: GLSurfaceView
    get() = glView

  override fun getSurfaceTextureListener(): SurfaceTextureListener? {
    return surfaceTextureListener
  }

  override fun setSurfaceTextureListener(listener: SurfaceTextureListener?) {
    surfaceTextureListener = listener
  }

  /**
   * Declared above the first init block so it already exists when that block passes it to the
   * renderer.
   */
  var transformMatrix = Matrix()

  init {
    glView.holder.addCallback(this)
    // GLSurfaceView needs the client version set before setRenderer and the render mode set after
    // it.
    glView.setEGLContextClientVersion(2)
    renderer.transform = transformMatrix
    glView.setRenderer(renderer)
    glView.renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
    // We only render when there's a new frame
  }

  override fun setTransform(matrix: Matrix) {
    transformMatrix = matrix
    // Swaps the renderer's matrix on the GL thread, between frames.
    view.queueEvent {
      renderer.transform = matrix
    }
  }

  override fun surfaceCreated(holder: SurfaceHolder) {
  }

  override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
  }

  override fun surfaceDestroyed(holder: SurfaceHolder) {
    surfaceTextureListener?.onSurfaceTextureDestroyed(renderer.surfaceTexture)
    try {
      holder.surface?.release()
    } catch (e: Exception) {

    }
  }

  class PreviewReleaseTask constructor(val texture: SurfaceTexture?) : Runnable {
    override fun run() {
      texture?.release()
    }
  }

  /**
   * Copies the current transform into the given matrix and returns that same object; Matrix reads
   * and writes only nine of the sixteen floats.
   */
  override fun adjustTransform(matrix: Matrix): Matrix {
    val values = FloatArray(16)
    transformMatrix.getValues(values)
    matrix.setValues(values)
    return matrix
  }

  override fun onViewAttachedToWindow(v: View) {

  }

  override fun onViewDetachedFromWindow(v: View) {
    try {
      val texture = surfaceTexture
      if (texture != null) {
        // Release runs on the main thread 200 ms later, and the surfaceTexture field still refers
        // to the released texture.
        mainHandler.postDelayed(PreviewReleaseTask(texture), 200)
      }
    } catch (c: Exception) {

    }
  }

  init {
    glView.addOnAttachStateChangeListener(this)
  }
}

/*
 * Renders the camera's external OES texture as a full-screen quad with OpenGL ES 2.0.
 * onSurfaceCreated, on the GL thread, creates the texture, wraps it in the SurfaceTexture that the
 * camera fills, and links the two shaders; onSurfaceChanged only sets the viewport. Each
 * onDrawFrame latches the newest camera image, then passes two matrices to the vertex shader: the
 * SurfaceTexture's own texture matrix and the Android Matrix in transform, widened to 4x4.
 * transform can be replaced at any time and is read again on every frame.
 */
package app.camera

import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * Draws the camera preview over the whole GL surface. onSurfaceCreated makes the external texture and
 * the SurfaceTexture the camera writes into; onDrawFrame takes the newest frame and draws it through
 * the texture's own matrix and the display transform.
 */
open class CameraTextureRenderer : GLSurfaceView.Renderer {
    /**
     * Reading this before onSurfaceCreated assigns it, or before someone else sets it, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var surfaceTexture: SurfaceTexture

    /** The display transform, a 3x3 matrix on the surface's -1..1 coordinates. */
    var transform: Matrix = Matrix()

    /**
     * Zero until onSurfaceCreated links the program.
     */
    private var program = 0
    /**
     * Refilled by getTransformMatrix on every frame.
     */
    private val textureMatrix = FloatArray(16)
    /**
     * Four vertices of two floats at 4 bytes each, 32 bytes in a direct native-order buffer as
     * glVertexAttribPointer needs; the order (-1,-1),(1,-1),(-1,1),(1,1) makes a triangle strip
     * covering the whole surface, and position(0) makes GL read from the first float.
     */
    private val quad = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        .put(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)).apply { position(0) }

    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0])
        // External textures allow only non-mipmap filters, so both filters are set to linear.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        surfaceTexture = SurfaceTexture(textures[0])
        program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER))
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER))
        GLES20.glLinkProgram(program)
    }

    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
    }

    override fun onDrawFrame(gl: GL10) {
        // updateTexImage must run on the thread that owns the GL context; it latches the most
        // recent camera image into the texture.
        surfaceTexture.updateTexImage()
        surfaceTexture.getTransformMatrix(textureMatrix)
        // getValues is row-major, so m[2] and m[5] are the x and y translation; a translation of
        // 0.5 in x ends up in display[12], the x translation of the column-major 4x4 matrix, and
        // the identity becomes the 4x4 identity.
        val m = FloatArray(9).also { transform.getValues(it) }
        // The 3x3 transform as a column-major 4x4 one that leaves z alone.
        val display = floatArrayOf(m[0], m[3], 0f, m[6], m[1], m[4], 0f, m[7], 0f, 0f, 1f, 0f, m[2], m[5], 0f, m[8])
        GLES20.glUseProgram(program)
        // transpose is false because display was already built column-major.
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uDisplay"), 1, false, display, 0)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, textureMatrix, 0)
        val position = GLES20.glGetAttribLocation(program, "aPosition")
        GLES20.glEnableVertexAttribArray(position)
        // Stride 0 means the two floats of each vertex are tightly packed.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, quad)
        // Four vertices as a strip draw two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(position)
    }

    private fun shader(type: Int, source: String): Int =
        GLES20.glCreateShader(type).also { GLES20.glShaderSource(it, source); GLES20.glCompileShader(it) }

    private companion object {
        /**
         * The vertex shader maps each corner from -1..1 to 0..1 before the texture matrix, so
         * (-1,-1) samples texture coordinate (0,0) and (1,1) samples (1,1).
         */
        const val VERTEX_SHADER = """
            attribute vec2 aPosition;
            uniform mat4 uDisplay;
            uniform mat4 uTexMatrix;
            varying vec2 vTexCoord;
            void main() {
                gl_Position = uDisplay * vec4(aPosition, 0.0, 1.0);
                vTexCoord = (uTexMatrix * vec4((aPosition + 1.0) * 0.5, 0.0, 1.0)).xy;
            }"""
        /**
         * uTexture is never set, so it keeps its default of unit 0, which is where
         * onSurfaceCreated bound the texture.
         */
        const val FRAGMENT_SHADER = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 vTexCoord;
            uniform samplerExternalOES uTexture;
            void main() {
                gl_FragColor = texture2D(uTexture, vTexCoord);
            }"""
    }
}

/*
 * Hosts a full-size GL preview view, publishes its SurfaceTexture through an observable, and
 * rescales a caller-given display matrix to fit the preview. The surface listener feeds the
 * subject, and the stored matrix is reapplied whenever content size or layout changes. Window
 * insets are recorded and republished once the width is known.
 */
package app.camera2

import android.content.Context
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.opengl.GLSurfaceView
import android.util.AttributeSet
import android.view.TextureView
import android.view.View
import android.widget.RelativeLayout
import android.support.percent.PercentRelativeLayout
import app.log.Logger
import rx.Observable
import rx.subjects.BehaviorSubject

class CameraPreviewLayout : PercentRelativeLayout {

    /**
     * Content size set by setContentSize; zero means unset and blocks the transform in
     * setDisplayRegion.
     */
    private var contentWidth = 0
    private var contentHeight = 0
    /**
     * Filled in when the texture becomes available; surfaceWidth stays zero until then, which also
     * blocks the transform.
     */
    private var surfaceWidth = 0
    private var surfaceHeight = 0

    /**
     * Last matrix given to setDisplayRegion, reapplied on every layout and content-size change.
     */
    private var displayMatrix: Matrix? = null
    private var statusBarHeight = 0f
    private var navigationBarHeight = 0f

    /**
     * Subscribers get the latest value at once; the status value is a fraction of the width (72 px
     * top inset on a 1080 px wide layout gives about 0.067), while the navigation value stays in
     * pixels.
     */
    val fitSystemStatusHeight = BehaviorSubject.create<Float>()!!
    val fitSystemNavigationHeight = BehaviorSubject.create<Float>()!!

    /**
     * Emits a SizedTexture when the surface appears or resizes and null when it is destroyed.
     */
    var surfaceTextureObservable: Observable<SizedTexture?>? = null
        private set

    private var renderer: TextureSurfaceHandler? = null

    constructor(context: Context) : super(context) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initView(context)
    }

    /**
     * Only acts when there is a top inset, and emits only once width is positive so the ratio is
     * finite; onLayout re-emits later. Super is not called, and returning false leaves the insets
     * unconsumed.
     */
    override fun fitSystemWindows(insets: Rect?): Boolean {
        if (insets != null && insets.top > 0) {
            statusBarHeight = insets.top.toFloat()
            navigationBarHeight = insets.bottom.toFloat()
            if (width > 0) {
                fitSystemStatusHeight.onNext(insets.top.toFloat() / this.width)
                fitSystemNavigationHeight.onNext(navigationBarHeight)
            }
        }
        return false
    }

    /**
     * After the children are placed, the stored matrix is reapplied, and on a changed layout the
     * insets are re-emitted with the now-known width.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        val displayMatrix = displayMatrix
        if (displayMatrix != null) {
            setDisplayRegion(displayMatrix)
        }
        if (statusBarHeight != 0f && changed) {
            fitSystemStatusHeight.onNext(statusBarHeight / width)
        }
        if (navigationBarHeight != 0f && changed) {
            fitSystemNavigationHeight.onNext(navigationBarHeight)
        }
    }

    /**
     * The matrix is stored even when the transform cannot yet be applied. Example: content
     * 1000x1000 and a view 1000 wide and 2000 tall give 2000/1000*1000 = 2000, so heightFactor =
     * 1000/2000 = 0.5. preScale applies that Y scale before the display matrix, on a copy so the
     * stored matrix stays unchanged.
     */
    fun setDisplayRegion(displayMatrix: Matrix) {
        this.displayMatrix = displayMatrix

        val surfaceView = renderer?.view
        if (contentWidth != 0 && surfaceWidth != 0 && surfaceView != null) {
            // Compensate for the aspect ratio difference between the content and the surface view
            val heightFactor = contentHeight / (surfaceView.height.toFloat() / surfaceView.width * contentWidth)
            val transformMatrix = Matrix(displayMatrix)
            transformMatrix.preScale(1.0f, heightFactor)
            renderer!!.setTransform(transformMatrix)
        }
    }

    fun addMatchParentView(view: View) {
        val rl = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        rl.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        addViewWithParams(view, rl)
    }

    fun addWrapBottomLeftView(view: View) {
        val rl = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        addViewWithParams(view, rl)
    }

    /**
     * Replaces any layout params the view already had.
     */
    fun addViewWithParams(view: View, layoutParams: RelativeLayout.LayoutParams) {
        view.layoutParams = layoutParams
        addView(view)
    }

    /**
     * Called from every constructor. The subject is created before the listener is registered so
     * the listener can emit into it. The preview view is added here first, so views added later
     * draw above it.
     */
    fun initView(context: Context) {
        this.setOnClickListener {
            Logger.i("gallifrey", "$width $height${renderer!!.view.width} ${renderer!!.view.height}")
        }
        renderer = GlPreviewHolder(GLSurfaceView(context))
        val subject = BehaviorSubject.create<SizedTexture?>()
        this.surfaceTextureObservable = subject
        setClipChildren(false)
        renderer!!.setSurfaceTextureListener(object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                // The layout background is cleared once frames can be shown.
                this@CameraPreviewLayout.background = null
                Logger.d("gallifrey", "surfaceTextureListener:onSurfaceTextureAvailable $width $height $surface")
                surfaceWidth = width
                surfaceHeight = height
                subject.onNext(SizedTexture(Resolution(width, height), surface))
            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                Logger.d("gallifrey", "surfaceTextureListener:onSurfaceTextureDestroyed $surface")
                subject.onNext(null)
                handler.postDelayed({
                }, 2000)
                return false
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
                Logger.d("gallifrey", "surfaceTextureListener:onSurfaceTextureSizeChanged $width $height $surface")
                subject.onNext(SizedTexture(Resolution(width, height), surface))
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
                // A fresh identity matrix is handed to the renderer on every frame update.
                val matrix = Matrix()
                renderer?.adjustTransform(matrix)
            }
        })

        val rl = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        rl.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        renderer!!.view?.layoutParams = rl
        addView(renderer!!.view)
    }

    /**
     * Negative sizes throw; an unchanged size does nothing; a new size reapplies the stored matrix
     * if one exists.
     */
    fun setContentSize(width: Int, height: Int) {
        when {
            width < 0 || height < 0 -> throw IllegalArgumentException("Size cannot be negative.")
            this.contentWidth != width || this.contentHeight != height -> {
                this.contentWidth = width
                this.contentHeight = height
                displayMatrix?.let {
                    setDisplayRegion(it)
                }

            }
        }
    }
}

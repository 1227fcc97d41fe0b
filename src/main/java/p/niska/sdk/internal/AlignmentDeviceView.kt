/*
 * Draws a camera alignment overlay on a transparent SurfaceView stacked over the preview. The
 * overlay is a shaded surround with a stroked target rectangle, plus guides that depend on the
 * type: finder squares, a tinted anchor, yarn lines, striped perspective frames or looping hint
 * animations. Surface callbacks hand the Surface to a private HandlerThread and post run there.
 * run draws at most one frame and re-posts the view as a Choreographer frame callback on that
 * thread, so doFrame and run keep looping every vsync. Property setters only clear the shared
 * upToDate flag, which run consumes to decide whether to redraw.
 */
package p.niska.sdk.internal

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import android.graphics.Shader
import android.graphics.SurfaceTexture
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.AttributeSet
import android.util.Log
import android.view.Choreographer
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView

import androidx.core.content.res.ResourcesCompat
import androidx.core.util.Pools

import app.camera2.configFor
import app.camera2.ReferenceSquareSpec
import app.camera2.Resolution

import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

import p.niska.core.R
import p.niska.external.CameraFragment

/**
 * The view is its own Runnable and frame callback: doFrame calls run, and run posts the frame
 * callback again at its end, so the loop goes on only while run returns normally. The
 * SurfaceHolder callbacks start the loop by posting the view to renderingHandler.
 */
class AlignmentDeviceView : SurfaceView,
    Runnable, Choreographer.FrameCallback, SurfaceHolder.Callback {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    )

    /**
     * run and every frame callback execute on this thread. The surface callbacks post the view
     * here, and Choreographer.getInstance() called on a looper thread returns that thread's own
     * choreographer. After onDetachedFromWindow quits it, runnables posted to renderingHandler no
     * longer run.
     */
    val renderingHandlerThread = HandlerThread("AlignmentDeviceView").apply { start() }

    val renderingHandler = Handler(renderingHandlerThread.looper)

    private val clearPaint = Paint().apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        color = Color.TRANSPARENT
    }

    /**
     * Written only by runnables that the surface callbacks post to renderingHandler, so run reads
     * it on the same thread. It becomes null after surfaceDestroyed, and run's isValid check then
     * skips drawing.
     */
    var surface: Surface? = null

    private lateinit var animationDrawable: Drawable

    /**
     * Places the center of centerRect vertically as a fraction of the view width (centerType 0) or
     * the view height (any other centerType). With centerType 0, width 1080 and 0.6, the center is
     * at y = 648.
     */
    var centerRatio: Float = 0.6f
        set(value) {
            if (value != field) {
                field = value
                upToDate.set(false)
            }
        }

    private val unitSquarePoints = floatArrayOf(0f, 0f, 1f, 0f, 1f, 1.1f, 0f, 1f)

    /**
     * A null assignment is ignored, so type never becomes null; run relies on this for type!!. The
     * empty string selects the generic barcode guide, and a change clears upToDate.
     */
    var type: String? = ""
        set(value) {
            if (value != null && value != field) {
                field = value
                upToDate.set(false)
            }
        }

    /**
     * Switches run between animated hint drawings and the static guides: finder squares, the
     * barcode frame without the square, or the scan-area bitmap with it.
     */
    var showDefaultSquare = false
        set(value) {
            if (value != field) {
                field = value
                upToDate.set(false)
            }
        }

    /**
     * onAttachedToWindow and run both require this, together with showDefaultSquare and a null
     * animationMap, before they start loading the hint animations.
     */
    var withAnimation = false
        private set

    var centerType = 0
        set(value) {
            if (value != field) {
                field = value
                upToDate.set(false)
            }
        }

    /**
     * Rotates the hint drawings by (index + 1) % 4 quarter turns and picks which corner of
     * drawBarcodeMarks gets the big, shifted square. For example, index 0 rotates 90° and index 3
     * does not rotate.
     */
    var index = 0
        set(value) {
            if (value != field) {
                field = value
                upToDate.set(false)
            }
        }

    private val unitRect = RectF(0f, 0f, 1f, 1f)
    private val matrix: Matrix = Matrix()

    /**
     * Keeps up to 50 four-element arrays. obtainPointArray reuses them and releasePoints returns
     * them. Pools.SimplePool throws IllegalStateException if the same array is released twice
     * while it is already pooled.
     */
    private val pointsPool = Pools.SimplePool<Array<PointF>>(50)


    /**
     * Corner coordinates as x,y pairs, both scaled by the view width in toPointArray. Kotlin's !=
     * compares arrays by reference, so editing the same array in place does not clear upToDate;
     * only assigning a new array does.
     */
    var points: FloatArray? = null
        set(value) {
            if (value != field) {
                field = value
                upToDate.set(false)
            }
        }

    /**
     * Stroke color of centerRect and tint of the anchor bitmap. drawAnimation and drawBarcodeMarks
     * draw only when it equals Color.WHITE.
     */
    var color: Int = getDefaultColor()
        set(value) {
            if (value != field) {
                field = value
                upToDate.set(false)
            }
        }

    /**
     * Posted by run with a 500 ms delay to set animating again. For an empty type with the default
     * square, this limits redraws to one per re-arm.
     */
    var toggleAnimating: () -> Unit = {
        animating = true
    }

    var lockHardwareCanvasMethod: Method? = null

    var texture: SurfaceTexture? = null


    // Cleared whenever the overlay has to be redrawn on the next frame.
    private var upToDate = AtomicBoolean(false)

    /**
     * Recomputed from centerRect on every read, so it follows width, centerRatio and centerType.
     * It returns a new Point each time, which is why getDrawableRect can shift it in place.
     */
    val centerPoint: Point
        get() = rectCenter(centerRect)

    private fun lineToPoint(path: Path, x: PointF) {
        path.lineTo(x.x, x.y)
    }

    private fun moveToPoint(path: Path, x: PointF) {
        path.moveTo(x.x, x.y)
    }

    /**
     * Closes the outline with a lineTo back to the first point instead of Path.close. An empty
     * array throws on points[0].
     */
    private fun appendPolygon(
        points: Array<PointF>,
        path: Path
    ) {
        moveToPoint(path, points[0])
        for (i in 1 until points.size) {
            lineToPoint(path, points[i])
        }
        lineToPoint(path, points[0])
    }

    /**
     * init gives it alpha 128 black. It shades everything outside centerRect and draws the
     * scan-area bitmap half-transparent.
     */
    private val dimPaint = Paint()

    private val bitmapPaint = Paint()
    /**
     * Stroke style and width are set in init. Once run assigns the gradient shader, that shader
     * stays on this paint for later frames.
     */
    private val strokePaint = Paint()
    private val tintPaint = Paint()
    private val barcodePaint = Paint()

    /**
     * Shared by drawQuad and drawPerspectiveFrame; each resets it before building a polygon. All
     * drawing happens on the rendering thread.
     */
    private val path = Path()

    /**
     * Scales the stripe slide in drawSegments and picks which long edge gets the half-cell offset.
     * At exactly 1.0 the 0–3 edge is offset; at any other value the 1–2 edge is.
     */
    var running_speed: Float = 1.0f

    private var scanBitmaps: Array<Bitmap>

    init {
        // The media-overlay Z order puts this surface above another SurfaceView such as the camera
        // preview. The transparent format lets the preview show through pixels that run clears.
        setZOrderMediaOverlay(true)
        holder.setFormat(PixelFormat.TRANSPARENT)
        holder.addCallback(this)
    }

    /**
     * Drives shiftRatio from 0 to 1 every 500 ms without end, through its generated setter, which
     * drawSegments reads to slide the stripes. startAnimations starts it and stopAnimations
     * cancels it.
     */
    private val animator = ObjectAnimator.ofFloat(this, "shiftRatio", 0f, 1f).apply {
        duration = 500L
        repeatCount = ValueAnimator.INFINITE
    }

    /**
     * Runs after the earlier initializers, on the constructing thread. The resource behind
     * animationDrawable has to be an animation list, because stopAnimations and startAnimations
     * cast it to AnimationDrawable.
     */
    init {
        bitmapPaint.alpha = 240
        dimPaint.setARGB(128, 0, 0, 0)
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = 10f
        val green = BitmapFactory.decodeResource(resources, R.drawable.scan_green)
        val light = BitmapFactory.decodeResource(resources, R.drawable.scan_light)
        val white = BitmapFactory.decodeResource(resources, R.drawable.scan_white)
        scanBitmaps = arrayOf(light, green, light, white)
        animationDrawable = ResourcesCompat.getDrawable(resources, R.drawable.animation, null)!!
        // With the view as callback, frame changes of the drawable reach scheduleDrawable and
        // unscheduleDrawable below.
        animationDrawable.callback = this
        initialize(context)
    }

    /**
     * Draws a translucent tube centered on centerPoint with seven dashed lines across it and the
     * yarn bitmap below it. For width 1080: yarnWidth 345.6, tubeHeight 86.4, and stroke about
     * 12.3.
     */
    private fun drawYarn(canvas: Canvas) {
        if (yarnBitmap == null) {
            yarnBitmap = BitmapFactory.decodeResource(resources, R.drawable.yarn)
        }

        val yarnWidth = width * 0.8f / 2.5f
        val tubeHeight = width * 0.2f / 2.5f
        val stroke = yarnWidth / 28f

        val center = centerPoint

        val edgeLines = Path()
        val innerLines = Path()

        for (i in 0..6) {
            val p = if (i == 0 || i == 6) {
                edgeLines
            } else {
                innerLines
            }
            val offset = if (i % 2 == 0) 0f else stroke
            p.moveTo(center.x - yarnWidth / 2f + offset, center.y - tubeHeight / 2f + i * tubeHeight / 6)
            p.lineTo(center.x + yarnWidth / 2f - offset, center.y - tubeHeight / 2f + i * tubeHeight / 6)
        }

        var paint = Paint()
        paint.style = Paint.Style.FILL
        paint.color = Color.argb(64, 255, 255, 255)
        canvas.drawRect(RectF(center.x - yarnWidth / 2f, center.y - tubeHeight / 2f, center.x + yarnWidth / 2f, center.y + tubeHeight / 2f), paint)
        paint.color = Color.argb(128, 0, 0, 0)
        paint.style = Paint.Style.STROKE
        paint.pathEffect = DashPathEffect(floatArrayOf(stroke, stroke), 0f)
        paint.strokeWidth = stroke / 2f
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        canvas.drawPath(edgeLines, paint)
        // The pattern is a dash, a gap, a zero-length dash and a gap. With round caps the
        // zero-length dash shows as a dot between dashes.
        paint.pathEffect = DashPathEffect(floatArrayOf(stroke, stroke, 0f, stroke), 0f)
        canvas.drawPath(innerLines, paint)

        // Keeps the bitmap's aspect ratio at 90% of the tube width and places it tubeHeight / 5
        // below the tube.
        val drawingWidth = yarnWidth * 0.9f
        val drawingHeight = yarnBitmap!!.height.toFloat() / yarnBitmap!!.width * drawingWidth


        val dstRect =
            RectF(
                center.x - drawingWidth / 2,
                center.y + tubeHeight / 2.0f + tubeHeight / 5f,
                center.x + drawingWidth / 2,
                center.y + tubeHeight / 2.0f + drawingHeight + tubeHeight / 5f
            )

        yarnBitmap?.let { canvas.drawBitmap(it, null, dstRect, null) }
    }

    /**
     * Fills a quad with sliding stripes. Points 0–1 and 2–3 are the short ends, and stripes are
     * cut at parameters along the edges from point 0 toward 3 and from 1 toward 2. With ends of
     * 100 px and a long side of 450 px: segmentCount is 5, cellWidth is 0.2, and each stripe
     * covers half a cell.
     */
    private fun drawSegments(
        canvas: Canvas,
        paint: Paint,
        points: Array<PointF>
    ) {
        val longestEnd = max(distance(points[0], points[1]), distance(points[2], points[3]))
        val segmentCount = ceil(distance(points[1], points[2]) / longestEnd).toInt()
        val segmentWidth = 1f / segmentCount
        val halfWidth = segmentWidth / 2.0
        val cellWidth = 2 * halfWidth
        // The offset slides every stripe by up to one cell as shiftRatio goes from 0 to 1. Because
        // the pattern repeats every cell, the loop looks continuous.
        val offset = shiftRatio.toDouble() * cellWidth * running_speed * -1
        // One long edge is shifted by half a cell, which slants the stripes. At speed 1 and j = 0,
        // the 0–3 edge spans 0.1..0.2 while the 1–2 edge spans 0..0.1.
        val tr = if (running_speed == 1.0f) halfWidth else 0.0
        val ll = if (running_speed != 1.0f) halfWidth else 0.0
        // Running from j = -1 to segmentCount adds one stripe before the first cell and one after
        // the last, so the sliding offset leaves no gap. Anything past the quad is cut by the
        // caller's clip.
        for (j in -1..segmentCount) {
            val x0 = j * cellWidth
            val x1 = x0 + halfWidth
            val p0y = lerp(points[3], points[0], (x0 + tr + offset).toFloat())
            val p1y = lerp(points[3], points[0], (x1 + tr + offset).toFloat())
            val p2y = lerp(points[2], points[1], (x1 + ll + offset).toFloat())
            val p3y = lerp(points[2], points[1], (x0 + ll + offset).toFloat())
            // Each stripe's array is released right after drawQuad, so one pooled array can serve
            // the whole loop.
            val currentPoints =
                obtainPointArray(p0y, p1y, p2y, p3y)
            drawQuad(canvas, paint, currentPoints)
            releasePoints(currentPoints)
        }
    }

    /**
     * Reuses a pooled array and overwrites all four slots, or allocates one when the pool is
     * empty. The caller must not keep the array after releasePoints.
     */
    fun obtainPointArray(
        p0: PointF,
        p1: PointF,
        p2: PointF,
        p3: PointF
    ): Array<PointF> {
        val result = pointsPool.acquire()

        return if (result != null) {
            result[0] = p0
            result[1] = p1
            result[2] = p2
            result[3] = p3
            result
        } else {
            arrayOf(p0, p1, p2, p3)
        }
    }

    /**
     * After this call the array may be returned by the next obtainPointArray, so it must not be
     * used again.
     */
    fun releasePoints(points: Array<PointF>) {
        pointsPool.release(points)
    }

    /**
     * Interleaves the points as x0, y0, x1, y1 and so on.
     */
    private fun toFloatArray(points: Array<PointF>): FloatArray {
        val output = FloatArray(points.size * 2)
        for (i in points.indices) {
            output[i * 2] = points[i].x
            output[i * 2 + 1] = points[i].y
        }
        return output
    }

    /**
     * Maps unitRect onto the quad through the matrix built from the four corners. Matrix.setValues
     * reads nine values, so the returned array must hold at least nine.
     */
    private fun drawWarpedRect(
        canvas: Canvas,
        paint: Paint,
        points: Array<PointF>
    ) {
        val matrixValues = JNIProccessor.getMatrixFrom4Point(toFloatArray(points))
        matrix.reset()
        matrix.setValues(matrixValues)
        canvas.save()
        canvas.concat(matrix)
        canvas.drawRect(unitRect, paint)
        canvas.restore()
    }

    /**
     * Draws a 10 px red dot at each corner pair, scaled the same way as toPointArray.
     */
    private fun drawPoints(canvas: Canvas) {
        val paint = Paint()
        paint.color = Color.RED
        paint.style = Paint.Style.FILL
        paint.strokeWidth = 5f
        points?.let {
            for (i in 0 until it.size / 2) {
                canvas.drawCircle(it[i * 2] * width, it[i * 2 + 1] * width, 10f, paint)
            }
        }
    }


    /**
     * Builds two slanted frames from the corner points down to the lower corners of bound: corners
     * 0 and 1 go to the bottom-left, and corners 2 and 3 go to the bottom-right. The offset is a
     * ninth of the bound width, so an 864 px bound gives the points (left, bottom − 96) and (left
     * + 96, bottom). points must hold at least four pairs; when points is null nothing is drawn.
     */
    private fun drawBarcodeFrame(
        canvas: Canvas,
        paint: Paint,
        path: Path,
        bound: Rect
    ) {
        points?.let {
            val bottomLeft = PointF(bound.left.toFloat(), bound.bottom.toFloat())
            val bottomRight = PointF(bound.right.toFloat(), bound.bottom.toFloat())
            val corners = toPointArray(it)
            val offset = (bottomRight.x - bottomLeft.x) / 9f
            val pointsLeft = obtainPointArray(
                corners[0],
                corners[1],
                offsetPoint(bottomLeft, 0f, -offset),
                offsetPoint(bottomLeft, offset, 0f)
            )
            val pointsRight = obtainPointArray(
                corners[2],
                corners[3],
                offsetPoint(bottomRight, -offset, 0f),
                offsetPoint(bottomRight, 0f, -offset)
            )
            drawPerspectiveFrame(canvas, paint, path, pointsLeft)
            drawPerspectiveFrame(canvas, paint, path, pointsRight)
            releasePoints(pointsLeft)
            releasePoints(pointsRight)
        }
    }



    /**
     * Fills the quad teal, clips to a copy trimmed at both ends of the long edges, and draws two
     * striped bands. The trim fraction is longestEnd / 6 divided by the long side, so ends of 100
     * px and a long side of 600 px trim about 16.7 px at each end.
     */
    private fun drawPerspectiveFrame(
        canvas: Canvas,
        paint: Paint,
        path: Path,
        points: Array<PointF>
    ) {
        path.reset()
        paint.color = translucentTeal
        drawQuad(canvas, paint, points)
        val longestEnd = max(distance(points[0], points[1]), distance(points[2], points[3]))
        val lineWidth = (longestEnd / 6.0 / distance(points[1], points[2])).toFloat()
        val outlines = obtainPointArray(
            lerp(points[0], points[3], lineWidth),
            lerp(points[1], points[2], lineWidth),
            lerp(points[2], points[1], lineWidth),
            lerp(points[3], points[0], lineWidth)
        )
        // drawQuad reset the shared path, so the clip outline must be rebuilt after it.
        path.reset()
        appendPolygon(outlines, path)
        canvas.save()
        canvas.clipPath(path)

        // Because of lerp's argument order, lefts run from point 1 toward point 0 in quarters, and
        // rights run from point 2 toward point 3.
        val lefts = Array(4) { lerp(points[0], points[1], it / 4f) }
        val rights = Array(4) {
            lerp(
                points[3],
                points[2],
                it / 4f
            )
        }
        // Both bands share the midline. ps2 starts at the outer three-quarter mark where ps1
        // starts at the quarter mark, so the two stripe patterns mirror each other across that
        // line.
        val ps1 = obtainPointArray(lefts[1], lefts[2], rights[2], rights[1])
        val ps2 = obtainPointArray(lefts[3], lefts[2], rights[2], rights[3])
        paint.color = translucentWhite
        drawSegments(canvas, paint, ps1)
        drawSegments(canvas, paint, ps2)
        // Removes the clip before the next frame is drawn, then returns all three pooled arrays.
        canvas.restore()
        releasePoints(outlines)
        releasePoints(ps1)
        releasePoints(ps2)
    }

    private fun offsetPoint(
        point: PointF,
        dx: Float,
        dy: Float
    ) = PointF(
        point.x + dx,
        point.y + dy
    )

    // Point coordinates are stored relative to the view width.
    private fun toPointArray(values: FloatArray): Array<PointF> {
        return Array(values.size / 2) {
            PointF(
                values[it * 2] * width, values[it * 2 + 1] * width
            )
        }
    }

    private fun distance(p1: PointF, p2: PointF): Double {
        val dx = p1.x - p2.x
        val dy = (p1.y - p2.y).toDouble()
        return sqrt(
            (dx * dx).toDouble() + dy * dy
        )
    }

    /**
     * t weights p1, so t = 1 returns p1 and t = 0 returns p2. Every caller in this class relies on
     * this order.
     */
    private fun lerp(p1: PointF, p2: PointF, t: Float): PointF {
        return PointF(p1.x * t + p2.x * (1 - t), p1.y * t + p2.y * (1 - t))
    }

    /**
     * Resets the shared path, so any outline a caller built in it beforehand is lost.
     */
    private fun drawQuad(
        canvas: Canvas,
        paint: Paint,
        points: Array<PointF>
    ) {
        path.reset()
        appendPolygon(points, path)
        canvas.drawPath(path, paint)
    }

    /**
     * Turns around the center of getScaledRect(0.6) by the same index quarter turns as
     * drawAnimation, then draws the bitmap into that square with dimPaint.
     */
    private fun drawRotatedBitmap(canvas: Canvas, image: Bitmap) {
        canvas.save()
        canvas.translate(getScaledRect(0.6f).exactCenterX(), getScaledRect(0.6f).exactCenterY())
        canvas.rotate((index + 1 + 4).rem(4) * 90.0f)
        canvas.translate(-getScaledRect(0.6f).exactCenterX(), -getScaledRect(0.6f).exactCenterY())
        val rect = getScaledRect(0.6f)
        canvas.drawBitmap(image, getBitmapBounds(image), rect, dimPaint)
        canvas.restore()
    }

    private fun getBitmapBounds(bitmap: Bitmap): Rect {
        return Rect(0, 0, bitmap.width, bitmap.height)
    }

    private fun getRect(): Rect {
        return Rect(0, 0, width, height)
    }

    /**
     * halfY is the center's y coordinate, despite its name. The rect is 90% of the width wide and
     * 6/7 of that tall, using integer math. For width 1080, centerRatio 0.6 and centerType 0: 6480
     * / 7 = 925, then 925 × 0.9 = 832, half of which is 416, giving Rect(54, 232, 1026, 1064).
     */
    private val centerRect: Rect
        get() {
            val halfX = width / 2
            val halfY = (centerRatio * (if (centerType == 0) width else height)).toInt()
            val scaleFactor = 0.9f
            val pixelWidth = (width * scaleFactor).toInt()
            val halfHeight = (width * 6 / 7 * scaleFactor).toInt() / 2
            return Rect(
                halfX - pixelWidth / 2,
                halfY - halfHeight,
                halfX + pixelWidth / 2,
                halfY + halfHeight
            )
        }

    /**
     * Draws nothing until animationMap is loaded or when type has no entry. The bounds are 1.1
     * times the requested scaled square, and the rotation pivots on the 0.6 square; both share
     * centerPoint as their center.
     */
    private fun drawAnimation(canvas: Canvas, animateType: String, size: Float = 0.6f) {
        if (color == Color.WHITE) {
            canvas.save()
            canvas.translate(getScaledRect(0.6f).exactCenterX(), getScaledRect(0.6f).exactCenterY())
            canvas.rotate((index + 1 + 4).rem(4) * 90.0f)
            canvas.translate(-getScaledRect(0.6f).exactCenterX(), -getScaledRect(0.6f).exactCenterY())
            animationMap?.get(animateType)?.bounds = getScaledRect(size * 1.1f)
            animationMap?.get(animateType)?.draw(canvas)
            canvas.restore()
        }
    }

    /**
     * Returns the mean of the corners (each truncated to int), the larger side of their bounding
     * box, and the angle of the vector from corner 1 to corner 0. The square (200,200), (800,200),
     * (800,800), (200,800) gives center (500,500), size 600, angle π. maxPoint starts at 0, so
     * coordinates below zero do not count toward the maximum.
     */
    private fun getMarkCenter(): Triple<Point, Int, Double>? {
        points?.let {
            val points = toPointArray(it)
            val center = Point(0, 0)
            val minPoint = Point(Int.MAX_VALUE, Int.MAX_VALUE)
            val maxPoint = Point(0, 0)
            val angle = atan2((points[0].y - points[1].y).toDouble(), (points[0].x - points[1].x).toDouble())
            for (p in points) {
                center.x += p.x.toInt()
                center.y += p.y.toInt()
                minPoint.x = min(minPoint.x, p.x.toInt())
                minPoint.y = min(minPoint.y, p.y.toInt())
                maxPoint.x = max(maxPoint.x, p.x.toInt())
                maxPoint.y = max(maxPoint.y, p.y.toInt())
            }
            center.x /= points.size
            center.y /= points.size

            return Triple(center, max(maxPoint.x - minPoint.x, maxPoint.y - minPoint.y), angle)
        }
        return null
    }

    fun RectF.toRect(): Rect {
        val rect = Rect()
        round(rect)
        return rect
    }

    /**
     * Without points, the anchor fills getScaledRect(size) unrotated. With points, it is a square
     * of the mark's size, recentered on the mark and turned by the mark angle. A negative inset
     * grows the square: 600 px wide becomes 840 px.
     */
    private fun drawMarkAnchor(canvas: Canvas, size: Float, shrink: Boolean = false) {
        val mark = getMarkCenter()
        Log.i("Anchor", "Anchor $mark")
        var anchorRect = getScaledRect(size)
        var angle = 0.0f
        if (mark != null) {
            anchorRect = getRectFromSize(mark.second)
            angle = (mark.third * 180 / Math.PI).toFloat()
        }

        anchorRect = anchorRect.shrinkCopyXY((-anchorRect.width() * 0.2).toInt(), (-anchorRect.width() * 0.2).toInt())
        if (mark != null) {
            anchorRect.centerRectAt(mark.first)
        }
        // SRC_IN keeps the bitmap's alpha and replaces its colors with color.
        tintPaint.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        tintPaint.color = color
        tintPaint.isFilterBitmap = true
        canvas.save()
        canvas.translate(anchorRect.exactCenterX(), anchorRect.exactCenterY())
        canvas.rotate(angle)
        canvas.translate(-anchorRect.exactCenterX(), -anchorRect.exactCenterY())
        anchorBitmap?.let {
            canvas.drawBitmap(it, getBitmapBounds(it), anchorRect, tintPaint)
        }
        canvas.restore()
    }

    /**
     * Returns a moved copy and leaves the receiver unchanged; a negative inset enlarges the rect.
     */
    fun Rect.shrinkCopy(inset: Int): Rect {
        val rect = Rect(this)
        rect.shrinkRect(inset)
        return rect
    }

    fun Rect.shrinkCopyXY(insetX: Int, insetY: Int): Rect {
        val rect = Rect(this)
        rect.shrinkRectXY(insetX, insetY)
        return rect
    }

    fun RectF.centerRectAt(p: Point) {
        val width = width()
        val height = height()
        top = p.y - height / 2f
        bottom = p.y + height / 2f
        left = p.x - width / 2f
        right = p.x + width / 2f
    }

    /**
     * Integer halving loses a pixel on odd sizes: width 5 becomes 2 + 2 = 4. The RectF overload
     * above keeps the size exactly.
     */
    fun Rect.centerRectAt(p: Point) {
        val width = width()
        val height = height()
        top = p.y - height / 2
        bottom = p.y + height / 2
        left = p.x - width / 2
        right = p.x + width / 2
    }

    fun Rect.shrinkRect(inset: Int) {
        top += inset
        bottom -= inset
        left += inset
        right -= inset
    }


    fun Rect.shrinkRectXY(insetX: Int, insetY: Int) {
        top += insetY
        bottom -= insetY
        left += insetX
        right -= insetX
    }


    /**
     * Draws four finder squares in the corners of the square getScaledRect(spec.size), only when
     * color is white. With a 400 px rect and gridSize 20, cellSize is 20; a squareSize of 7 gives
     * a 140 px white square with a 20 px black ring and a 60 px black center.
     */
    private fun drawBarcodeMarks(spec: ReferenceSquareSpec, canvas: Canvas) {
        if (color != Color.WHITE) {
            return
        }
        val rect = getScaledRect(spec.size.toFloat())
        val paint = Paint()
        paint.color = Color.argb(128, 0, 0, 0)
        val cellSize = (rect.width().toFloat() / spec.gridSize).toInt()
        val squareSizes = intArrayOf(spec.squareSize, spec.squareSize, spec.bigSquareSize, spec.squareSize)
        val innerSquareSizes =
            intArrayOf(spec.squareSize - 4, spec.squareSize - 4, spec.bigInnerSquareSize, spec.squareSize - 4)
        val shifts = intArrayOf(0, 0, spec.shift, 0)
        val shiftDirectionsX = intArrayOf(-1, -1, 1, 1)
        val shiftDirectionsY = intArrayOf(-1, 1, 1, -1)
        val scaledSquareSizes = squareSizes.map { rect.width() * it / spec.gridSize }
        val scaledInnerSquareSizes = innerSquareSizes.map { rect.width() * it / spec.gridSize }
        val scaledShifts = shifts.map { rect.width() * it / spec.gridSize }
        // The corners, in order, are top-left, bottom-left, bottom-right and top-right. rect is
        // square, so width also serves as height.
        val cellsX = intArrayOf(0, 0, 1, 1)
        val cellsY = intArrayOf(0, 1, 1, 0)
        paint.alpha = 128
        for (i in 0..3) {
            // side rotates with index, so the big square (side 2) moves to a different corner as
            // index changes.
            val side = ((index + i + 1) % 4)
            val left = cellsX[i].times(rect.width() - scaledSquareSizes[side])
            val top = cellsY[i].times(rect.width() - scaledSquareSizes[side])
            val bigRect =
                Rect(
                    left,
                    top,
                    left + scaledSquareSizes[side],
                    top + scaledSquareSizes[side]
                )
            val smallRect = Rect(
                left, top,
                left + scaledInnerSquareSizes[side],
                top + scaledInnerSquareSizes[side]
            )
            smallRect.offset(2 * cellSize, 2 * cellSize)
            val groupRects = bigRect to smallRect
            for (r in groupRects.toList()) {
                r.offset(rect.left, rect.top)
                // With these sign pairs, a nonzero shift always moves a square toward the rect
                // center, for example +shift,+shift at the top-left corner.
                r.offset(-scaledShifts[side] * shiftDirectionsX[i], -scaledShifts[side] * shiftDirectionsY[i])
            }
            paint.color = translucentWhite
            canvas.drawRect(bigRect, paint)
            paint.color = Color.argb(128, 0, 0, 0)
            canvas.save()
            // Clipping out the square shrunk by one cell limits the black fill to a ring one cell
            // wide. The final fill shrinks by two cells.
            canvas.clipRect(bigRect.shrinkCopy(cellSize), Region.Op.DIFFERENCE)
            canvas.drawRect(bigRect, paint)
            canvas.restore()
            canvas.drawRect(
                bigRect
                    .shrinkCopy(cellSize)
                    .shrinkCopy(cellSize), paint
            )
        }
    }

    /**
     * The rect is 80% of the view width wide, with its height taken from the drawable's intrinsic
     * aspect ratio, and is centered width / 6 below centerPoint. For width 1080 and a 400×200
     * drawable it is 864 × 432. An intrinsicWidth of 0 makes the integer division throw.
     */
    fun getDrawableRect(drawable: Drawable): Rect {
        val w = (width * 2f / 2.5f).toInt()
        val h = drawable.intrinsicHeight * w / drawable.intrinsicWidth
        val center = centerPoint
        center.y += width / 6
        return Rect(
            center.x - w / 2,
            center.y - h / 2,
            center.x + w / 2,
            center.y + h / 2
        )
    }


    /**
     * A square centered on centerPoint; odd sizes lose a pixel to integer halving.
     */
    private fun getRectFromSize(size: Int): Rect {
        val point = centerPoint

        return Rect(point.x - size / 2, point.y - size / 2, point.x + size / 2, point.y + size / 2)
    }


    /**
     * A square with side width × size / 2.5 around centerPoint, truncated toward zero. For width
     * 1080, size 0.6 and center (540, 648), the edges are 410 and 669 horizontally.
     */
    private fun getScaledRect(size: Float): Rect {
        val pixelWidth = (width * size).toDouble()
        val pixelHeight = (width * size).toDouble()
        val point = centerPoint

        return Rect(
            (point.x - pixelWidth / 2.5 / 2).toInt(),
            (point.y - pixelHeight / 2.5 / 2).toInt(),
            (point.x + pixelWidth / 2.5 / 2).toInt(),
            (point.y + pixelHeight / 2.5 / 2).toInt()
        )
    }


    fun initialize(context: Context) {

    }

    private fun ignorePoint(point: Point, s: Resolution) {

    }

    // Renders one overlay frame on the rendering surface and schedules the next one.
    override fun run() {
        // For an empty type with the default square, the first frame draws and clears animating.
        // Later frames skip until toggleAnimating re-arms it 500 ms later. Every other type keeps
        // animating set and cancels any pending toggle.
        var animating = animating
        animating = if (type == "" && showDefaultSquare) {
            if (animating) {
                this.animating = false
                postDelayed(toggleAnimating, 500L)
                true
            } else {
                animating
            }
        } else {
            this.animating = true
            removeCallbacks(toggleAnimating)
            true
        }

        // A false upToDate means a redraw is pending, and compareAndSet consumes it so one change
        // draws once. `&&` binds tighter than `||`, so "Barcode" and an empty type without the
        // default square redraw on every frame. Because of short-circuiting, "Barcode" leaves the
        // flag unconsumed.
        if (animating && (type == "Barcode" || upToDate.compareAndSet(false, true) || !showDefaultSquare && type == "")
            && surface?.isValid == true) {
            // Hardware canvases exist from API 23. Older devices lock a software canvas over the
            // whole view.
            val canvas = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                surface!!.lockHardwareCanvas()
            } else {
                surface!!.lockCanvas(Rect(0, 0, width, height))
            }
            if (canvas != null) {
                try {
                    // Every frame starts fully transparent, so nothing from an earlier frame stays
                    // on the surface.
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                    // Bitmaps are decoded once, lazily on the rendering thread, and kept for later
                    // frames.
                    if (scanAreaBitmap == null) {
                        scanAreaBitmap = BitmapFactory.decodeResource(resources, R.drawable.scan_area_03)
                    }

                    if (anchorBitmap == null) {
                        anchorBitmap =
                            BitmapFactory.decodeResource(
                                resources,
                                R.drawable.sdk_camera_anchor
                            )
                    }

                    if (backgroundBitmap == null && CameraFragment.vandor == "CTF") {
                        backgroundBitmap = BitmapFactory.decodeResource(resources, R.drawable.ctf_bg)
                    }

                    // type cannot be null here because its setter ignores null. A null config
                    // sends drawing to the later branches.
                    val config = configFor(type!!)

                    if (!showDefaultSquare && (type == ""  || type == "Barcode")){
                        animationDrawable.setBounds(getDrawableRect(animationDrawable))
                        animationDrawable.draw(canvas)
                        drawBarcodeFrame(canvas, barcodePaint, path, animationDrawable.bounds)
                    }

                    // The load starts at most once, because loadingFlag guards it inside
                    // startLoadingAnimations.
                    if (showDefaultSquare && animationMap == null && withAnimation) {
                        startLoadingAnimations()
                    }

                    // The named types are checked first, then any type with a spec, then
                    // "Barcode". Everything else gets the scan-area bitmap, and only when the
                    // default square is shown.
                    if (type == "Woven") {
                        drawYarn(canvas)
                    } else if (type == "TinyCertiEye") {
                        if (showDefaultSquare) {
                            drawAnimation(canvas, "TinyCertiEye")
                        }
                        drawMarkAnchor(canvas, 0.6f)
                    } else if (type == "TinySuperQR") {
                        if (showDefaultSquare) {
                            drawAnimation(canvas, "TinySuperQR")
                        }
                        drawMarkAnchor(canvas, 0.6f)
                    } else if (config != null) {
                        val isCertiOrSuper = type == "SuperQR" || type == "CertiEye"
                        if (showDefaultSquare) {
                            drawAnimation(canvas, type!!, config.size.toFloat())
                        }else{
                            drawBarcodeMarks(config, canvas)
                        }
                        drawMarkAnchor(canvas, config.size.toFloat(), isCertiOrSuper)
                    }else if(type == "Barcode") {
                        if (showDefaultSquare) {
                            val rect = getDrawableRect(animationDrawable)
                            animationDrawable.bounds = rect
                            animationDrawable.draw(canvas)
                            drawBarcodeFrame(canvas, barcodePaint, path, rect)
                        }
                    } else {
                        val scanRect = getScaledRect(1f)
                        if (showDefaultSquare) {
                            if (scanAreaBitmap != null) {
                                canvas.drawBitmap(scanAreaBitmap!!, getBitmapBounds(scanAreaBitmap!!), scanRect, dimPaint)
                            }
                        }
                    }

                    // Clipping to the view and then subtracting centerRect keeps the shade or
                    // background bitmap out of the target rectangle.
                    canvas.save()
                    canvas.clipRect(getRect())
                    canvas.clipRect(centerRect, Region.Op.DIFFERENCE)

                    if (backgroundBitmap != null) {
                        val srcRect = Rect(0, 0, backgroundBitmap!!.width, backgroundBitmap!!.height)
                        backgroundBitmap?.let {
                            canvas.drawBitmap(it, srcRect, getRect(), bitmapPaint)
                        }
                    } else {
                        canvas.drawRect(getRect(), dimPaint)
                    }

                    strokePaint.color = color
                    // Types with a guide use color, blended diagonally to ctfColor at the middle
                    // when ctfColor is set. All other types get a plain 5 px white frame.
                    if (config != null || type == "Barcode" || type == "Woven" || type == "TinySuperQR" || type == "TinyCertiEye") {
                        if (ctfColor != null) {
                            val gradient = LinearGradient(
                                centerRect.left.toFloat(), centerRect.bottom.toFloat(),
                                centerRect.right.toFloat(), centerRect.top.toFloat(),
                                intArrayOf(color, ctfColor!!, color),
                                floatArrayOf(0.0f, 0.5f, 1.0f),
                                Shader.TileMode.CLAMP
                            )
                            strokePaint.shader = gradient
                        }
                        canvas.drawRect(centerRect, strokePaint)
                    } else {
                        val paint = Paint().apply {
                            this.color = Color.WHITE
                            this.style = Paint.Style.STROKE
                            this.strokeWidth = 5f
                        }
                        canvas.drawRect(centerRect, paint)
                    }
                    canvas.restore()
                } finally {
                    // The canvas is posted even when drawing throws, and the exception then
                    // reaches doFrame.
                    surface?.unlockCanvasAndPost(canvas)
                }
            } else {
                // A null canvas keeps the redraw pending and retries on the next vsync.
                upToDate.set(false)
                Choreographer.getInstance().postFrameCallback(this)
                return
            }
        }

        // The callback is posted again even when nothing was drawn, so the checks repeat every
        // vsync until paused or until a frame throws.
        Choreographer.getInstance().postFrameCallback(this)
    }

    /**
     * Assigned in onPostExecute and read by run and the drawable scheduling. It stays null until
     * loading finishes, and drawAnimation draws nothing meanwhile.
     */
    private var animationMap: Map<String, AnimationDrawable>? = null

    /**
     * Builds one looping AnimationDrawable per key, playing frames 1, 2, 3, 2 for 400, 150, 400
     * and 150 ms: a 1100 ms cycle.
     */
    inner class LoadAnimationsTask : AsyncTask<Context, Void, Map<String, AnimationDrawable>>() {
        override fun doInBackground(vararg contexts: Context?): Map<String, AnimationDrawable> {
            // The first context must be non-null, or this throws.
            val resources = contexts[0]?.resources!!
            val frames = hashMapOf(
                "CertiEye" to arrayOf(
                    R.drawable.certieye_01,
                    R.drawable.certieye_02,
                    R.drawable.certieye_03
                ),
                "SuperQR" to arrayOf(
                    R.drawable.superqr_01,
                    R.drawable.superqr_02,
                    R.drawable.superqr_03
                ),
                "TinyCertiEye" to arrayOf(
                    R.drawable.tinycertieye_01,
                    R.drawable.tinycertieye_02,
                    R.drawable.tinycertieye_03
                ),
                "TinySuperQR" to arrayOf(
                    R.drawable.tinysuperqr_01,
                    R.drawable.tinysuperqr_02,
                    R.drawable.tinysuperqr_03
                ),
                "MiniCertiEye" to arrayOf(
                    R.drawable.minicertieye_01,
                    R.drawable.minicertieye_02,
                    R.drawable.minicertieye_03
                ),
                "MiniSuperQR" to arrayOf(
                    R.drawable.minisuperqr_01,
                    R.drawable.minisuperqr_02,
                    R.drawable.minisuperqr_03
                )
            )
            val duration = 150

            return frames.mapValues { entry ->
                AnimationDrawable().apply {
                    addFrame(ResourcesCompat.getDrawable(resources, entry.value[0], null)!!, 400)
                    addFrame(
                        ResourcesCompat.getDrawable(resources, entry.value[1], null)!!,
                        duration
                    )
                    addFrame(ResourcesCompat.getDrawable(resources, entry.value[2], null)!!, 400)
                    addFrame(
                        ResourcesCompat.getDrawable(resources, entry.value[1], null)!!,
                        duration
                    )
                    isOneShot = false
                }
            }
        }

        /**
         * Runs where the task was started. Setting the callback routes frame changes through
         * scheduleDrawable, and each animation starts right away.
         */
        override fun onPostExecute(result: Map<String, AnimationDrawable>?) {
            animationMap = result
            animationMap?.values?.forEach {
                it.setEnterFadeDuration(187)
                it.setExitFadeDuration(187)
                it.callback = this@AlignmentDeviceView
                it.start()
            }
        }
    }

    /**
     * Nothing resets this flag, so the animations load at most once per view.
     */
    private var loadingFlag = AtomicBoolean()

    private var yarnBitmap: Bitmap? = null

    private var scanAreaBitmap: Bitmap? = null

    private var anchorBitmap: Bitmap? = null

    /**
     * Posts through the view's handler. When the view is not attached, handler is null, nothing
     * runs and the flag stays clear, so a later call can still start the load.
     */
    private fun startLoadingAnimations() {
        handler?.post(
            object : Runnable {
                override fun run() {
                    if (loadingFlag.compareAndSet(false, true)) {
                        val task = LoadAnimationsTask()
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context)
                    }
                }

            }
        )
    }

    override fun doFrame(frameTimeNanos: Long) {
        // A throwable from a frame is logged here; run() has already unlocked its canvas. The throw
        // skips the re-post at the end of run(), so frames stop until surfaceCreated,
        // surfaceChanged or setPaused(false) posts the loop again.
        try {
            run()
        } catch (e: Throwable) {
            Log.e("AlignmentDeviceView", "Failed to render an overlay frame.", e)
        }
    }

    /**
     * Also cancels the stripe animator, so shiftRatio stays where it stopped.
     */
    fun stopAnimations() {
        animationDrawable.let {
            (it as AnimationDrawable).stop()
        }
        animationMap?.let {
            it.forEach {
                it.value.stop()
            }
        }

        animator.cancel()
    }

    fun startAnimations() {
        animationDrawable.let {
            (it as AnimationDrawable).setEnterFadeDuration(187)
            it.setExitFadeDuration(187)
            it.start()
        }

        animator.start()

        animationMap?.let {
            it.forEach {
                it.value.start()
            }
        }
    }

    private var backgroundBitmap: Bitmap? = null

    /**
     * Clearing upToDate makes the next frame redraw after attachment.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (animationMap == null && showDefaultSquare && withAnimation) {
            startLoadingAnimations()
        }
        startAnimations()
        upToDate.set(false)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopAnimations()
        // Detached, the view is done: its rendering thread ends once what is queued there has run.
        renderingHandlerThread.quitSafely()
    }

    /**
     * Layout changes move centerRect, so the next frame has to redraw.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, left, top, right, bottom)
        upToDate.set(false)
    }

    fun rectCenter(rect: Rect) = Point(rect.centerX(), rect.centerY())

    /**
     * Frame changes of this class's drawables are posted on the view's handler at their uptime,
     * tagged with the drawable.
     */
    override fun scheduleDrawable(who: Drawable, what: Runnable, time: Long) {
        super.scheduleDrawable(who, what, time)
        if (animationDrawable == who || animationMap?.containsValue(who) == true) {
            handler?.postAtTime(what, who, time)
        }
    }

    /**
     * Frame callbacks are added and removed on the rendering thread, because each thread has its
     * own Choreographer. Resuming waits 250 ms, and removing before posting keeps a single
     * callback registered.
     */
    fun setPaused(paused: Boolean) {
        if (paused) {
            renderingHandler.post(
                object : Runnable {
                    override fun run() {
                        Choreographer.getInstance().removeFrameCallback(this@AlignmentDeviceView)
                    }
                }
            )
            stopAnimations()
        } else {
            upToDate.set(false)
            renderingHandler.postDelayed(
                object : Runnable {
                    override fun run() {
                        Choreographer.getInstance().removeFrameCallback(this@AlignmentDeviceView)
                        Choreographer.getInstance().postFrameCallback(this@AlignmentDeviceView)

                        upToDate.set(false)
                    }
                }, 250L
            )
            startAnimations()
        }
    }


    /**
     * Written by the animator and read in drawSegments.
     */
    var shiftRatio = 0f

    /**
     * Gates drawing in run. run clears it, and toggleAnimating sets it again.
     */
    var animating = true

    /**
     * Each call posts run once more after the new surface is stored.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        upToDate.set(false)
        renderingHandler.post(
            object : Runnable {
                override fun run() {
                    surface = holder.surface
                    renderingHandler.post(this@AlignmentDeviceView)
                }
            }
        )
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        upToDate.set(false)
        renderingHandler.post(
            object : Runnable {
                override fun run() {
                    surface = holder.surface
                    renderingHandler.post(this@AlignmentDeviceView)
                }
            }
        )
    }

    /**
     * Clearing is posted to the rendering thread, where run then stops drawing through its null
     * check.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        renderingHandler.post(
            object : Runnable {
                override fun run() {
                    surface = null
                }
            }
        )
    }

    /**
     * Drops the pending frame change for drawables that scheduleDrawable posted.
     */
    override fun unscheduleDrawable(who: Drawable, what: Runnable) {
        super.unscheduleDrawable(who, what)
        if (animationDrawable == who || animationMap?.containsValue(who) == true) {
            handler?.removeCallbacks(what)
        }
    }

    /**
     * markColor and ctfColor read CameraFragment.vandor once, when the companion is initialized.
     * getDefaultColor reads it on every call.
     */
    companion object {
        private val darkRed = Color.parseColor("#990000")

        private val brickRed = Color.parseColor("#731E21")
        private val green = Color.parseColor("#008000")
        private val cyan = Color.parseColor("#0097BC")
        private val markColor = if (CameraFragment.vandor == "CTF") cyan else green

        private val translucentTeal = Color.argb(128, 56, 168, 158)

        private val translucentWhite = Color.argb(128, 255, 255, 255)

        private val ctfColor = if (CameraFragment.vandor == "CTF") Color.WHITE else null

        fun getMarkColor(): Int = markColor

        fun getTranslucentTeal(): Int = translucentTeal

        fun getTranslucentWhite(): Int = translucentWhite

        fun getDefaultColor() =
            if (CameraFragment.vandor == "CTF") brickRed else darkRed

        fun getCtfColor(): Int? = ctfColor
    }

}

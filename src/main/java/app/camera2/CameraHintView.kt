/*
 * Shows capture guidance over the camera preview. A keyed hint picks a text resource and an
 * optional animated drawable, and a looping cross-fade alternates the image and the text. Hints
 * stay up only while callers keep sending them, because a reset runnable hides them 5 seconds
 * after the last known hint. Progress updates replace the hint with processing or try-again text
 * and arm a separate 5 second timer that raises a slow-network snackbar; going idle or detaching
 * cancels that snackbar. The timers rely on the view's handler, so they do nothing while it has
 * none.
 */
package app.camera2

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.util.Pair
import app.log.Logger
import com.google.android.material.snackbar.Snackbar
import p.niska.core.R
import p.niska.external.CameraFragment
import java.util.HashMap


class CameraHintView : LinearLayout {

    private var hintImage: ImageView? = null
    private var hintText: TextView? = null
    /**
     * Holds the last type handled by showHint, so a repeat of the same type is skipped;
     * updateProgressState clears it to null.
     */
    private var currentHint: String? = null
    /**
     * Maps each hint type to a pair of drawable resource and string resource. A drawable of 0
     * means text only and clears the image.
     */
    private var hintMap: HashMap<String, Pair<Int, Int>>? = null
    private var resetRunnable: Runnable? = null
    private var timeoutRunnable: Runnable? = null
    /**
     * Runs the image and text fades together. showTextOnly ends it and then pins the text visible
     * and the image hidden.
     */
    lateinit var animator: AnimatorSet
    private var snackbar: Snackbar? = null
    private val shadowRadius = 20.0f

    /**
     * Receives clicks on the snap_tips view. It is read at click time, so it can be set after
     * construction.
     */
    var listener: View.OnClickListener? = null

    constructor(context: Context) : super(context) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initViews()
    }

    private fun initViews() {
        orientation = LinearLayout.VERTICAL
        val partitionView = View.inflate(context, R.layout.camera_partition, null)
        // The brand logo stays visible only for the two vandor values listed here; every other
        // value hides it.
        if (CameraFragment.vandor != "GS1" && CameraFragment.vandor != "CTF") {
            val brand: View = partitionView.findViewById<View>(R.id.brandLogo)!!
            brand.visibility = View.GONE
        }

        run {
            val versionText = partitionView.findViewById<TextView>(R.id.sdk_version)
            versionText?.text = "V.3.35.0(10000)"
        }

        addView(partitionView)

        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        partitionView.layoutParams = layoutParams
        gravity = Gravity.CENTER_HORIZONTAL

        // These lookups run after addView, so they find views inside the inflated partition
        // layout.
        hintImage = findViewById<ImageView>(R.id.hints_image)
        hintText = findViewById<TextView>(R.id.hints_text)
        hintText?.setBackgroundColor(Color.parseColor("#88888888"))
        hintMap = HashMap()
        hintMap!!["HOLD_STEADY"] = Pair(0,  R.string.cameramsg_holdsteady)
        hintMap!!["CAPTURE_IMAGE"] = Pair(0,  R.string.cameramsg_captureimage)
        hintMap!!["MOVE_CLOSER"] = Pair(0, R.string.cameramsg_move_closer)
        hintMap!!["MOVE_FARTHER"] = Pair(0, R.string.cameramsg_move_farther)
        hintMap!!["TILT_DOWN"] = Pair(R.drawable.animation_tiltdown, R.string.cameramsg_tilt_down)
        hintMap!!["TILT_UP"] = Pair(R.drawable.animation_tiltup, R.string.cameramsg_tilt_up)
        hintMap!!["PAN_LEFT"] = Pair(R.drawable.animation_tiltright, R.string.cameramsg_pan_left)
        hintMap!!["PAN_RIGHT"] = Pair(R.drawable.animation_tiltleft, R.string.cameramsg_pan_right)
        hintMap!!["RETRY"] = Pair(0,R.string.cameramsg_tryagain)
        hintMap!!["AVOID_GLARE"] = Pair(0,R.string.cameramsg_avoid_glare)
        hintMap!!["DOWNLOADING"] = Pair(0,R.string.cameramsg_download)

        resetRunnable = Runnable { hideHints() }
        // Warns about a slow network once the processing has taken too long
        timeoutRunnable = Runnable {
            snackbar?.dismiss()
            // The duration of 20000 is in milliseconds. Any earlier snackbar is dismissed first,
            // so the field keeps only one.
            val slowNetworkBar = Snackbar.make(this, R.string.network_slow, 20000)
            slowNetworkBar.show()
            snackbar = slowNetworkBar
        }
        findViewById<View>(R.id.snap_tips)!!.setOnClickListener{ view -> listener?.onClick(view) }

        // Hints start hidden until showHint or updateProgressState shows them.
        hideHints()

        animator = AnimatorSet()
        val imageView = findViewById<View>(R.id.hints_image)
        val textView = findViewById<View>(R.id.hints_text)

        // The image fades in while the text fades out over 2000 ms, then both reverse, endlessly.
        // One full image-to-text-and-back cycle takes 4000 ms.
        val imageFadeAnim = ObjectAnimator.ofFloat(imageView, View.ALPHA, 0f, 1f)
        val textFadeAnim = ObjectAnimator.ofFloat(textView, View.ALPHA, 1f, 0f)

        imageFadeAnim.repeatCount = ValueAnimator.INFINITE
        textFadeAnim.repeatCount = ValueAnimator.INFINITE
        textFadeAnim.duration = 2000
        imageFadeAnim.duration = 2000
        textFadeAnim.repeatMode = ObjectAnimator.REVERSE
        imageFadeAnim.repeatMode = ObjectAnimator.REVERSE
        animator.playTogether(imageFadeAnim, textFadeAnim)

    }

    fun dismissSnackbar() {
        // Cancels a pending slow-network timer as well as any snackbar already shown, so none
        // appears later.
        if (handler != null && timeoutRunnable != null) handler.removeCallbacks(timeoutRunnable!!)
        snackbar?.dismiss()
    }

    fun hideHints() {
        // Hides only the text and dummyCenter; the image view keeps its current state.
        AppUtils.applyVisibility(findViewById<View>(R.id.hints_text), View.INVISIBLE)
        AppUtils.applyVisibility(findViewById<View>(R.id.dummyCenter), View.INVISIBLE)
    }

    fun showTextOnly() {
        val hiddenImage = findViewById<View>(R.id.hints_image)!!
        val hintTexts = findViewById<View>(R.id.hints_text)!!
        // The animator is ended before the alpha values are set, so the fade does not overwrite
        // the fixed values below.
        animator.end()
        hintTexts.alpha = 1f
        hiddenImage.alpha = 0f
    }

    fun showTorchDescription() {
        findViewById<TextView>(R.id.top_desc)!!.setText(R.string.off_torch_mode_description)
    }

    fun showTopTips() {
        findViewById<TextView>(R.id.top_desc)!!.setText(R.string.top_tips)
    }

    fun showHints() {
        AppUtils.applyVisibility(findViewById<View>(R.id.hints_text), View.VISIBLE)
        AppUtils.applyVisibility(findViewById<View>(R.id.dummyCenter), View.VISIBLE)
    }

    fun restartTimeout() {
        // Each call pushes the slow-network snackbar back by 5000 ms, so it appears only after 5 s
        // pass with no further call.
        if (handler != null && timeoutRunnable != null) {
            Logger.logDebug("gallifrey", "showTimeoutAfterSecond")
            handler.removeCallbacks(timeoutRunnable!!)
            handler.postDelayed(timeoutRunnable!!, 5000)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        dismissSnackbar()
    }

    /**
     * The hideHints parameter shadows the method by name, but the call hideHints() on the next
     * line still reaches the method. When isIdle is false, the view shows processing text, arms
     * the slow-network timeout and cancels the hint reset. When idle, it shows try-again text and
     * dismisses the snackbar but leaves any pending reset in place.
     */
    fun updateProgressState(isIdle: Boolean, hideHints: Boolean = false) {
        if (!hideHints) showHints() else hideHints()
        // The text below replaces the hint, so the next showHint shows it again, and the
        // cross-fade is ended so the text stays visible.
        currentHint = null
        showTextOnly()
        if (!isIdle) {
            hintText!!.setTextColor(Color.WHITE)
            hintText!!.setShadowLayer(shadowRadius, 0f, 0f, Color.GREEN)
            hintImage!!.setImageResource(0)
            hintText!!.setText(R.string.camera_txt_processing)
            restartTimeout()
            // Without this line, the reset from an earlier hint would still fire and hide the
            // processing text.
            if (resetRunnable != null) handler?.removeCallbacks(resetRunnable!!)
        } else {
            hintText!!.setTextColor(Color.WHITE)
            hintText!!.setShadowLayer(shadowRadius, 0f, 0f, Color.GREEN)
            hintImage!!.setImageResource(0)
            hintText!!.setText(R.string.cameramsg_tryagain)
            dismissSnackbar()
        }
    }

    fun restartResetTimer() {
        if (handler != null && resetRunnable != null) {
            handler.removeCallbacks(resetRunnable!!)
            handler.postDelayed(resetRunnable!!, 5000)
        }
    }

    /**
     * A known type restarts the 5 s hide timer on every call, even a repeat, so a hint sent
     * continuously stays visible. The display changes only when the type is not empty and differs
     * from currentHint. Example: calling TILT_UP twice only re-arms the timer on the second call.
     */
    fun showHint(type: String, overrideMode: Boolean = false) {

        if (hintMap!!.containsKey(type)) {
            restartResetTimer()
        }

        // currentHint is updated before the map check, so an unknown type without overrideMode
        // changes nothing on screen yet still counts as the current hint.
        if (type != currentHint && type != "") {
            currentHint = type
            if (hintMap!!.containsKey(type)) {
                animator.start()
                showHints()
                hintText!!.setText(hintMap!![type]!!.second!!)

                // For text-only entries, the cross-fade that just started is ended at once,
                // leaving the text fully visible; setImageResource(0) then clears the image.
                hintMap!![type]!!.first?.let { if (it == 0) showTextOnly() }
                hintImage!!.setImageResource(hintMap!![type]!!.first!!)
                val frameAnimation = hintImage!!.drawable
                // Only frame animations are started, with a 200 ms exit fade between frames.
                if (frameAnimation is AnimationDrawable){
                    frameAnimation.setExitFadeDuration(200)
                    frameAnimation.start()
                }
                // HOLD_STEADY gets a green glow; every other known hint gets a red one.
                if (type == "HOLD_STEADY") {
                    hintText!!.setTextColor(Color.WHITE)
                    hintText!!.setShadowLayer(shadowRadius, 0f, 0f, Color.GREEN)
                } else {
                    hintText!!.setTextColor(Color.WHITE)
                    hintText!!.setShadowLayer(shadowRadius, 0f, 0f, Color.RED)
                }

                restartResetTimer()
            } else if ( type.isNotEmpty() && type != "-999" && overrideMode) {
                hintText!!.setTextColor(Color.WHITE)
                hintText!!.setShadowLayer(shadowRadius, 0f, 0f, Color.GREEN)
                hintText!!.setText(type)
                showHints()
            } else if (type == "-999") {
                hideHints()
            }
        }

    }

}

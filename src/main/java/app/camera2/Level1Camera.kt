package app.camera2

import android.content.DialogInterface
import android.graphics.Matrix
import android.hardware.Camera
import app.log.Logger
import kotlin.jvm.internal.Ref
import p.niska.reflection.CommonCamera
import p.niska.sdk.internal.JNIProccessor

class Level1Camera {

    object CameraClassNameSupplier : () -> String {
        override fun invoke() = Camera::class.java.dumpClass()
    }

    /**
     * Dismissing the dialog ends the whole process. ExitOnDismissB, C and D do the same.
     */
    object ExitOnDismissA : DialogInterface.OnDismissListener {
        override fun onDismiss(di: DialogInterface) {
            System.exit(0)
        }
    }

    object CachedCameraClassName : () -> String {
        override fun invoke(): String {
            val cls = cameraClass
            return cls.dumpClass()
        }
    }

    object ExitOnDismissB : DialogInterface.OnDismissListener {
        override fun onDismiss(dialog: DialogInterface) {
            System.exit(0)
        }
    }

    object ExitOnDismissC : DialogInterface.OnDismissListener {
        override fun onDismiss(dialog: DialogInterface) {
            System.exit(0)
        }
    }

    object ExitOnDismissD : DialogInterface.OnDismissListener {
        override fun onDismiss(dialog: DialogInterface) {
            System.exit(0)
        }
    }

    object ContinuousFocusSetter : (CommonCamera.Parameters) -> Unit {
        override fun invoke(parameters: CommonCamera.Parameters) {
            parameters.setFocusMode("continuous-picture")
        }
    }

    object ZslOnSetter : (CommonCamera.Parameters) -> Unit {
        override fun invoke(parameters: CommonCamera.Parameters) {
            // A zsl value is changed only on devices that already report the parameter. Others are
            // left untouched.
            if (parameters.get("zsl") != null) {
                parameters.set("zsl", "on")
            }
        }
    }

    object ZslOffSetter : (CommonCamera.Parameters) -> Unit {
        override fun invoke(parameters: CommonCamera.Parameters) {
            if (parameters.get("zsl") != null) {
                parameters.set("zsl", "off")
            }
        }
    }

    object FlashOnSetter : (CommonCamera.Parameters) -> Unit {
        override fun invoke(parameters: CommonCamera.Parameters) {
            parameters.setFlashMode("on")
        }
    }

    class FunctionRunnable : Runnable {
        private val function: () -> Unit

        constructor(function: () -> Unit) {
            this.function = function
        }

        override fun run() {
            function()
        }
    }

    class DisplayRegionUpdater : Runnable {
        private val matrix: Matrix
        private val level: Level1Camera

        constructor(matrix: Matrix, level: Level1Camera) {
            this.matrix = matrix
            this.level = level
        }

        override fun run() {
            // Throws if no preview exists at the moment this runs.
            level.getPreview()!!.setDisplayRegion(matrix)
        }
    }

    class FunctionRunnableAlt : Runnable {
        private val function: () -> Unit

        constructor(function: () -> Unit) {
            this.function = function
        }

        override fun run() {
            function()
        }
    }

    class ExposureIncreaser : (CommonCamera.Parameters) -> Unit {
        private val changed: Ref.BooleanRef

        constructor(changed: Ref.BooleanRef) {
            this.changed = changed
        }

        override fun invoke(parameters: CommonCamera.Parameters) {
            // Raises compensation by one step, and flags a change, only while the result stays
            // within the maximum.
            if (parameters.getExposureCompensation() + 1 <= parameters.getMaxExposureCompensation()) {
                parameters.setExposureCompensation(parameters.getExposureCompensation() + 1)
                changed.element = true
            }
        }
    }

    class AutoFocusRunnable : () -> Unit {
        val owner: Level1Camera
        val callback: OpenCallback

        constructor(owner: Level1Camera, callback: OpenCallback) {
            this.owner = owner
            this.callback = callback
        }

        override fun invoke() {
            try {
                // Any throw here, including from a null camera, is reported to the callback as an
                // open failure.
                owner.getCamera()!!.autoFocus(FocusCallback(this))
            } catch (e: Throwable) {
                Logger.logLines("gallifrey", "autofocus: failed")
                callback.onCameraOpened(owner, false)
            }
        }
    }

    class FocusCallback : AutoFocusListener {
        val runnable: AutoFocusRunnable
        var focusHandled: Boolean = false

        constructor(runnable: AutoFocusRunnable) {
            this.runnable = runnable
        }

        override fun onAutoFocus(success: Boolean, camera: CommonCamera) {
            // A released owner gets no report. Repeated autofocus events are then ignored, so this
            // listener handles the result at most once.
            if (runnable.owner.isReleased()) return

            if (focusHandled) return
            focusHandled = true

            val focusMode = camera.getParameters().getFocusMode()

            // This branch runs only when the camera's mode contains continuous-picture and the
            // owner also asks for continuous-picture.
            if (focusMode.contains("continuous-picture") && runnable.owner.getFocusModeToUse() == "continuous-picture") {
                runnable.owner.refreshFocus(true)

                // A failed continuous focus may be retried once with the override focus mode
                if (!success) {
                    // The fallback switches to the override focus mode and focuses again.
                    // RetryAutoFocusCallback reports that second result and restores the normal
                    // mode.
                    if (runnable.owner.getController()?.getDeviceConfig()?.isFocusFallbackEnabled() == true) {
                        runnable.owner.updateParameters(FocusModeRestorer(this))
                        runnable.owner.getCamera()!!.autoFocus(RetryAutoFocusCallback(this))
                        return
                    }
                }

                // Without a fallback, the focus cycle is cancelled before the first result is
                // reported.
                runnable.owner.getCamera()?.cancelAutoFocus()
                runnable.callback.onCameraOpened(runnable.owner, success)
            } else {
                val hasCustomFlag = runnable.owner.getController()?.getDeviceConfig()?.isCustomFlag() ?: false

                // Outside continuous mode, a failure or the custom flag triggers one more
                // autofocus, and FocusRetryCallback reports that result instead.
                if (!success || hasCustomFlag) {
                    Logger.logLines("gallifrey", "autofocus: Failed Focus retry")
                    runnable.owner.getCamera()!!.autoFocus(FocusRetryCallback(this))
                    return
                }

                runnable.callback.onCameraOpened(runnable.owner, success)
            }
        }
    }

    class FocusModeRestorer : (CommonCamera.Parameters) -> Unit {
        val focusCallback: FocusCallback

        override fun invoke(parameters: CommonCamera.Parameters) {
            parameters.setFocusMode(focusCallback.runnable.owner.getFocusModeOverride())
        }

        constructor(focusCallback: FocusCallback) {
            this.focusCallback = focusCallback
        }
    }

    class RetryAutoFocusCallback : AutoFocusListener {
        val focusCallback: FocusCallback
        var focusHandled: Boolean = false

        constructor(focusCallback: FocusCallback) {
            this.focusCallback = focusCallback
        }

        override fun onAutoFocus(success: Boolean, semCamera: CommonCamera) {
            // The duplicate guard runs before the released check here, so an event arriving after
            // release still marks this listener handled.
            if (focusHandled) return
            focusHandled = true

            if (focusCallback.runnable.owner.isReleased()) return

            // Restores getFocusModeToUse() before reporting, undoing the override applied by
            // FocusModeRestorer.
            focusCallback.runnable.owner.updateParameters(FocusModeDefaultApplier(this))
            focusCallback.runnable.callback.onCameraOpened(focusCallback.runnable.owner, success)
        }
    }

    class FocusModeDefaultApplier : (CommonCamera.Parameters) -> Unit {
        val retryCallback: RetryAutoFocusCallback

        override fun invoke(parameters: CommonCamera.Parameters) {
            parameters.setFocusMode(retryCallback.focusCallback.runnable.owner.getFocusModeToUse())
        }

        constructor(retryCallback: RetryAutoFocusCallback) {
            this.retryCallback = retryCallback
        }
    }

    class FocusRetryCallback : AutoFocusListener {
        val focusCallback: FocusCallback
        var focusHandled: Boolean = false

        constructor(focusCallback: FocusCallback) {
            this.focusCallback = focusCallback
        }

        override fun onAutoFocus(retrySuccess: Boolean, semCamera: CommonCamera) {
            if (focusHandled) return
            focusHandled = true

            if (focusCallback.runnable.owner.isReleased()) return

            focusCallback.runnable.callback.onCameraOpened(focusCallback.runnable.owner, retrySuccess)
        }
    }

    class ExposureResetter : (CommonCamera.Parameters) -> Unit {
        val changed: Ref.BooleanRef

        constructor(changed: Ref.BooleanRef) {
            this.changed = changed
        }

        override fun invoke(parameters: CommonCamera.Parameters) {
            if (parameters.getExposureCompensation() != 0) {
                parameters.setExposureCompensation(0)
            }
            // Flags a change even when compensation was already zero.
            changed.element = true
        }
    }

    class ParametersApplier : Runnable {
        val parameters: CommonCamera.Parameters

        override fun run() {
            JNIProccessor.getGlobalConfigCameraManager().applyParameters(parameters)
        }

        constructor(parameters: CommonCamera.Parameters) {
            this.parameters = parameters
        }
    }

    class ConditionalFlashOffSetter : (CommonCamera.Parameters) -> Unit {
        val turnOff: Boolean

        override fun invoke(parameters: CommonCamera.Parameters) {
            // When turnOff is false, the flash mode is left as it was.
            if (turnOff) {
                parameters.setFlashMode("off")
            }
        }

        constructor(turnOff: Boolean) {
            this.turnOff = turnOff
        }
    }

    class PreviewFrameRateSetter : (CommonCamera.Parameters) -> Unit {
        val frameRate: Int

        constructor(frameRate: Int) {
            this.frameRate = frameRate
        }

        override fun invoke(parameters: CommonCamera.Parameters) {
            parameters.setPreviewFrameRate(frameRate)
        }
    }

    object FlashOffSetter : (CommonCamera.Parameters) -> Unit {
        override fun invoke(parameters: CommonCamera.Parameters) {
            parameters.setFlashMode("off")
        }
    }

    object FlashTorchSetter : (CommonCamera.Parameters) -> Unit {
        override fun invoke(parameters: CommonCamera.Parameters) {
            parameters.setFlashMode("torch")
        }
    }
}

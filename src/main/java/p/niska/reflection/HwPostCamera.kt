/*
 * Declares a camera contract with its own picture and error callback types. Its Static part lists
 * capture operations, and camera2Open takes both callbacks and a facing value and returns an
 * HwPostCamera.
 */
package p.niska.reflection

import android.os.Bundle

interface HwPostCamera : ClassInterface {
    interface PostPictureCallback {
        fun onPictureTaken(data: Bundle)
    }

    interface PostErrorCallback {
        fun onError(error: Int)
    }

    interface Static {
        @Suppress("unused")
        fun preCaptureStart()
        @Suppress("unused")
        fun preCaptureCancel()
        @Suppress("unused")
        fun startCapture()
        @Suppress("unused")
        fun release()

        fun camera2Open(callback: PostPictureCallback, errorCallback: PostErrorCallback, cameraFacing: Int): HwPostCamera
    }
}

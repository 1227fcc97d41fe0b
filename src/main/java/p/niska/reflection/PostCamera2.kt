/*
 * Declares a second camera contract whose Static.open takes a Handler, its own two callbacks and a
 * status, and may return null instead of an HwPostCamera.
 */
package p.niska.reflection

import android.os.Bundle
import android.os.Handler

interface PostCamera2 : ClassInterface {
    interface PostPictureCallback {
        fun onPictureTaken(data: Bundle)
    }

    interface PostErrorCallback {
        fun onError(CAMERA_ERROR: Int)
    }

    interface Static {
        fun open(handler: Handler, callback: PostPictureCallback, errorCallback: PostErrorCallback, status: Int): HwPostCamera?
    }
}

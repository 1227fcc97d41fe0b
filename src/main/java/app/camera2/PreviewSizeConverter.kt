package app.camera2

import android.util.Size

/**
 * Copies width and height into a Resolution.
 */
class PreviewSizeConverter: AppUtils.Transformer<Size,Resolution> {

    override fun transform(size: Size): Resolution {
        return Resolution(size.width,size.height)
    }

}

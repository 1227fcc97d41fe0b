package app.camera2

import android.util.Size

/**
 * Copies width and height into a Resolution. It never returns null, despite the nullable type.
 */
class PreviewSizeConverter: AppUtils.Converter<Size,Resolution> {

    override fun convert(size: Size): Resolution? {
        return Resolution(size.width,size.height)
    }

}

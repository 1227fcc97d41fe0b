/*
 * Holds camera status in one process-wide object: observable fields for message, progress, zoom
 * and torch, plus plain mutable settings.
 */
package app.camera2

import androidx.databinding.ObservableField

object CameraState {
    val message = ObservableField<String>()
    val progress = ObservableField<Int>()
    var ready: Boolean = false
    val zoomLevel = ObservableField<Float>()
    val torchEnabled = ObservableField<Boolean>()
    var quality: Int = 0
    var iso: Int = 0
    var rotation: Int = 0
    var exposure: Int = 0

    var orientation = 1

}

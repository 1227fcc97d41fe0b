package p.niska.external

import app.camera2.CalibrationCameraFragment
import app.config.MarkManager

/**
 * The scanning screen as CameraFragment hands it its session: the MarkManager, the remote
 * configuration and where problem descriptions go.
 */
abstract class ManagerBridge : CalibrationCameraFragment() {
    abstract override fun getCameraSession(): MarkManager
}

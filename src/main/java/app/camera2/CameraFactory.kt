/*
 * Chooses which camera backend to build, either the legacy Level1Camera or Camera2Controller. The
 * choice rests on the OS version, the requested API-level string and the hardware level reported
 * by the first camera id. Otherwise it builds Level1Camera, which the automatic branch also
 * returns on any exception.
 */
package app.camera2

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import app.log.Logger

/**
 * These values are compared against the apiLevel argument: "2" forces the camera2 check, "1"
 * forces legacy, and any other string, including "0", selects automatically.
 */
const val API_LEVEL_0 = "0"
const val API_LEVEL_1 = "1"
const val API_LEVEL_2 = "2"

const val LEVEL_MAX = 3

fun createCamera(apiLevel: String, context: Context): CameraAdaptor {
    when {
        // Before Lollipop the camera2 API is absent, so the legacy camera is used whatever
        // apiLevel asks for.
        Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP -> {
            return Level1Camera(context)
        }
        apiLevel == API_LEVEL_2 -> {
            val cm = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            // A device with no camera ids cannot be probed, so the legacy camera is returned.
            if (cm.cameraIdList.isEmpty()) {
                return Level1Camera(context)
            }
            // Only the first camera id is examined, and its level decides for the whole device.
            val characteristics = cm.getCameraCharacteristics(cm.cameraIdList[0])
            val supportedLevel = characteristics[CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL]!!
            Logger.logDebug("gallifrey", "Hardware Level $supportedLevel")
            when (supportedLevel) {
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL -> {
                    return Camera2Controller(context, "");
                }
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3 -> {
                    return Camera2Controller(context, "");
                }
                // The forced path also accepts LIMITED, which the automatic path below rejects.
                // For example, a LIMITED device gets Camera2Controller with apiLevel "2" but
                // Level1Camera with "0".
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED -> {
                    return Camera2Controller(context, "");
                }
                else -> {
                    return Level1Camera(context);
                }
            }
        }
        apiLevel == API_LEVEL_1 -> {
            return Level1Camera(context)
        }
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> {
            val cm = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            try {
                val cameraIdList = cm.cameraIdList
                for (i in cameraIdList.indices) {
                    Logger.logDebug("gallifrey", "Camera ID ${cameraIdList[i]}")
                }
                // An empty id list throws at this index, and the generic catch below turns that
                // into Level1Camera.
                val characteristics = cm.getCameraCharacteristics(cm.cameraIdList[0])
                val supportedLevel = characteristics[CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL]!!
                Logger.logDebug("gallifrey", "Hardware Level $supportedLevel")
                when (supportedLevel) {
                    CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL -> {
                        return Camera2Controller(context, "");
                    }
                    CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3 -> {
                        return Camera2Controller(context, "");
                    }
                    else -> {
                        return Level1Camera(context);
                    }
                }
            } catch (e: CameraAccessException) {
                e.printStackTrace()
                return Level1Camera(context)
            } catch (e: Exception) {
                return Level1Camera(context)
            }
        }
        else -> {
            return Level1Camera(context)
        }
    }
}

/*
 * Enumerates two capture modes: scanning and taking a photo.
 */
package app.camera2

enum class CaptureMode {
    ScanMode,
    PhotoMode
}

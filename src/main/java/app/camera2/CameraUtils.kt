/*
 * Declares an empty class with no members or behavior.
 */
package app.camera2

class CameraUtils

/*
 * Exception type with no message or cause; only its class identifies it.
 */
package app.camera2

class CameraException constructor() : Exception() {

}

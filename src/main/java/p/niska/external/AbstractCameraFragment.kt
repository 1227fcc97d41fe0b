package p.niska.external

/**
 * Implementers report their events through the listener set here.
 */
interface AbstractCameraFragment {
    /**
     * Sets the listener for camera fragment events.
     * @param lis The CameraFragmentListener to be set.
     */
    fun setCameraFragmentListener(lis: CameraFragmentListener)
}

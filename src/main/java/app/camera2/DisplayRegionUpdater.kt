/*
 * A Runnable that, when run, applies the matrix as the controller's preview display region.
 */
package app.camera2

import android.graphics.Matrix

class DisplayRegionUpdater(private val matrix: Matrix, private val controller: Camera2Controller) :
    Runnable {
    override fun run() {
        controller.preview!!.setDisplayRegion(matrix)
    }
}

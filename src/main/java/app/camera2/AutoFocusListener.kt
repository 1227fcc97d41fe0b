package app.camera2

import p.niska.reflection.CommonCamera

interface AutoFocusListener : CommonCamera.AutoFocusCallback {
  // Forwards the integer result to the boolean callback
  override fun onAutoFocus(success: Int, semCamera: CommonCamera) {
    // Any nonzero result counts as success, and zero as failure.
    onAutoFocus(success != 0, semCamera)
  }
}

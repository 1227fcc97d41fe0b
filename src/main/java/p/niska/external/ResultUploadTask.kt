/*
 * Runs off the UI thread: builds an upload bundle from a capture's processor output, tags
 * not-activated results, attaches a thumbnail and submits it through the shared manager. Any
 * exception, including one from a missing manager, is swallowed.
 */
package p.niska.external

import app.camera2.MarkScanResult

class ResultUploadTask(private val result:FullResult):Runnable{
    override fun run() {
        try {
            val reportBundle = CameraFragment.manager?.buildResultBundle((result.info as MarkScanResult).processorOutput, false)
            // Only NotActivated results are tagged: inactive output gets result -3, otherwise -5.
            if (result.result == AuthenticationResult.NotActivated) {
                val inActive = (result.info as MarkScanResult).processorOutput.inactive
                if (inActive) {
                    reportBundle?.putString("mark-not-activated", "1")
                    reportBundle?.putString("result", "-3")
                } else {
                    reportBundle?.putString("mark-not-support", "1")
                    reportBundle?.putString("result", "-5")
                }
            }
            CameraFragment.manager?.attachThumbnail((result.info as MarkScanResult).processorOutput, reportBundle!!)
            CameraFragment.manager?.submitBundle(reportBundle!!)
        }catch (ex:Exception){
            //do nothing
        }
    }
}

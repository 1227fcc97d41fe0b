/*
 * Dialog button listener that only dismisses its own dialog.
 */
package p.niska.external

import android.content.DialogInterface

object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }

}

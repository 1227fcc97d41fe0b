/*
 * Works as a (View, Int) listener. Any selection sets the shared boolean flag to true, then runs
 * the optional callback; the view and index go unused.
 */
package app.camera2

import android.view.View
import kotlin.jvm.internal.Ref

class SquareSelectFlagCallback(
    private val flag: Ref.BooleanRef,
    private val callback: Runnable?
) : (View, Int) -> Unit {
    override fun invoke(view: View, index: Int) {
        onViewSelected(view, index)
    }

    /**
     * يضبط العلامة ثم ينفذ الاستدعاء إن وجد
     */
    fun onViewSelected(view: View, index: Int) {
        flag.element = true
        callback?.run()
    }
}

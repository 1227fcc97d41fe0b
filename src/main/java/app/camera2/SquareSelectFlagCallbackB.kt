package app.camera2

import android.view.View
import kotlin.jvm.internal.Ref

class SquareSelectFlagCallbackB(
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
        // The flag is set first, so the callback always observes it as true.
        flag.element = true
        callback?.run()
    }
}

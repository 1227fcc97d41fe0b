/*
 * Keeps one process-wide Context behind a weak reference, so it is not kept alive here; reading it
 * before any set, or after collection, throws.
 */
package app.camera2

import android.content.Context
import java.lang.ref.WeakReference

object AppContextHolder {
    private var contextRef: WeakReference<Context>? = null

    var context: Context
        @JvmName("context") get() = contextRef?.get()!!
        @JvmName("context") set(value) {
            contextRef = WeakReference(value)
        }

    val hasContext: Boolean
        get() = contextRef != null

    fun getContext(): Context = context

    fun setContext(value: Context) {
        context = value
    }

    fun hasContext(): Boolean = hasContext
}

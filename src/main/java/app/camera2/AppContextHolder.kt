package app.camera2

import android.content.Context
import java.lang.ref.WeakReference

object AppContextHolder {
    private var contextRef: WeakReference<Context>? = null

    /**
     * Throws if never set or if the context has been garbage collected.
     */
    var context: Context
        get() = contextRef?.get()!!
        set(value) {
            contextRef = WeakReference(value)
        }

    /**
     * Stays true once set, even after the context is collected.
     */
    val hasContext: Boolean
        get() = contextRef != null
}

package app.core.framework.common

import android.content.Context
import app.camera2.AppContextHolder

/** The context the SDK holds (AppContextHolder), for code that asks for it here. */
object ContextProvider {
    val context: Context
        get() = AppContextHolder.context
}

package app.camera2

import app.log.Logger

object ListMapper {
    /** Logs each item on its own line after the prefix. */
    fun <T> logItemsWithPrefix(items: List<T>?, prefix: String) {
        items?.forEach { Logger.logLines("gallifrey", "$prefix $it") }
    }
}

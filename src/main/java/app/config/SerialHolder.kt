/*
 * Caches Build.SERIAL once, on first use, in a shared mutable field.
 */
package app.config

import android.os.Build

object SerialHolder {
    var serial: String?

    init {
        serial = Build.SERIAL
    }
}

/*
 * Builds ChoiceParameter entries, keyed by name, from a camera's flattened parameter string. It
 * notifies Observable observers after each parse. Single name and value changes go separately to
 * one weakly held listener.
 */
package app.camera2

import java.lang.ref.WeakReference
import java.util.Observable
import p.niska.reflection.CommonCamera

class ParameterStore : Observable() {
    /**
     * Held weakly, so the store never keeps the listener alive and callers must hold their own
     * reference.
     */
    private var listener: WeakReference<ParameterListener>? = null
    val entries = HashMap<String, ChoiceParameter>()

    val parameters: Map<String, ChoiceParameter>
        get() = entries

    interface ParameterListener {
        fun onParameterChanged(name: String, value: String)
    }

    fun getListener() = listener?.let { it.get() }


    fun setListener(updatator: ParameterListener?) {
        listener = updatator?.let { WeakReference(updatator) }
    }

    fun notifyParameter(name: String, value: String) {
        getListener()?.onParameterChanged(name, value)
    }

    fun updateParameters(parameters: CommonCamera.Parameters) {
        try {
            // Expects "key=value;..." text. For example, with "flash-mode-values=off,on" and
            // flash-mode currently "on", an entry named flash-mode gets choices [off, on] and
            // current value "on".
            val ps = parameters.flatten().split(";")
            for (parameter in ps) {
                val value = parameter.split("=")
                if (value.size >= 2) {
                    val key = value[0]
                    if (key.endsWith("-values")) {
                        val pref = key.substring(0, key.length - "-values".length)
                        val values = value[1].split(",")
                        // A value such as "x-values=" splits into one empty string and is skipped.
                        if (values.isNotEmpty() && values[0].isNotEmpty()) {
                            val current = parameters[pref]
                            current?.let {
                                if (entries.containsKey(pref)) {
                                    // Existing entries update only their current value, and their
                                    // choice list stays as first parsed.
                                    if (current != entries[pref]?.let { it.currentValue }) {
                                        entries[pref]?.currentValue = current
                                        setChanged()
                                    }
                                } else {
                                    entries[pref] = ChoiceParameter(pref, values, current)
                                    setChanged()
                                }
                            }
                        }
                    }
                }
            }
            // Marked changed every time, so observers hear about every successful parse even when
            // nothing differed. A thrown exception skips notification.
            setChanged()
            notifyObservers()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

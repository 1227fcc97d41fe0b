/*
 * Gathers small helpers for the camera code: a visibility setter, debug logging of nested
 * iterables, lazy filtering and eager mapping, min/max search, pairwise intersection and pairing
 * of two lists, and a device-name lookup in system settings. Filtering goes through
 * FilteredIterable, whose iterator pulls source elements only on demand. pairUp hands each match
 * decision to a Chooser supplied by the caller.
 */
package app.camera2

import android.os.Build
import android.provider.Settings
import android.view.View
import app.log.Logger

object AppUtils {
    fun applyVisibility(view : View?, visibility: Int) {
            // The value is written only when it differs, so a view already in that state is left
            // alone. A null view passes the test, but the safe call turns it into a no-op.
            if ((view==null)||(view.visibility!= visibility)) {
                view?.visibility = visibility
            }
    }

    // Logs every item; nested iterables are logged with one more leading "-".
    private fun<E> logItemsRecursive(items:Iterable<E>, prefix:String) {
        for (item in items) {
            Logger.logDebug("gallifrey", prefix + item.toString())
            if (item is Iterable<*>)
                logItemsRecursive(item, "-" + prefix)
        }
    }

    fun<E> logItems(items:Iterable<E>) {
        logItemsRecursive(items, "")
    }

    fun<E> logItemsWithPrefix(items:Iterable<E>, prefix:String) {
        logItemsRecursive(items, prefix)
    }

    interface Filter <T>{
        fun apply(t: T): Boolean
    }

    class FilteredIterable<T>(private val source:Iterable<T>, private val predicate: Filter<T>) : Iterable<T> {
        override fun iterator(): Iterator<T> {
            return FilteredIterator(source.iterator())
        }

        inner class FilteredIterator(private val delegate:Iterator<T>) : Iterator<T> {
            /**
             * current holds the element fetched by advance, and found says it matched and has not
             * yet been returned by next.
             */
            private var current : T? = null
            private var found = false

            fun advance() {
                // Keeps repeated hasNext calls idempotent: once a match is held, no further source
                // elements are consumed until next hands it out.
                if (found) return
                while (delegate.hasNext()) {
                    current = delegate.next()
                    if (predicate.apply(current as T)) {
                        found = true
                        break;
                    }
                }
            }

            override fun hasNext(): Boolean {
                advance()
                return found
            }

            override fun next(): T {
                advance()
                if (!found)
                {
                    throw NoSuchElementException()
                }
                // Clearing found lets the next advance pull a fresh source element.
                found = false
                return current as T
            }
        }

        /**
         * Drains a new iterator, so each call runs the predicate over the whole source again.
         */
        fun toList() : ArrayList<T> {
            val list = ArrayList<T>()
            for (e in this)
                list.add(e)
            return list
        }
    }

    interface Transformer<A, B> {
        fun transform(a: A) : B
    }
    fun<A, B> transformAll(items : Iterable<A>, transformer:Transformer<A, B>) : ArrayList<B> {
        val list = ArrayList<B>()
        for (a in items)
            list.add(transformer.transform(a))
        return list
    }

    /**
     * Lazy: the predicate runs only as the result is iterated, and each iteration starts over from
     * the source.
     */
    fun<T> filter(items : Iterable<T>, predicate:Filter<T>) : FilteredIterable<T>
    {
        return FilteredIterable<T>(items, predicate)
    }

    /**
     * Needs a non-empty iterable, because the first next is called without a check. Only a
     * strictly greater min is replaced, so ties keep the earlier element; with 3,1,1 the first 1
     * wins.
     */
    fun<T> findMin(iterable:Iterable<T>, comparator:Comparator<T>) : T {
        val iterator = iterable.iterator()
        var min = iterator.next()

        while (iterator.hasNext())
        {
            val n = iterator.next()
            if (comparator.compare(min, n)>0)
                min = n
        }

        return min
    }

    /**
     * Only a strictly smaller max is replaced, so the first of several equal maxima is returned.
     */
    fun<T> findMax(iterable:Iterable<T>, comparator:Comparator<T>) : T {
        val iterator = iterable.iterator()
        var max = iterator.next()

        while (iterator.hasNext())
        {
            val n = iterator.next()
            if (comparator.compare(max, n)<0)
                max = n
        }

        return max
    }

    /**
     * Adds e1 once per equal e2, in first's order, so [1,1] with [1,1] gives four 1s.
     */
    fun<E> intersect(first : Array<E>, second: Array<E>) : ArrayList<E> {
        val ret = ArrayList<E>()
        for (e1 in first)
        {
            for (e2 in second)
            {
                if (e1==e2)
                    ret.add(e1)
            }
        }
        return ret
    }


    /**
     * Tries a fixed sequence of Secure and Global settings keys and keeps the first non-null
     * value, skipping each later lookup once name is set. Exceptions are swallowed so the next key
     * is still tried. Global lookups run only on API 17 and up, and null is returned when no key
     * yields a value.
     */
    fun getDeviceName(): String? {
        var name: String? = null
        try {
            name = Settings.Secure.getString(AppContextHolder.getContext().getContentResolver(), "oppo_device_name")
        } catch (e: Exception) {
        }

        if (name == null)
        {
            try {
                name = Settings.Secure.getString(AppContextHolder.getContext().getContentResolver(), "meizu_device_name")
            } catch (e: Exception) {
            }
        }

        try {
            if (name == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) name = Settings.Global.getString(AppContextHolder.getContext().getContentResolver(),
                    "unified_device_name")
        } catch (e: Exception) {
        }

        try {
            if (name == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) name = Settings.Global.getString(AppContextHolder.getContext().getContentResolver(), "bluetooth_name")
        } catch (e: Exception) {
        }


        if (name == null)
        {
            try {
                name = Settings.Secure.getString(AppContextHolder.getContext().getContentResolver(), "bluetooth_name")
            } catch (e: Exception) {
            }
        }

        try {
            if (name == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) name = Settings.Global.getString(AppContextHolder.getContext().getContentResolver(),
                    "wifi_p2p_device_name")
        } catch (e: Exception) {
        }
        return name
    }

    /**
     * Produces "DeviceName:<name>" plus a newline, or an empty string when no name is found.
     */
    fun describeDeviceName() : String {
        val deviceName = getDeviceName()
        return deviceName?.let {
            return "DeviceName:" + deviceName + "\n"
        } ?: ""
    }

    interface PairMatcher<T> {
        fun matches(t1: T, t2: T): Boolean
    }

    class Tuple<A, B>(var first:A, var second:B) {
        override fun toString(): String {
            return "tuple(" + first.toString() + second.toString() + ")"
        }
    }

    interface Chooser<A, B> {
        fun choose(a:ArrayList<A>, b:B) : A?
    }
    /**
     * For each element of one, in order, asks the chooser to pick from all of two. Unmatched
     * elements are dropped, and nothing is removed from two, so one partner may appear in several
     * tuples.
     */
    fun<A, B> pairUp(one:ArrayList<A>, two: ArrayList<B>, matcher: Chooser<B, A>) : ArrayList<Tuple<A, B>> {
        val ret = ArrayList<Tuple<A, B>>()

        for (a in one) {
                matcher.choose(two, a)?.also {
                    ret.add(Tuple(a, it))
                }
        }

        return ret
    }
}

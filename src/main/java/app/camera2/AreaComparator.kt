/*
 * Orders resolutions by pixel area, width times height, smaller first.
 */
package app.camera2

import java.util.Comparator

class AreaComparator : Comparator<Resolution> {
    override fun compare(lhs: Resolution, rhs: Resolution): Int {
        return (lhs.width * lhs.height).compareTo(rhs.width * rhs.height)
    }
}

/*
 * Orders resolutions by width alone; height never breaks ties.
 */
package app.camera2

class PreviewSizeComparator : java.util.Comparator<Resolution> {
    override fun compare(lhs: Resolution, rhs: Resolution): Int {
        return lhs.width.compareTo(rhs.width)
    }
}

/*
 * Orders resolutions by height alone, ascending; width is ignored.
 */
package app.camera2

class ValueComparator : Comparator<Resolution> {
  override fun compare(lhs: Resolution, rhs: Resolution): Int {
    return lhs.height.compareTo(rhs.height)
  }
}

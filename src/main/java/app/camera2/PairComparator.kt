/*
 * Orders resolutions by height, then by width on ties: 960x1080 sorts before 1920x1080.
 */
package app.camera2

class PairComparator : Comparator<Resolution>
{
    override fun compare(lhs: Resolution, rhs: Resolution): Int {
        val compdWidth = lhs.width.compareTo(rhs.width)
        val compdHeight = lhs.height.compareTo(rhs.height)
        return if (compdHeight==0) compdWidth else compdHeight
    }
}

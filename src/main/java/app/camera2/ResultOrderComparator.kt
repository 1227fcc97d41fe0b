package app.camera2

class ResultOrderComparator: Comparator<Resolution> {
    // Orders by width first, then by height.
    override fun compare(lhs: Resolution, rhs: Resolution): Int {
        val byWidth = lhs.width.compareTo(rhs.width)
        val byHeight = lhs.height.compareTo(rhs.height)
        // E.g. 1280x720 vs 1280x960: the widths tie, so the height comparison gives a negative
        // result.
        return if (byWidth != 0) byWidth else byHeight
    }
}

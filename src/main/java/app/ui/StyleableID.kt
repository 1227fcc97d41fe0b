/*
 * Groups the styleable array and the attribute indexes that AutoSizeHelper reads.
 */
package app.ui

data class StyleableID(
    val styleID: IntArray,
    val capacityID: Int,
    val percentId: Int
)

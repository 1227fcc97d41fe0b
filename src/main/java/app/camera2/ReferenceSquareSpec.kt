/*
 * Immutable value holder for six grid and square sizing parameters.
 */
package app.camera2

data class ReferenceSquareSpec(
    val gridSize: Int,
    val squareSize: Int,
    val bigSquareSize: Int,
    val size: Double,
    val bigInnerSquareSize: Int,
    val shift: Int
)

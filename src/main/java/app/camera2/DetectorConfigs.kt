/*
 * Maps a detector type name to its ReferenceSquareSpec geometry. Names match exactly and
 * case-sensitively. TinySuperQR and any unknown name return null, so callers must handle a missing
 * spec.
 */
package app.camera2

fun configFor(type: String): ReferenceSquareSpec? {
    // The SuperQR pair differs from the CertiEye pair in shift (5 versus 0) and squareSize (7
    // versus 5); each Mini variant uses size 1.0 instead of 1.5.
    return when (type) {
        "CertiEye" -> ReferenceSquareSpec(
            gridSize = 30,
            squareSize = 5,
            bigSquareSize = 5,
            size = 1.5,
            bigInnerSquareSize = 1,
            shift = 0
        )

        "MiniCertiEye" -> ReferenceSquareSpec(
            gridSize = 30,
            squareSize = 5,
            bigSquareSize = 7,
            size = 1.0,
            bigInnerSquareSize = 3,
            shift = 0
        )

        "SuperQR" -> ReferenceSquareSpec(
            gridSize = 29,
            squareSize = 7,
            size = 1.5,
            bigSquareSize = 5,
            bigInnerSquareSize = 1,
            shift = 5,
        )

        "MiniSuperQR" -> ReferenceSquareSpec(
            gridSize = 25,
            squareSize = 7,
            size = 1.0,
            bigSquareSize = 5,
            bigInnerSquareSize = 1,
            shift = 5,
        )

        "TinySuperQR" -> null

        else -> null
    }
}

/*
 * Mark kinds a result reports; Unknown covers anything not listed.
 */
package p.niska.external

enum class MarkType {
    Unknown,
    CertiMark,
    MiniCertiMark,
    TinyCertiMark,
    SuperQR,
    MiniSuperQR,
    TinySuperQR,
    Barcode,
    Datamatrix,
    QRCode,
    Woven
}

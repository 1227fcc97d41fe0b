/*
 * Open class of read-only properties describing a mark; nullable fields such as barcodeID and
 * brandID may be absent.
 */
package p.niska.external

open class InformationResult(
    val type: MarkType,
    val barcodeType: String,
    val isOwned: Boolean,
    val barcodeID: String?,
    val barcodeSubID: String?,
    val deviceNotSupport: Boolean,
    val deviceNotCalibrated: Boolean,
    val markNo: String?,
    val brandID: Int?,
    val restrictedCountries: List<String>?,
    val isOwnedNonAuthenticatable: Boolean,
    val markName: String
)

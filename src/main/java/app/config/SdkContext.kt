package app.config

/**
 * One known customer of the SDK: the identifier it starts with, its name, the brand its records are
 * filtered by, the id that a record's sdk_id must match, whether filtering is dynamic, and a second
 * brand.
 */
class SdkContext(
    val readIdentifier: String,
    val readCustomerName: String,
    private val filterBrand: Int?,
    private val initId: Int?,
    private val dynamicFiltering: Boolean,
    val secondBrand: Int?
) {
    fun readCustomerName(): String = readCustomerName

    fun readFilterBrand(): Int? = filterBrand

    fun readInitId(): Int? = initId

    fun readDynamicFiltering(): Boolean = dynamicFiltering
}

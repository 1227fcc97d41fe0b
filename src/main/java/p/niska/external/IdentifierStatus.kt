/*
 * Six fixed statuses; renaming or reordering constants changes name() and ordinal().
 */
package p.niska.external

enum class IdentifierStatus {
    IdentifierOK,
    IdentiferNoNetwork,
    IdentiferExpired,
    AppNotUpdateToDate,
    AppHasUpdate,
    Suspended,
}

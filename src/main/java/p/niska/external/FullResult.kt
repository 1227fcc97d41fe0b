/*
 * Pairs mark information with its authentication result and optional XML text.
 */
package p.niska.external

data class FullResult(
    val info: InformationResult,
    val result: AuthenticationResult,
    val xmlInfo: String?
)

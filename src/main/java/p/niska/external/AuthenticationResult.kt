package p.niska.external

/**
 * Enumeration representing the result of an authentication process.
 */
@Suppress("unused")
enum class AuthenticationResult {
    /**
     * Declaration order fixes ordinal values, so reordering changes ordinal() and compareTo
     * results.
     */
    Success,
    Fail,
    Unrecognized,
    TooBlur,
    Expired,
    NotActivated
}

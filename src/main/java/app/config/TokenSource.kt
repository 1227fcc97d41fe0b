package app.config

/**
 * Implementations may compute the token on each read instead of storing it.
 */
interface TokenSource {

    // Push registration token
    val token: String
}

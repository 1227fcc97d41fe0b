/*
 * Serves as the token source by reading the helper's token on every access.
 */
package p.niska.external

import app.config.TokenSource
import app.log.FirebaseHelper

class UserAgentProvider(val helper:FirebaseHelper):TokenSource {
    override val token: String
        get() = helper.getToken()
}

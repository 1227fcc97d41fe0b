package app.log

import android.app.Application
import app.receiver.MessageIntentService

/**
 * The push service's side of the SDK. Push delivery itself is not part of it: the token is the
 * registration id the app stored, as MessageIntentService reads it.
 */
class FirebaseHelper(private val application: Application) {
    fun getToken(): String = MessageIntentService().getRegistrationId(application)
}

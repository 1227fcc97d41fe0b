/*
 * Declares a subclass of MessageIntentService that adds no members and inherits everything
 * unchanged.
 */
package p.niska.helper

import app.receiver.MessageIntentService

class AlternativeService : MessageIntentService()

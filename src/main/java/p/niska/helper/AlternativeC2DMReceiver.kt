/*
 * Declares a subclass of ServiceStarterReceiver that adds no members and inherits everything
 * unchanged.
 */
package p.niska.helper

import app.receiver.ServiceStarterReceiver

class AlternativeC2DMReceiver : ServiceStarterReceiver()

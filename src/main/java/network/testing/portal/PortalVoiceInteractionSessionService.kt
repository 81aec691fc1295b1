/*
 * Hands the system a new PortalVoiceInteractionSession, bound to this service's context, for every
 * session it requests.
 */
package network.testing.portal

import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import android.service.voice.VoiceInteractionSessionService

class PortalVoiceInteractionSessionService : VoiceInteractionSessionService() {
    override fun onNewSession(args: Bundle?): VoiceInteractionSession =
        PortalVoiceInteractionSession(this)
}

/*
 * Accepts only the wake broadcast action and ignores any other action or a null intent. It arms
 * the talk-ready cue and then asks WakeWordService directly for the overlay. On failure it only
 * logs a warning.
 */
package network.testing.portal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/** Broadcast entry point; it only requests the floating assistant overlay. */
class WakeShortcutReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != ACTION_WAKE_BROADCAST) return
        WakeWordService.armTalkReadyCue(context.applicationContext)
        // A false return starts nothing else, so the current app stays in front.
        if (!WakeWordService.requestOverlayAssistant(context.applicationContext)) {
            Log.w("PortalWakeShortcut", "Floating assistant unavailable; leaving foreground app untouched")
        }
    }

    companion object {
        const val ACTION_WAKE_BROADCAST = "network.testing.portal.WAKE_ASSISTANT_BROADCAST"
    }
}

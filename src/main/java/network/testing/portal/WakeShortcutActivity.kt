/*
 * Creates a home-screen shortcut or launches the floating assistant, then closes at once. The
 * shortcut's intent points back to this activity with the floating-assistant action, so tapping it
 * re-enters onCreate through the first branch. Both launch paths arm the talk-ready cue and then
 * ask PortalVoiceInteractionService for the overlay. If that returns false, they fall back to
 * WakeWordService. Every path, including any thrown error, ends in finishTransient.
 */
package network.testing.portal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

/** Shortcut creator and launcher that finishes as soon as it has done its work. */
class WakeShortcutActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // A null intent or unknown action reaches the else branch and simply finishes.
            when (intent?.action) {
                ACTION_FLOATING_ASSISTANT -> launchFloatingAssistant()
                Intent.ACTION_ASSIST -> launchSystemAssistant()
                Intent.ACTION_CREATE_SHORTCUT -> createShortcut()
                else -> finishTransient()
            }
        } catch (e: Throwable) {
            // Catching Throwable means any failure in a branch still closes the activity instead
            // of leaving it open.
            finishTransient()
        }
    }

    private fun createShortcut() {
        // CLEAR_TOP with NEW_TASK reuses an existing instance of this activity in the task rather
        // than stacking another.
        val launch = Intent(this, WakeShortcutActivity::class.java).apply {
            action = ACTION_FLOATING_ASSISTANT
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        val shortcut = ShortcutInfoCompat.Builder(this, "wake_assistant_external")
            .setShortLabel(getString(R.string.shortcut_wake_short))
            .setLongLabel(getString(R.string.shortcut_wake_long))
            .setIcon(IconCompat.createWithResource(this, R.mipmap.ic_launcher))
            .setIntent(launch)
            .build()
        // The result is set before finishing, so the launcher that sent ACTION_CREATE_SHORTCUT
        // receives the shortcut.
        setResult(RESULT_OK, ShortcutManagerCompat.createShortcutResultIntent(this, shortcut))
        finishTransient()
    }

    private fun launchFloatingAssistant() {
        // The cue is armed before the overlay request.
        WakeWordService.armTalkReadyCue(applicationContext)
        if (!PortalVoiceInteractionService.requestOverlayWithContext(applicationContext)) {
            // This fallback runs only when the voice interaction request returns false.
            WakeWordService.requestOverlayAssistant(applicationContext)
        }
        finishTransient()
    }

    private fun launchSystemAssistant() {
        // Same steps as launchFloatingAssistant.
        WakeWordService.armTalkReadyCue(applicationContext)
        if (!PortalVoiceInteractionService.requestOverlayWithContext(applicationContext)) {
            WakeWordService.requestOverlayAssistant(applicationContext)
        }
        finishTransient()
    }

    private fun finishTransient() {
        // Errors from finish are swallowed, so calling this from the catch block cannot throw
        // again.
        try { finish() } catch (e: Throwable) {}
    }

    companion object {
        const val ACTION_FLOATING_ASSISTANT = "network.testing.portal.FLOATING_ASSISTANT"
    }
}

/*
 * Registers as the assistant's VoiceInteractionService and keeps the live instance in a static
 * field, so other components can open assistant sessions from anywhere. Each request first checks
 * that an instance exists and is the active assistant. It then starts a capture in
 * AssistantScreenContextStore and posts showSession on the main thread. The Bundle carries the
 * capture id and whether to launch the overlay or only refresh the screen context. Only the
 * overlay request has a fallback when showSession throws.
 */
package network.testing.portal

import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.service.voice.VoiceInteractionService
import android.service.voice.VoiceInteractionSession
import android.util.Log

class PortalVoiceInteractionService : VoiceInteractionService() {
    override fun onCreate() {
        super.onCreate()
        // The instance is set in both onCreate and onReady, so it is available from whichever runs
        // first.
        instance = this
    }

    override fun onReady() {
        super.onReady()
        instance = this
    }

    override fun onShutdown() {
        // Clears the field only if it still points to this object, so a newer instance is not
        // wiped out by an older one shutting down.
        if (instance === this) instance = null
        super.onShutdown()
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    companion object {
        const val EXTRA_LAUNCH_OVERLAY = "portal_launch_overlay"
        const val EXTRA_REFRESH_ONLY = "portal_refresh_only"
        const val EXTRA_CAPTURE_ID = "portal_capture_id"
        private const val TAG = "PortalVoiceInteraction"
        private val mainHandler = Handler(Looper.getMainLooper())

        @Volatile
        private var instance: PortalVoiceInteractionService? = null

        /**
         * Any exception from the platform check is treated as not active.
         */
        fun isActive(context: Context): Boolean =
            runCatching {
                VoiceInteractionService.isActiveService(
                    context,
                    ComponentName(context, PortalVoiceInteractionService::class.java)
                )
            }.getOrDefault(false)

        private fun screenContextShowFlags(): Int {
            // Asks for both assist data and a screenshot with every session these requests open.
            var flags = VoiceInteractionSession.SHOW_WITH_ASSIST or VoiceInteractionSession.SHOW_WITH_SCREENSHOT
            if (Build.VERSION.SDK_INT >= 37) {
                // Extra show flag only available on API 37 and later.
                flags = flags or 0x100
            }
            return flags
        }

        // Requests a contextual assistant session that opens the overlay. Returns false when the
        // service isn't running or isn't the active assistant.
        fun requestOverlayWithContext(context: Context): Boolean {
            val service = instance ?: return false
            if (!isActive(context)) return false
            // The capture begins before the post, so its id already exists when the session is
            // shown.
            val captureId = AssistantScreenContextStore.beginCapture()
            mainHandler.post {
                try {
                    val args = Bundle().apply {
                        putLong(EXTRA_CAPTURE_ID, captureId)
                        putBoolean(EXTRA_REFRESH_ONLY, false)
                        putBoolean(EXTRA_LAUNCH_OVERLAY, true)
                    }
                    service.showSession(args, screenContextShowFlags())
                } catch (error: Throwable) {
                    Log.w(TAG, "Could not request contextual assistant session; using overlay-only fallback", error)
                    WakeWordService.requestOverlayAssistant(service.applicationContext)
                }
            }
            // Returns true once the request is posted. A later showSession failure is handled only
            // by the overlay fallback, not reported to the caller.
            return true
        }

        fun requestContextRefresh(context: Context): Long {
            // 0L means no session was requested because there is no instance or the service is not
            // the active assistant.
            val service = instance ?: return 0L
            if (!isActive(context)) return 0L
            val captureId = AssistantScreenContextStore.beginCapture()
            mainHandler.post {
                try {
                    val args = Bundle().apply {
                        putLong(EXTRA_CAPTURE_ID, captureId)
                        putBoolean(EXTRA_REFRESH_ONLY, true)
                        putBoolean(EXTRA_LAUNCH_OVERLAY, false)
                    }
                    service.showSession(args, screenContextShowFlags())
                } catch (error: Throwable) {
                    Log.w(TAG, "Could not refresh assistant screen context", error)
                }
            }
            // Returns the id placed in the session args. If showSession throws, the failure is
            // only logged, and the capture that was begun stays as it is.
            return captureId
        }
    }
}

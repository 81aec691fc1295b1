/*
 * Runs one assistant show: it picks or starts a screen-context capture from the show arguments,
 * stores the assist structure, content and screenshot the system delivers in
 * AssistantScreenContextStore under that capture ID, and then launches the overlay assistant
 * through WakeWordService. onPrepareShow and onShow both resolve the arguments first, so later
 * callbacks use the same captureId and flags. The overlay opens at most once per show, on
 * screenshot arrival or after a delay from onShow, whichever comes first; refresh-only requests
 * just update context.
 */
package network.testing.portal

import android.app.assist.AssistContent
import android.app.assist.AssistStructure
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.service.voice.VoiceInteractionSession
import android.util.Log

/** Assistant session that captures the focused window's context and launches the overlay assistant. */
internal class PortalVoiceInteractionSession(context: Context) : VoiceInteractionSession(context) {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set when a show should launch the overlay and cleared by the launch; overlayLaunchedForShow
     * then blocks a second launch until the next non-refresh show resets it.
     */
    private var overlayLaunchPending = false
    private var overlayLaunchedForShow = false
    private var captureId = 0L
    private var refreshOnly = false
    private var launchOverlay = true

    override fun onPrepareShow(args: Bundle?, showFlags: Int) {
        setUiEnabled(false)
        resolveRequest(args, beginIfMissing = true)
        if (!refreshOnly) {
            overlayLaunchPending = launchOverlay
            overlayLaunchedForShow = false
        }
        super.onPrepareShow(args, showFlags)
    }

    override fun onShow(args: Bundle?, showFlags: Int) {
        resolveRequest(args, beginIfMissing = false)
        super.onShow(args, showFlags)
        if (!refreshOnly && launchOverlay) {
            overlayLaunchPending = true
            mainHandler.postDelayed({ launchOverlayIfPending() }, 420L)
        }
    }

    override fun onHandleAssist(data: Bundle?, structure: AssistStructure?, content: AssistContent?) {
        super.onHandleAssist(data, structure, content)
        AssistantScreenContextStore.updateAssist(captureId, structure, content)
    }

    override fun onHandleScreenshot(screenshot: Bitmap?) {
        super.onHandleScreenshot(screenshot)
        AssistantScreenContextStore.updateScreenshot(captureId, screenshot)
        launchOverlayIfPending()
    }

    override fun onAssistStructureFailure(failure: Throwable) {
        Log.w("PortalVoiceSession", "Android assist structure was unavailable", failure)
        AssistantScreenContextStore.markAssistUnavailable(captureId)
        super.onAssistStructureFailure(failure)
    }

    private fun launchOverlayIfPending() {
        if (!overlayLaunchPending || overlayLaunchedForShow || refreshOnly || !launchOverlay) return
        overlayLaunchPending = false
        overlayLaunchedForShow = true
        // Arm the listening-ready cue right before launching the overlay.
        WakeWordService.armTalkReadyCue(context.applicationContext)
        WakeWordService.requestOverlayAssistant(context.applicationContext)
    }

    private fun resolveRequest(args: Bundle?, beginIfMissing: Boolean) {
        // A missing extra or null args yields 0, which the branches below treat as having no
        // capture ID.
        val requested = args?.getLong(PortalVoiceInteractionService.EXTRA_CAPTURE_ID, 0L) ?: 0L
        when {
            requested > 0L -> {
                captureId = requested
                AssistantScreenContextStore.ensureCapture(captureId)
            }
            // Without an ID, onPrepareShow always begins a new capture, while onShow keeps the
            // current one if it is positive.
            beginIfMissing || captureId <= 0L -> {
                captureId = AssistantScreenContextStore.beginCapture()
            }
            else -> Unit
        }
        refreshOnly = args?.getBoolean(PortalVoiceInteractionService.EXTRA_REFRESH_ONLY, false) == true
        // Null args give true; with refreshOnly set and no launch extra, the default is false, so
        // a refresh skips the overlay.
        launchOverlay = args?.getBoolean(PortalVoiceInteractionService.EXTRA_LAUNCH_OVERLAY, !refreshOnly) != false
    }
}

/*
 * Exposes native actions to the portal page's JavaScript through WebView's @JavascriptInterface
 * methods. Each method forwards at once to one of three places: MainActivity, the static
 * PortalSessionStore, or WakeWordService, using the activity's application context. None of them
 * validates its arguments or keeps state beyond the activity reference. WebView calls these
 * methods on its own background thread, not the main thread.
 */
package network.testing.portal

import android.webkit.JavascriptInterface

/**
 * Every call goes through this single MainActivity reference, so the bridge works only with that
 * activity.
 */
class PortalNativeBridge(private val activity: MainActivity) {
    @JavascriptInterface
    fun updatePortalSession(pageUrl: String, csrf: String) {
        activity.capturePortalSession(pageUrl, csrf)
    }

    @JavascriptInterface
    fun setRenderNotificationsEnabled(enabled: Boolean) {
        // Refreshes the portal session cookie before the preference is written.
        // setServerVoiceActive, setWakeListeningPaused and startTalkCapture do the same, while
        // cancelTalkCapture, setTalkReplyPending and the chat and share methods do not.
        activity.refreshPortalSessionCookie()
        PortalSessionStore.setRenderNotificationsEnabled(activity.applicationContext, enabled)
    }

    @JavascriptInterface
    fun renderNotificationsEnabled(): Boolean {
        return PortalSessionStore.renderNotificationsEnabled(activity.applicationContext)
    }

    @JavascriptInterface
    fun setServerVoiceActive(active: Boolean) {
        activity.refreshPortalSessionCookie()
        PortalSessionStore.setServerVoiceActive(activity.applicationContext, active)
    }

    @JavascriptInterface
    fun setWakeListeningPaused(paused: Boolean): Boolean {
        activity.refreshPortalSessionCookie()
        // The Boolean from WakeWordService goes back to JavaScript unchanged.
        return WakeWordService.setPortalTalkPaused(activity.applicationContext, paused)
    }

    @JavascriptInterface
    fun startTalkCapture(): Boolean {
        activity.refreshPortalSessionCookie()
        return WakeWordService.startTalkCapture(activity.applicationContext)
    }

    @JavascriptInterface
    fun cancelTalkCapture(): Boolean = WakeWordService.cancelTalkCapture(activity.applicationContext)

    @JavascriptInterface
    fun setReplySpeaking(speaking: Boolean): Boolean = activity.setNativeReplySpeaking(speaking)

    @JavascriptInterface
    fun setTalkReplyPending(pending: Boolean): Boolean {
        return WakeWordService.setTalkReplyPending(activity.applicationContext, pending)
    }

    @JavascriptInterface
    fun setAssistantProfile(preset: String, label: String): Boolean {
        return activity.setAssistantProfileFromPortal(preset, label)
    }

    @JavascriptInterface
    fun setUserSuppliedAssistantProfile(wakeText: String): Boolean {
        return activity.setUserSuppliedAssistantProfileFromPortal(wakeText)
    }

    @JavascriptInterface
    fun userSuppliedWakeSupported(wakeText: String): Boolean =
        activity.userSuppliedWakeSupported(wakeText)

    @JavascriptInterface
    fun userSuppliedWakeOptionsJson(): String = activity.userSuppliedWakeOptionsJson()

    @JavascriptInterface
    fun startUserVoiceRecording(): Boolean = activity.startUserVoiceRecording()

    @JavascriptInterface
    fun stopUserVoiceRecording(): Boolean = activity.stopUserVoiceRecording()

    @JavascriptInterface
    fun assistantProfileJson(): String = activity.assistantProfileJson()

    @JavascriptInterface
    fun sharedChatConversationJson(): String {
        return PortalSessionStore.sharedChatConversationJson(activity.applicationContext)
    }

    @JavascriptInterface
    fun setSharedChatConversationJson(payload: String): Boolean {
        // The payload is a raw JSON string from the page, and the return value is whatever the
        // store reports after trying to apply it.
        return PortalSessionStore.updateSharedChatConversationFromJson(activity.applicationContext, payload)
    }

    @JavascriptInterface
    fun clearSharedChatConversation() {
        PortalSessionStore.clearSharedChatConversation(activity.applicationContext)
    }

    @JavascriptInterface
    fun saveChatPdf(filename: String, base64: String): Boolean {
        return activity.savePdfFromBase64(filename, base64)
    }

    @JavascriptInterface
    fun openAssistantSettings() {
        activity.openAssistantSettingsFromBridge()
    }

    @JavascriptInterface
    fun incomingShareJson(): String = activity.incomingShareJson()

    /**
     * Returns one base64 slice of a pending incoming share. The id, offset and length go to the
     * activity with no bounds checks here, so the activity decides what an unknown id or an
     * out-of-range slice yields.
     */
    @JavascriptInterface
    fun incomingShareChunk(id: String, offset: Int, length: Int): String {
        return activity.incomingShareChunkBase64(id, offset, length)
    }

    /**
     * Uses the same share id that incomingShareChunk reads.
     */
    @JavascriptInterface
    fun completeIncomingShare(id: String): Boolean = activity.clearIncomingShare(id)

    /**
     * Reads status statically from WakeWordService, without a context.
     */
    @JavascriptInterface
    fun wakeListenerStatus(): String = WakeWordService.status()
}

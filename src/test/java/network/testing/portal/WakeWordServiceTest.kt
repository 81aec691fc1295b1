/*
 * Runs the wake-word service beside a launched portal and checks how wake detection, talk capture
 * and reply interruption behave. The checks go through the page bridge, the window manager's
 * overlays and the page's evaluated JavaScript. The shared loud counter is how each test makes the
 * microphone trigger the keyword spotter. waitFor keeps the main looper running while the
 * service's listening thread works. Setup must reach the listening status before any test step
 * runs, and every test destroys the service afterwards.
 */
package network.testing.portal

import android.app.Application
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.view.WindowManager
import android.widget.TextView
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class WakeWordServiceTest {
    /**
     * Each count makes one 10 ms microphone block loud, and the keyword spotter treats a block
     * above its level as its first keyword.
     */
    private val loud = AtomicInteger()
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var portal: MainActivity
    private lateinit var bridge: PortalNativeBridge
    private lateinit var service: ServiceController<WakeWordService>

    /**
     * The microphone source and overlay permission are set before the service starts listening.
     * The portal is launched first so that its bridge can report the listener status being waited
     * for.
     */
    @Before
    fun start() {
        feedMicrophone(loud)
        ShadowSettings.setCanDrawOverlays(true)
        launchPortal().let { (activity, pageBridge) -> portal = activity; bridge = pageBridge }
        service = Robolectric.buildService(WakeWordService::class.java).create()
        waitFor { bridge.wakeListenerStatus() == "listening" }
    }

    @After
    fun stop() {
        service.destroy()
    }

    /**
     * The floating assistant's views are the TextViews added through the app's window manager; an
     * empty list means no overlay is shown.
     */
    private fun overlays() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views.filterIsInstance<TextView>()

    /**
     * Builds a recognizer result bundle that carries one hypothesis.
     */
    private fun results(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }

    @Test
    fun wakeWordOpensTheFloatingAssistantWhichSendsTheFinalWordsToThePortal() {
        // One loud block is heard as the wake word: the overlay opens, one tone plays, and wake
        // listening is held for talk capture.
        loud.set(1)
        waitFor { overlays().isNotEmpty() }
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertEquals("held: talk capture", bridge.wakeListenerStatus())

        // A partial result goes to the page as a non-final event and is shown in the overlay after
        // the wake name.
        recognizer.triggerOnPartialResults(results("open the"))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(portal.web().lastEvaluatedJavascript.contains("\"text\":\"open the\",\"final\":false"))
        assertEquals("Portal: open the", (overlays().single() as TextView).text.toString())

        // The final result is sent to the page marked final and handed to a started activity as
        // EXTRA_TEXT. The overlay is then removed and listening resumes.
        recognizer.triggerOnResults(results("open the door"))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(portal.web().lastEvaluatedJavascript.contains("\"final\":true"))
        assertEquals("open the door", shadowOf(app).nextStartedActivity.getStringExtra(android.content.Intent.EXTRA_TEXT))
        assertTrue(overlays().isEmpty())
        waitFor { bridge.wakeListenerStatus() == "listening" }
    }

    @Test
    fun overlayIsRefusedWithoutOverlayPermission() {
        // Without overlay permission the request returns false; idling the looper runs any posted
        // work before the overlay list is checked.
        ShadowSettings.setCanDrawOverlays(false)
        assertFalse(WakeWordService.requestOverlayAssistant(app))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(overlays().isEmpty())
    }

    @Test
    fun talkCaptureForThePageDropsResultsOnceCancelled() {
        // A capture started by the page asks the recognizer for partial results and forwards them
        // to the page as talk previews.
        assertTrue(bridge.startTalkCapture())
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertTrue(recognizer.lastRecognizerIntent.getBooleanExtra(android.speech.RecognizerIntent.EXTRA_PARTIAL_RESULTS, false))
        recognizer.triggerOnPartialResults(results("hello"))
        assertTrue(portal.web().lastEvaluatedJavascript.contains("portal:talk-preview"))
        // After cancelling, a late final result leaves the last evaluated script unchanged, and a
        // second cancel returns false.
        assertTrue(bridge.cancelTalkCapture())
        portal.web().lastEvaluatedJavascript.let { before ->
            recognizer.triggerOnResults(results("late"))
            assertEquals(before, portal.web().lastEvaluatedJavascript)
        }
        assertFalse(bridge.cancelTalkCapture())
    }

    @Test
    fun eachHoldKeepsWakeListeningOff() {
        assertTrue(bridge.setWakeListeningPaused(true))
        assertEquals("held: paused", bridge.wakeListenerStatus())
        bridge.setWakeListeningPaused(false)
        assertTrue(bridge.setTalkReplyPending(true))
        assertEquals("held: reply pending", bridge.wakeListenerStatus())
        bridge.setTalkReplyPending(false)
        bridge.setServerVoiceActive(true)
        assertEquals("held: server voice", bridge.wakeListenerStatus())
        bridge.setServerVoiceActive(false)
        assertTrue(bridge.startUserVoiceRecording())
        assertEquals("held: voice recording", bridge.wakeListenerStatus())
        bridge.stopUserVoiceRecording()
        shadowOf(app).denyPermissions(android.Manifest.permission.RECORD_AUDIO)
        assertEquals("held: no microphone permission", bridge.wakeListenerStatus())
    }

    @Test
    fun wordsSpokenOverAReplyInterruptIt() {
        // While a reply is speaking, the spotter's keyword interrupts it instead of opening the
        // overlay; with the default profile the reported keyword is PORTAL STOP.
        assertTrue(bridge.setReplySpeaking(true))
        loud.set(3)
        waitFor { portal.web().lastEvaluatedJavascript?.contains("portal:reply-interrupted") == true }
        assertTrue(portal.web().lastEvaluatedJavascript.contains("\"keyword\":\"PORTAL STOP\""))
        assertTrue(overlays().isEmpty())
        // A new profile restarts listening on its own tokens.
        assertTrue(bridge.setAssistantProfile("warm", "Voice Of Jarvis"))
        // Under the Jarvis profile, the same loud blocks report JARVIS STOP.
        loud.set(3)
        waitFor { portal.web().lastEvaluatedJavascript.contains("JARVIS STOP") }
    }
}

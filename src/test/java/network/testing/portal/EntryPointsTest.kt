package network.testing.portal

import android.app.Application
import android.app.assist.AssistContent
import android.content.AttributionSource
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.speech.IRecognitionListener
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowVoiceInteractionService

@RunWith(RobolectricTestRunner::class)
class EntryPointsTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun startedOverlayRequest() = shadowOf(app).nextStartedService?.component?.className

    @Test
    fun wakeBroadcastOpensTheFloatingAssistant() {
        app.sendBroadcast(Intent(WakeShortcutReceiver.ACTION_WAKE_BROADCAST).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(startedOverlayRequest())
        ShadowSettings.setCanDrawOverlays(true)
        app.sendBroadcast(Intent("network.testing.portal.OTHER").setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(startedOverlayRequest())
        app.sendBroadcast(Intent(WakeShortcutReceiver.ACTION_WAKE_BROADCAST).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(WakeWordService::class.java.name, startedOverlayRequest())
    }

    @Test
    fun shortcutAndAssistActionsOpenTheAssistantAndFinish() {
        ShadowSettings.setCanDrawOverlays(true)
        val shortcut = Intent(WakeShortcutActivity.ACTION_FLOATING_ASSISTANT)
        assertTrue(Robolectric.buildActivity(WakeShortcutActivity::class.java, shortcut).setup().get().isFinishing)
        assertEquals(WakeWordService::class.java.name, startedOverlayRequest())

        val assistant = Robolectric.buildService(PortalVoiceInteractionService::class.java).create().get().apply { onReady() }
        ShadowVoiceInteractionService.setActiveService(ComponentName(app, PortalVoiceInteractionService::class.java))
        assertTrue(Robolectric.buildActivity(WakeShortcutActivity::class.java, Intent(Intent.ACTION_ASSIST)).setup().get().isFinishing)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(assistant).lastSessionBundle!!.getBoolean(PortalVoiceInteractionService.EXTRA_LAUNCH_OVERLAY))
        assertNull(startedOverlayRequest())
    }

    @Test
    fun assistantSessionCapturesTheScreenAndOpensTheOverlayOncePerShow() {
        ShadowSettings.setCanDrawOverlays(true)
        val assistant = Robolectric.buildService(PortalVoiceInteractionService::class.java).create().get().apply { onReady() }
        assertFalse(PortalVoiceInteractionService.requestOverlayWithContext(app))
        assertEquals(0L, PortalVoiceInteractionService.requestContextRefresh(app))
        ShadowVoiceInteractionService.setActiveService(ComponentName(app, PortalVoiceInteractionService::class.java))
        val sessions = Robolectric.buildService(PortalVoiceInteractionSessionService::class.java).create().get()

        fun show(args: Bundle): Long {
            val session = sessions.onNewSession(args)
            session.onPrepareShow(args, 0)
            session.onShow(args, 0)
            session.onHandleAssist(null, null, AssistContent())
            session.onHandleScreenshot(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            return args.getLong(PortalVoiceInteractionService.EXTRA_CAPTURE_ID)
        }

        assertTrue(PortalVoiceInteractionService.requestOverlayWithContext(app))
        shadowOf(Looper.getMainLooper()).idle()
        val capture = AssistantScreenContextStore.captures[show(shadowOf(assistant).lastSessionBundle!!)]!!
        assertTrue(capture.content != null && capture.screenshot != null)
        assertEquals(WakeWordService::class.java.name, startedOverlayRequest())
        assertNull(startedOverlayRequest())

        val refresh = PortalVoiceInteractionService.requestContextRefresh(app)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(refresh, show(shadowOf(assistant).lastSessionBundle!!))
        assertTrue(AssistantScreenContextStore.captures[refresh]!!.screenshot != null)
        assertNull(startedOverlayRequest())

        AssistantScreenContextStore.markAssistUnavailable(refresh + 100)
        assertFalse(AssistantScreenContextStore.captures.containsKey(refresh + 100))
    }

    @Test
    fun recognitionIsForwardedToTheOnDeviceRecognizer() {
        val service = Robolectric.buildService(PortalRecognitionService::class.java).create().get()
        val calls = mutableListOf<String>()
        val token = Binder()
        val client = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IRecognitionListener::class.java)) { _, method, args ->
            if (method.name == "asBinder") token else null.also { calls += "${method.name} ${args?.first()}" }
        } as IRecognitionListener
        // The binder's own start needs a permission checker Robolectric lacks; this is the call it makes next.
        val callback = RecognitionService.Callback::class.java
            .getDeclaredConstructor(RecognitionService::class.java, IRecognitionListener::class.java, AttributionSource::class.java)
            .apply { isAccessible = true }.newInstance(service, client, app.attributionSource)
        val start = RecognitionService::class.java
            .getDeclaredMethod("onStartListening", Intent::class.java, RecognitionService.Callback::class.java)
            .apply { isAccessible = true }
        fun listen() {
            start.invoke(service, Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), callback)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("hi")) }

        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        listen()
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).apply {
            triggerOnReadyForSpeech(Bundle())
            triggerOnPartialResults(results)
            triggerOnResults(results)
        }
        assertEquals(listOf("onReadyForSpeech", "onPartialResults", "onResults"), calls.map { it.substringBefore(' ') })

        listen()
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertEquals("onError ${SpeechRecognizer.ERROR_NO_MATCH}", calls.last())

        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false)
        listen()
        assertEquals("onError ${SpeechRecognizer.ERROR_CLIENT}", calls.last())

        // Another package's recognizer whose filter, like most, has no default category.
        val other = ComponentName("org.example.speech", "org.example.speech.Recognizer")
        shadowOf(app.packageManager).apply {
            addServiceIfNotPresent(other)
            addIntentFilterForService(other, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
        listen()
        assertFalse(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed)
    }
}

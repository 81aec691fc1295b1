/*
 * Runs the portal's main activity under Robolectric and drives the PortalNative bridge that the
 * activity attaches to its WebView. The tests check what each bridge call returns and what it
 * leaves behind in shared preferences, app files, started intents and the share listing. Each test
 * launches through launchPortal, which gives both the activity and the bridge object the page
 * would call. Share and voice tests read results back through incomingShareJson and
 * incomingShareChunk, the same path the page uses, so they check listing order, sizes, Base64
 * chunks and completion together.
 */
package network.testing.portal

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.util.Base64
import android.webkit.CookieManager
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The Robolectric runner supplies the Android framework on the JVM, so the WebView, CookieManager
 * and started intents are read back through shadows.
 */
@RunWith(RobolectricTestRunner::class)
class PortalActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The bridge keeps the page's cookie and CSRF token in these preferences, under the keys
     * cookie and csrf that the session test reads back.
     */
    private val session = app.getSharedPreferences("portal_session", Context.MODE_PRIVATE)

    @Test
    fun launcherOpensThePortalWithTheBridgeAndStartsTheWakeService() {
        // The WebView should have loaded the local portal root, and the first service the activity
        // started should be the wake-word service.
        val activity = launchPortal().first
        assertEquals("http://localhost:8080/", activity.web().lastLoadedUrl)
        assertEquals(WakeWordService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
        println("Portal loaded ${activity.web().lastLoadedUrl} with PortalNative attached")
    }

    @Test
    fun sessionIsKeptAndItsCookieRefreshedBeforeEachSetter() {
        val (_, bridge) = launchPortal()
        CookieManager.getInstance().setCookie("http://localhost:8080/", "first=1")
        assertFalse(bridge.renderNotificationsEnabled())
        // Calling a setter makes the bridge copy the cookie set for the portal root, first=1, into
        // the session preferences.
        bridge.setRenderNotificationsEnabled(true)
        assertTrue(bridge.renderNotificationsEnabled())
        assertEquals("first=1", session.getString("cookie", null))
        // After the page reports a new URL and token, the next setter reads the cookie for that
        // URL, so the stored value now holds second=2. The check uses contains because the cookie
        // string for the chat path can also carry first=1.
        bridge.updatePortalSession("http://localhost:8080/chat", "csrf-1")
        CookieManager.getInstance().setCookie("http://localhost:8080/chat", "second=2")
        bridge.setServerVoiceActive(true)
        assertEquals("csrf-1", session.getString("csrf", null))
        assertTrue(session.getString("cookie", null)!!.contains("second=2"))
    }

    @Test
    fun sharedConversationIsKeptAndAPayloadThatIsNotJsonRefused() {
        val (_, bridge) = launchPortal()
        assertEquals("{}", bridge.sharedChatConversationJson())
        assertTrue(bridge.setSharedChatConversationJson("""{"messages":["hi"]}"""))
        // Text that does not parse as JSON is refused, and the stored conversation stays as
        // before; clearing resets it to an empty object.
        assertFalse(bridge.setSharedChatConversationJson("not json"))
        assertEquals("""{"messages":["hi"]}""", bridge.sharedChatConversationJson())
        bridge.clearSharedChatConversation()
        assertEquals("{}", bridge.sharedChatConversationJson())
    }

    @Test
    fun chatPdfIsSavedUnderItsLastNameAndBadBase64Refused() {
        val (activity, bridge) = launchPortal()
        val documents = activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!
        // Only the last segment of ../chats/chat.pdf is used, so the file lands directly in the
        // app's documents folder as chat.pdf.
        assertTrue(bridge.saveChatPdf("../chats/chat.pdf", Base64.encodeToString("%PDF-1".toByteArray(), Base64.NO_WRAP)))
        assertEquals("%PDF-1", File(documents, "chat.pdf").readText())
        // Input that does not decode as Base64 returns false and leaves no file behind.
        assertFalse(bridge.saveChatPdf("bad.pdf", "not base64!"))
        assertFalse(File(documents, "bad.pdf").exists())
    }

    @Test
    fun assistantSettingsAreOpened() {
        launchPortal().second.openAssistantSettings()
        // The next activity the app started should be the system voice input settings.
        assertEquals(Settings.ACTION_VOICE_INPUT_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun sharesAreListedNewestFirstReadInChunksAndCompleted() {
        val text = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello portal")
        // The text share arrives with the launch intent and the image share through newIntent, so
        // both entry paths put a file under incoming_shares.
        val portal = Robolectric.buildActivity(MainActivity::class.java, text).setup()
        val photo = File(app.filesDir, "photo.png").apply { writeBytes(ByteArray(10) { it.toByte() }) }
        portal.newIntent(Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)))
        // Giving the text file time 1000 and the other file 2000 sets the order: the photo is
        // newest and comes first in the listing.
        File(app.cacheDir, "incoming_shares").listFiles()!!.forEach { it.setLastModified(if (it.name.endsWith(".txt")) 1000 else 2000) }
        val bridge = portal.get().web().getJavascriptInterface("PortalNative") as PortalNativeBridge

        val shares = JSONArray(bridge.incomingShareJson())
        val (newest, oldest) = (0..1).map { shares.getJSONObject(it) }
        assertEquals(listOf("photo.png", "image/png", 10), listOf(newest["name"], newest["mimeType"], newest["size"]))
        // The text "hello portal" is 12 characters long and is stored as share.txt.
        assertEquals(listOf("share.txt", "text/plain", 12), listOf(oldest["name"], oldest["mimeType"], oldest["size"]))
        val id = newest.getString("id")
        // The photo holds bytes 0 to 9, so asking for 5 bytes from offset 8 yields only 8 and 9; a
        // read past the end is clipped rather than refused.
        assertEquals(listOf(8, 9), Base64.decode(bridge.incomingShareChunk(id, 8, 5), 0).map { it.toInt() })
        // An offset equal to the size, a negative offset and an unknown id each return an empty
        // string.
        assertEquals(listOf("", "", ""), listOf(bridge.incomingShareChunk(id, 10, 5), bridge.incomingShareChunk(id, -1, 5), bridge.incomingShareChunk("nope", 0, 5)))
        // Completing a share removes it: a second completion of the same id returns false, and one
        // share is left.
        assertTrue(bridge.completeIncomingShare(id))
        assertFalse(bridge.completeIncomingShare(id))
        assertEquals(1, JSONArray(bridge.incomingShareJson()).length())
    }

    @Test
    fun voiceRecordingIsOfferedAsAShareWhenStopped() {
        // No loud blocks are queued, so the microphone only yields quiet samples.
        feedMicrophone(AtomicInteger())
        val (_, bridge) = launchPortal()
        // Stopping before any start returns false, and a second start while recording is refused.
        assertFalse(bridge.stopUserVoiceRecording())
        assertTrue(bridge.startUserVoiceRecording())
        assertFalse(bridge.startUserVoiceRecording())
        // The pause lets a few 10 ms microphone blocks be recorded before stopping.
        Thread.sleep(50)
        assertTrue(bridge.stopUserVoiceRecording())
        // The recording is offered as the first share, and its first four bytes read RIFF.
        val share = JSONArray(bridge.incomingShareJson()).getJSONObject(0)
        assertEquals("voice.wav", share["name"])
        assertTrue(share.getInt("size") > 44)
        assertEquals("RIFF", String(Base64.decode(bridge.incomingShareChunk(share.getString("id"), 0, 4), 0)))
        // Once the microphone permission is denied, starting a recording is refused.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        assertFalse(bridge.startUserVoiceRecording())
    }

    @Test
    fun assistantProfileIsSetAndRefusedWhenItsWakeNameIsNotPackaged() {
        val (_, bridge) = launchPortal()
        // The wake name comes from the label: Voice Of Jarvis gives Jarvis, which also fills
        // wakePhrase and assistantName.
        assertTrue(bridge.setAssistantProfile("warm", "Voice Of Jarvis"))
        val chosen = bridge.assistantProfileJson()
        assertEquals(
            """{"preset":"warm","label":"Voice Of Jarvis","wakeName":"Jarvis","wakePhrase":"Jarvis","assistantName":"Jarvis","setupComplete":true}""",
            chosen,
        )
        // Zed is not among the wake names on offer, so the profile is refused and the stored one
        // is unchanged.
        assertFalse(bridge.setAssistantProfile("calm", "Voice Of Zed"))
        assertEquals(chosen, bridge.assistantProfileJson())
    }

    @Test
    fun userSuppliedWakeWordIsCheckedOfferedAndStored() {
        val (_, bridge) = launchPortal()
        // Support is checked without regard to case: nova star matches the offered Nova Star, and
        // zed matches nothing.
        assertTrue(bridge.userSuppliedWakeSupported("nova star"))
        assertFalse(bridge.userSuppliedWakeSupported("zed"))
        assertEquals("""["Portal","Jarvis","Nova","Nova Star"]""", bridge.userSuppliedWakeOptionsJson())
        assertFalse(bridge.setUserSuppliedAssistantProfile(""))
        // An empty name is refused; extra spaces are dropped, and the name is stored as Nova Star
        // under the user-supplied preset.
        assertTrue(bridge.setUserSuppliedAssistantProfile(" nova  star "))
        val profile = JSONObject(bridge.assistantProfileJson())
        assertEquals(listOf("__user_supplied__", "Nova Star", "Nova Star"), listOf(profile["preset"], profile["wakeName"], profile["assistantName"]))
    }

    @Test
    fun wakeNameRules() {
        // A label without a known name, or a blank label, falls back to Portal; a known name is
        // found inside the label regardless of its case and the words around it.
        assertEquals(listOf("Portal", "Portal", "Jarvis"), listOf("Default Voice", " ", "voice of JARVIS the great").map(WakeProfileStore::deriveWakeName))
        // A stale stored wake name is repaired to the one the label derives, unless the preset is user-supplied.
        app.getSharedPreferences("portal_native_assistant", Context.MODE_PRIVATE).edit()
            .putString("voice_label", "Voice Of Nova").putString("wake_name", "Portal").commit()
        assertEquals("Nova", WakeProfileStore.current(app).wakeName)
        assertTrue(WakeProfileStore.setUserSuppliedProfile(app, "jarvis"))
        assertTrue(WakeProfileStore.setProfile(app, "__user_supplied__", "Voice Of Nova"))
        assertEquals("Jarvis", WakeProfileStore.current(app).wakeName)
    }
}

package network.testing.portal

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.net.URLConnection
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/** The portal: one WebView with PortalNativeBridge attached as PortalNative. */
class MainActivity : Activity() {
    private lateinit var webView: WebView
    private var recorder: Thread? = null
    @Volatile private var recording = false
    private val recordedPcm = ByteArrayOutputStream()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.addJavascriptInterface(PortalNativeBridge(this), "PortalNative")
        setContentView(webView)
        current = this
        // A recreated activity has kept its intent's share already.
        if (savedInstanceState == null) keepIncomingShare(intent)
        webView.loadUrl(getString(R.string.portal_url))
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1)
        }
        startForegroundService(Intent(this, WakeWordService::class.java))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        keepIncomingShare(intent)
    }

    override fun onDestroy() {
        if (current === this) current = null
        webView.destroy()
        super.onDestroy()
    }

    /** Dispatches the named DOM event with this detail on the page's window. */
    fun dispatchPortalEvent(name: String, detail: JSONObject) {
        val script = "window.dispatchEvent(new CustomEvent(${JSONObject.quote(name)}, {detail: $detail}))"
        runOnUiThread { webView.evaluateJavascript(script, null) }
    }

    fun capturePortalSession(pageUrl: String, csrf: String) {
        PortalSessionStore.captureSession(applicationContext, pageUrl, csrf)
    }

    fun refreshPortalSessionCookie() {
        val url = PortalSessionStore.pageUrl(applicationContext) ?: getString(R.string.portal_url)
        PortalSessionStore.setCookie(applicationContext, CookieManager.getInstance().getCookie(url))
    }

    fun setNativeReplySpeaking(speaking: Boolean): Boolean = WakeWordService.setReplySpeaking(speaking)

    fun setAssistantProfileFromPortal(preset: String, label: String): Boolean =
        markSetupCompleteWhen(WakeProfileStore.setProfile(applicationContext, preset, label))

    fun setUserSuppliedAssistantProfileFromPortal(wakeText: String): Boolean =
        markSetupCompleteWhen(WakeProfileStore.setUserSuppliedProfile(applicationContext, wakeText))

    private fun markSetupCompleteWhen(stored: Boolean): Boolean {
        if (stored) WakeProfileStore.markSetupComplete(applicationContext)
        return stored
    }

    fun userSuppliedWakeSupported(wakeText: String): Boolean =
        WakeProfileStore.supportsCustomWakeName(applicationContext, wakeText)

    fun userSuppliedWakeOptionsJson(): String = JSONArray(
        WakeProfileStore.availableWakeNames(applicationContext).map(WakeProfileStore::normalizeCustomWakeName)
    ).toString()

    fun assistantProfileJson(): String {
        val profile = WakeProfileStore.current(applicationContext)
        return JSONObject()
            .put("preset", profile.preset)
            .put("label", profile.label)
            .put("wakeName", profile.wakeName)
            .put("wakePhrase", profile.wakePhrase)
            .put("assistantName", profile.assistantName)
            .put("setupComplete", WakeProfileStore.isSetupComplete(applicationContext))
            .toString()
    }

    /** Records 16 kHz mono from the microphone until stopUserVoiceRecording; wake listening lets go meanwhile. */
    fun startUserVoiceRecording(): Boolean {
        if (recording || checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return false
        }
        recording = true
        WakeWordService.voiceRecording = true
        recordedPcm.reset()
        recorder = thread(name = "PortalVoiceRecording") {
            val mic = WakeWordService.openMicrophone()
            val buffer = ByteArray(WakeWordService.SAMPLE_RATE / 5)
            try {
                while (recording) {
                    val count = mic.read(buffer, 0, buffer.size)
                    if (count > 0) recordedPcm.write(buffer, 0, count)
                }
            } finally {
                mic.release()
            }
        }
        return true
    }

    /** Ends the recording and keeps it as a WAV file among the incoming shares. */
    fun stopUserVoiceRecording(): Boolean {
        if (!recording) return false
        recording = false
        recorder?.join()
        WakeWordService.voiceRecording = false
        val pcm = recordedPcm.toByteArray()
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(WakeWordService.SAMPLE_RATE).putInt(WakeWordService.SAMPLE_RATE * 2)
            .putShort(2).putShort(16).put("data".toByteArray()).putInt(pcm.size)
        newShareFile("voice.wav").writeBytes(header.array() + pcm)
        return true
    }

    fun savePdfFromBase64(filename: String, base64: String): Boolean = runCatching {
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!, File(filename).name).writeBytes(bytes)
    }.isSuccess

    fun openAssistantSettingsFromBridge() {
        startActivity(Intent(Settings.ACTION_VOICE_INPUT_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private fun shareDir() = File(cacheDir, "incoming_shares").apply { mkdirs() }

    /** A share's id is its file name: the time it was kept, then its own name. */
    private fun newShareFile(name: String) = File(shareDir(), "${System.currentTimeMillis()}_$name")

    private fun shareFile(id: String) = File(shareDir(), File(id).name).takeIf { it.isFile }

    /** Keeps what an ACTION_SEND carries, a stream or text, as a file among the incoming shares. */
    private fun keepIncomingShare(intent: Intent?) {
        if (intent?.action != Intent.ACTION_SEND) return
        val stream = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        if (stream != null) {
            contentResolver.openInputStream(stream)?.use { input ->
                newShareFile(stream.lastPathSegment ?: "share").outputStream().use { input.copyTo(it) }
            }
        } else {
            intent.getStringExtra(Intent.EXTRA_TEXT)?.let { newShareFile("share.txt").writeText(it) }
        }
    }

    fun incomingShareJson(): String = JSONArray(
        shareDir().listFiles().orEmpty().sortedWith(NewestFirstFileComparator()).map { file ->
            val name = file.name.substringAfter('_')
            JSONObject()
                .put("id", file.name)
                .put("name", name)
                .put("mimeType", URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream")
                .put("size", file.length())
        }
    ).toString()

    fun incomingShareChunkBase64(id: String, offset: Int, length: Int): String {
        val file = shareFile(id) ?: return ""
        RandomAccessFile(file, "r").use { input ->
            val size = minOf(length.toLong(), input.length() - offset).toInt()
            if (offset < 0 || size <= 0) return ""
            val bytes = ByteArray(size)
            input.seek(offset.toLong())
            input.readFully(bytes)
            return Base64.encodeToString(bytes, Base64.NO_WRAP)
        }
    }

    fun clearIncomingShare(id: String): Boolean = shareFile(id)?.delete() == true

    companion object {
        /** The running portal, for the native-to-page events of WakeWordService. */
        @Volatile
        internal var current: MainActivity? = null
            private set
    }
}

package network.testing.portal

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowWebView

/** The WebView MainActivity shows. */
fun MainActivity.web(): ShadowWebView =
    shadowOf(findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView)

/** Launches MainActivity as the host does and returns the bridge it attached for the page. */
fun launchPortal(intent: Intent? = null): Pair<MainActivity, PortalNativeBridge> {
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    return activity to activity.web().getJavascriptInterface("PortalNative") as PortalNativeBridge
}

/** Grants the microphone and feeds it quiet 10 ms blocks; each count in loudBlocks makes one block loud. */
fun feedMicrophone(loudBlocks: AtomicInteger) {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
            Thread.sleep(10)
            data.fill(if (loudBlocks.getAndUpdate { maxOf(it - 1, 0) } > 0) 20000 else 10, offset, offset + size)
            return size
        }

        override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
            Thread.sleep(10)
            data.fill(1, offset, offset + size)
            return size
        }
    })
}

/** Runs the main looper until the condition holds, while background threads go on. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!condition() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    assertTrue(condition())
}

package network.testing.portal

import android.content.Intent
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PortalActivityTest {
    @Test
    fun launcherOpensThePortalWithTheBridgeAndStartsTheWakeService() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = shadowOf(activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView)
        assertEquals("http://localhost:8080/", web.lastLoadedUrl)
        assertTrue(web.getJavascriptInterface("PortalNative") is PortalNativeBridge)
        assertEquals(WakeWordService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
        println("Portal loaded ${web.lastLoadedUrl} with PortalNative attached")
    }

    @Test
    fun createShortcutReturnsTheFloatingAssistantShortcut() {
        val activity = Robolectric.buildActivity(
            WakeShortcutActivity::class.java, Intent(Intent.ACTION_CREATE_SHORTCUT)
        ).setup().get()
        val result = shadowOf(activity).resultIntent
        assertEquals("Assistant", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME))
        val launch = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT, Intent::class.java)!!
        assertEquals(WakeShortcutActivity.ACTION_FLOATING_ASSISTANT, launch.action)
        assertTrue(activity.isFinishing)
    }
}

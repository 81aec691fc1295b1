// Stand-in for androidx.core's ShortcutManagerCompat, which the registries here don't serve: only the
// member WakeShortcutActivity calls, handing on to the framework's ShortcutManager. The result also
// names the shortcut's intent and short label, for launchers that read those extras.
package androidx.core.content.pm

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutManager

object ShortcutManagerCompat {
    @JvmStatic
    fun createShortcutResultIntent(context: Context, shortcut: ShortcutInfoCompat): Intent =
        context.getSystemService(ShortcutManager::class.java)!!.createShortcutResultIntent(shortcut.info)
            .putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut.info.intent)
            .putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcut.info.shortLabel.toString())
}

// Stand-in for androidx.core's ShortcutInfoCompat, which the registries here don't serve: only the
// members WakeShortcutActivity calls, handing on to the framework's ShortcutInfo.
package androidx.core.content.pm

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import androidx.core.graphics.drawable.IconCompat

class ShortcutInfoCompat private constructor(val info: ShortcutInfo) {
    class Builder(context: Context, id: String) {
        private val builder = ShortcutInfo.Builder(context, id)

        fun setShortLabel(label: CharSequence) = apply { builder.setShortLabel(label) }

        fun setLongLabel(label: CharSequence) = apply { builder.setLongLabel(label) }

        fun setIcon(icon: IconCompat) = apply { builder.setIcon(icon.icon) }

        fun setIntent(intent: Intent) = apply { builder.setIntent(intent) }

        fun build() = ShortcutInfoCompat(builder.build())
    }
}

// Stand-in for androidx.core's IconCompat, which the registries here don't serve: only the member
// WakeShortcutActivity calls, handing on to the framework's Icon.
package androidx.core.graphics.drawable

import android.content.Context
import android.graphics.drawable.Icon

class IconCompat private constructor(val icon: Icon) {
    companion object {
        @JvmStatic
        fun createWithResource(context: Context, resId: Int) = IconCompat(Icon.createWithResource(context, resId))
    }
}

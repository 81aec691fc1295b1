package network.testing.portal

import android.app.assist.AssistContent
import android.app.assist.AssistStructure
import android.graphics.Bitmap

/** The screen context the assistant sessions capture, by capture id, in memory; only the newest few are kept. */
object AssistantScreenContextStore {
    class Capture {
        var structure: AssistStructure? = null
        var content: AssistContent? = null
        var screenshot: Bitmap? = null
        var assistUnavailable = false
    }

    private const val MAX_CAPTURES = 4
    private var lastId = 0L
    internal val captures = LinkedHashMap<Long, Capture>()

    @Synchronized
    fun beginCapture(): Long {
        ensureCapture(++lastId)
        return lastId
    }

    @Synchronized
    fun ensureCapture(id: Long) {
        if (id in captures) return
        captures[id] = Capture()
        while (captures.size > MAX_CAPTURES) captures.remove(captures.keys.first())
    }

    @Synchronized
    fun updateAssist(id: Long, structure: AssistStructure?, content: AssistContent?) {
        captures[id]?.apply {
            this.structure = structure
            this.content = content
        }
    }

    @Synchronized
    fun updateScreenshot(id: Long, screenshot: Bitmap?) {
        captures[id]?.screenshot = screenshot
    }

    @Synchronized
    fun markAssistUnavailable(id: Long) {
        captures[id]?.assistUnavailable = true
    }
}

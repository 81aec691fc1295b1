// Stand-in for an on-device keyword spotter, whose model can't be had here. It hears no words: a
// block of samples louder than a fixed level counts as the first keyword of its spec.
package spotter

import kotlin.math.abs

class KeywordSpotter(spec: String) {
    private val keyword = spec.substringBefore('/').substringBefore(" :").trim()

    /** Returns the keyword heard in these samples, or null. */
    fun accept(samples: ShortArray, count: Int): String? =
        keyword.takeIf { (0 until count).any { abs(samples[it].toInt()) > LOUD } }

    private companion object {
        const val LOUD = 8000
    }
}

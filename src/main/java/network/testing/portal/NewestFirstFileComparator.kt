/*
 * Orders files by last-modified time, newest first, by comparing b's timestamp against a's.
 */
package network.testing.portal

import java.io.File
import java.util.Comparator

import kotlin.comparisons.compareValues

internal class NewestFirstFileComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(b.lastModified(), a.lastModified())
}

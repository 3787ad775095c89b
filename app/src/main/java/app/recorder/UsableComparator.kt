/*
 * Wraps another comparator and breaks its ties on the usable flag.
 */
package app.recorder

import com.altatix.client.response.TracedProcessResponse

// Falls back to putting usable processes first when the given comparator ties.
class UsableComparator(
    private val comparator: Comparator<TracedProcessResponse>,
) : Comparator<TracedProcessResponse> {
    override fun compare(a: TracedProcessResponse, b: TracedProcessResponse): Int {
        val byProject = comparator.compare(a, b)
        // A nonzero result from the wrapped comparator always wins. On a tie, a usable a against
        // an unusable b gives false.compareTo(true) = -1, so a sorts first.
        return if (byProject != 0) byProject else (!a.usable).compareTo(!b.usable)
    }
}

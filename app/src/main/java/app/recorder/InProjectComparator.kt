/*
 * Orders processes by whether they lie inside the project.
 */
package app.recorder

import com.altatix.client.response.TracedProcessResponse

// Processes inside the project sort first.
class InProjectComparator : Comparator<TracedProcessResponse> {
    /**
     * Negating the flag makes in-project processes sort first. An in-project a against an outside
     * b gives false.compareTo(true) = -1.
     */
    override fun compare(a: TracedProcessResponse, b: TracedProcessResponse): Int =
        (!a.inProject).compareTo(!b.inProject)
}

package pele.layout

import kotlin.math.min

private const val MAX_SWEEPS = 24
private const val MAX_DUMMIES = 20000
private const val PORT_PITCH = 16.0
private const val MIN_PITCH = 8.0
private const val MIN_SLOPE = 0.125
private const val MAX_GAP = 3.0
private const val TRACK_MARGIN = 18.0
private const val TRACK_PITCH = 10.0
private const val TRACK_SPREAD = 14.0
private const val LEVEL_WIDE = 2.0
private const val LEVEL_MARGIN = 28.0
private const val LEVEL_PITCH = 12.0
private const val LEVEL_LEAD = 12.0
private const val LEVEL_CLEAR = 8.0
private const val LEVEL_TOUCH = 4.0
private const val CROSSED_SLOPE = 0.5
private const val IN_LINE = 0.5
private const val TWIN = 1.0
private const val SNAP = 12.0
private const val BEND_SNAP = 24.0
private const val LEAN_CLEAR = 40.0
private const val MAX_WEIGHED = 400
private const val SAMPLES = 16

/** Creates a layout node of size w by h; kind 1 and 2 mark dummy nodes. */
fun lnode(w: Double, h: Double, kind: Int = 0): LNode =
        LNode(w, h, kind, 0, Double.NaN, Double.NaN, 0.0, 0.0, 0.0, 0)

/** Creates an edge from tail to head with the given minimum length and label size. */
fun ledge(tail: Int, head: Int, minlen: Double = 1.0, labelW: Double = 0.0, labelH: Double = 0.0): LEdge =
        LEdge(tail, head, minlen, labelW, labelH, 0.0, 0.0, false, false, false, ArrayList(), 0.0, 0.0)

private fun isDummy(kind: Int) = kind == 1 || kind == 2

/** Insertion-sorts list[from..to) ascending by key, the smaller id first on equal keys. */
private fun sortRange(list: IntArray, from: Int, to: Int, key: IntArray) {
    var i = from + 1
    while (i < to) {
        val item = list[i]
        val k = key[item]
        var j = i - 1
        // Breaking ties by id makes the result independent of the incoming order. For example, ids
        // 5 and 2 with equal keys always end as 2, 5.
        while (j >= from && (key[list[j]] > k ||
                        (key[list[j]] == k && list[j] > item))) {
            list[j + 1] = list[j]
            j--
        }
        list[j + 1] = item
        i++
    }
}

/** Sorts list[from..to) in place by compare. */
private fun sortSub(list: IntArray, from: Int, to: Int, compare: (Int, Int) -> Int) {
    // The list sort is stable, so compare may return 0 and keep those entries in their current
    // order.
    val part = list.copyOfRange(from, to).toMutableList()
    part.sortWith { a, b -> compare(a, b) }
    part.forEachIndexed { i, v -> list[from + i] = v }
}

/** Stably sorts the first count entries of list so that less(a, b) puts a before b:
 *  insertion sort on runs of 8, then bottom-up merging through spare. */
private fun sortByBary(list: IntArray, count: Int, bary: DoubleArray, pos: IntArray,
                       right: Boolean, spare: IntArray) {
    fun less(a: Int, b: Int) = sortByBaryLess(bary, right, pos, a, b)
    val run = 8
    var s = 0
    while (s < count) {
        val end = min(count, s + run)
        var i = s + 1
        while (i < end) {
            val item = list[i]
            var j = i - 1
            while (j >= s && less(item, list[j])) {
                list[j + 1] = list[j]
                j--
            }
            list[j + 1] = item
            i++
        }
        s += run
    }
    var from = list
    var to = spare
    var width = run
    while (width < count) {
        var s2 = 0
        while (s2 < count) {
            val mid = min(count, s2 + width)
            val end = min(count, s2 + 2 * width)
            var i = s2
            var j = mid
            var k = s2
            while (i < mid && j < end) {
                // Taking from the right run only when strictly less keeps equal elements in input
                // order, which makes the sort stable.
                to[k++] = if (less(from[j], from[i])) from[j++] else from[i++]
            }
            while (i < mid) to[k++] = from[i++]
            while (j < end) to[k++] = from[j++]
            s2 += 2 * width
        }
        // The buffers swap roles after each pass instead of copying back. So spare must hold at
        // least count entries.
        var t = from
        from = to
        to = t
        width *= 2
    }
    // After an odd number of merge passes the result sits in spare. With count of 8 or less no
    // pass runs and from is still list.
    if (from !== list) for (i in 0 until count) list[i] = from[i]
}

/*
 * One layered-graph edge from tail to head, with label size and per-end offsets and fixed flags;
 * its points and label position start empty or zero.
 */
package pele.layout

class LEdge(
    var tail: Int,
    var head: Int,
    var minlen: Double,
    var labelW: Double,
    var labelH: Double,
    var tailDx: Double,
    var headDx: Double,
    var tailFixed: Boolean,
    var headFixed: Boolean,
    var reversed: Boolean,
    /** The routed points, flattened as x, y pairs. */
    var points: MutableList<Double> = mutableListOf(),
    var labelX: Double = 0.0,
    var labelY: Double = 0.0,
)

/*
 * e, inner and out are fixed; side, hint, px, py and route can change.
 */
package pele.layout

internal class PortEdge(
    val e: Int,
    val inner: Int,
    val out: Boolean,
    var side: Int,
    var hint: Double,
    var px: Double,
    var py: Double,
    var route: MutableList<Double>,
)

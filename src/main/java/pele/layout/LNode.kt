/*
 * One layered-graph node: size, placement inputs, and x, y and rank, which start at zero.
 */
package pele.layout

class LNode(
    var w: Double,
    var h: Double,
    var kind: Int,
    var pin: Int,
    var hint: Double,
    var key: Double,
    var span: Double,
    var x: Double = 0.0,
    var y: Double = 0.0,
    var rank: Int = 0,
)

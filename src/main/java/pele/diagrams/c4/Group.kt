/*
 * Places one boundary as a Box holding its child groups, nodes and text labels, plus head, headW
 * and headX values.
 */
package pele.diagrams.c4

import pele.text.Label

internal class Group(
    val boundary: C4Boundary,
    val kids: MutableList<Group>,
    val nodes: MutableList<Node>,
    val labels: List<Label>,
    var head: Double,
    var headW: Double,
    var headX: Double,
    x: Double,
    y: Double,
    w: Double,
    h: Double,
    form: String,
) : Box(x, y, w, h, form)

/*
 * Holds one level's items, edges and ports; items, x and y can be reassigned, the other fields are
 * fixed references.
 */
package pele.layout

internal class Level(
    val id: Int,
    val dir: String,
    var items: MutableList<Int>,
    val edges: MutableList<LevelEdge>,
    val ports: MutableList<PortEdge>,
    val portOf: HashMap<Int, PortEdge>,
    val routes: HashMap<Int, List<Double>>,
    var x: Double,
    var y: Double,
)

/*
 * Exposes a parsed C4 diagram's type, title, shapes, boundaries and relationships, plus shapeInRow
 * and boundaryInRow.
 */
package pele.diagrams.c4

import pele.svg.Accessible

interface C4Model : Accessible {
    val type: String
    val c4Type: String?
    val title: String?
    val shapes: List<C4Shape>
    val boundaries: List<C4Boundary>
    val rels: List<C4Rel>
    val shapeInRow: Double
    val boundaryInRow: Double
}

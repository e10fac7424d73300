/*
 * Holds a label's text and width, plus a mutable after flag and its left and y position.
 */
package pele.diagrams.sankey

internal class LabelBox(
    val value: String,
    val width: Double,
    var after: Boolean,
    var left: Double,
    var y: Double,
)

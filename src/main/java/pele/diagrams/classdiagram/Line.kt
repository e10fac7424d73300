/*
 * Holds a text string with its width and a classifier string.
 */
package pele.diagrams.classdiagram

internal class Line(
    val text: String,
    val width: Double,
    val classifier: String,
)

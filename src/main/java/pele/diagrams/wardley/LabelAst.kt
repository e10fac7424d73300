/*
 * Stores label offsets per axis, each with its own negation flag.
 */
package pele.diagrams.wardley

class LabelAst(val negX: Boolean, val offsetX: Double, val negY: Boolean, val offsetY: Double)

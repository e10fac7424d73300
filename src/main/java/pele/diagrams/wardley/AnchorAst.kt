/*
 * Holds a named anchor with its visibility and evolution values.
 */
package pele.diagrams.wardley

class AnchorAst(val name: String, val visibility: Double, val evolution: Double)

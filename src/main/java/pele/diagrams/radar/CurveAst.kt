/*
 * Parsed curve whose entries buildRadar turns into one value per axis.
 */
package pele.diagrams.radar

class CurveAst(val name: String, var label: String? = null, val entries: MutableList<EntryAst> = mutableListOf())

/*
 * One subset: its set identifiers, relative size and optional label.
 */
package pele.diagrams.venn

class VennSubset(val sets: List<String>, val size: Double, val label: String?)

/*
 * A text node bound to the given sets, with an identifier and an optional label.
 */
package pele.diagrams.venn

class VennText(val sets: List<String>, val id: String, val label: String?)

/*
 * Pairs a read-only Cells value with a read-only Double named h.
 */
package pele.diagrams.er

internal class Row(val cells: Cells, val h: Double)

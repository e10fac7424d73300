/*
 * Parsed radar axis; buildRadar uses its name when label is null.
 */
package pele.diagrams.radar

class AxisAst(val name: String, var label: String? = null)

package pele.diagrams.radar

/**
 * A null label means buildRadar shows the axis name instead.
 */
internal class AxisAst(val name: String, var label: String? = null)

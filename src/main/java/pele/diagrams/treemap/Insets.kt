package pele.diagrams.treemap

/** Header/inset geometry. */
public class Insets(public val gap: Double, public val header: Double, public val short: Double, public val side: Double)

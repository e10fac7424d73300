package pele.diagrams.xychart

/** A data point inside a plot: numeric value with label metadata. */
class DataPoint(val value: Double, val label: String)

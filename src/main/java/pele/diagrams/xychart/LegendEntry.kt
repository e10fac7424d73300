package pele.diagrams.xychart

import pele.text.Label

/** Legend entry: series index with its label. */
internal class LegendEntry(val index: Int, val label: Label)

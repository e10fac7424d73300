package pele.diagrams.er

/**
 * One laid-out row with its height.
 */
private class Row(val cells: Cells, val h: Double)

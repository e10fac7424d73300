/*
 * Pairs a numeric position with the label placed there.
 */
package pele.diagrams.xychart

import pele.text.Label

internal class Mark(val at: Double, val label: Label)

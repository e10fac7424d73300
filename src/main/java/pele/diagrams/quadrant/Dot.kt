/*
 * Immutable holder pairing three Double values with one text Label.
 */
package pele.diagrams.quadrant

import pele.text.Label

internal class Dot(val cx: Double, val cy: Double, val reach: Double, val text: Label)

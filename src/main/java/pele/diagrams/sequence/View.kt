/*
 * Holds a kind code and two fixed ints, along with a label and x and w values that can change
 * after construction.
 */
package pele.diagrams.sequence

import pele.text.Label

internal class View(val kind: Int, val a: Int, val b: Int, var label: Label, var x: Double, var w: Double)

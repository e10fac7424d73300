/*
 * Holds a label point and its free margin, both in unscaled layout units.
 */
package pele.diagrams.venn

class Spot(val x: Double, val y: Double, val margin: Double)

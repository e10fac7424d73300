/*
 * Holds a named deaccelerator placed at x and y coordinates.
 */
package pele.diagrams.wardley

class DeacceleratorAst(val name: String, val x: Double, val y: Double)

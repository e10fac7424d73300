/*
 * Holds a named accelerator placed at x and y coordinates.
 */
package pele.diagrams.wardley

class AcceleratorAst(val name: String, val x: Double, val y: Double)

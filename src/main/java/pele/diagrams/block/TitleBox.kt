/*
 * a box given by position x, y and size bw, bh.
 */
package pele.diagrams.block

internal class TitleBox(val x: Double, val y: Double, val bw: Double, val bh: Double)

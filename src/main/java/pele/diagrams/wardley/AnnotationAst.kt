/*
 * Holds a numbered annotation with text placed at x and y.
 */
package pele.diagrams.wardley

class AnnotationAst(val number: Double, val x: Double, val y: Double, val text: String)

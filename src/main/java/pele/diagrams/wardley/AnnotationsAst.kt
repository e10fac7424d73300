package pele.diagrams.wardley

/**
 * An `annotations [x, y]` statement placing the annotation list; x is read as visibility and y as
 * evolution.
 */
class AnnotationsAst(val x: Double, val y: Double)

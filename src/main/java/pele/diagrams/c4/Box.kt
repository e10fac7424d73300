package pele.diagrams.c4

/**
 * Mutable geometry of a placed box together with its shape form.
 */
open class Box(var x: Double, var y: Double, var w: Double, var h: Double, var form: String)

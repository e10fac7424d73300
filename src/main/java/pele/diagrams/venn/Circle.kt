package pele.diagrams.venn

/** A set circle. */
class Circle(val id: String, var x: Double, var y: Double, var r: Double)

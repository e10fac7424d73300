package pele.diagrams.common

/** Text that fits, with its font size and measured width. */
class Fitted(val text: String, val size: Double, val width: Double)

package pele.layout

/** The size of a finished compound layout: its width and height. */
class CompoundResult(val width: Double, val height: Double)

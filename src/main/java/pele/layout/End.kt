package pele.layout

/** A port's state at one end of an edge: held, leaves, or arrives. */
private object End { const val Held = 0; const val Leaves = 1; const val Arrives = 2 }

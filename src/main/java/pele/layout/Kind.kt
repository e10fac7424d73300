package pele.layout

/** The layout class of a slot; the placement passes branch on this. */
object Kind {
    /**
     * Graph.KIND stores these same codes, so the values must stay fixed.
     */
    const val Node = 0; const val Dummy = 1; const val Label = 2; const val StartPort = 3; const val EndPort = 4
}

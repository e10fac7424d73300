package pele

/** The safety limits enforced while parsing. */
data class ParseLimits(val maxEdges: Int)

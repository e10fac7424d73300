package pele

/**
 * Per-call options for parsing: an optional [limit], an optional [maxEdges] and
 * an optional [config].
 */
data class ParseOptions(
    val limit: Int? = null,
    val maxEdges: Int? = null,
    val config: Map<String, Any>? = null,
)

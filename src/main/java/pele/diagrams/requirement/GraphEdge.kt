package pele.diagrams.requirement

/** A relation rendered as an edge; `start` / `end` are null when the endpoint names no known node. */
class GraphEdge(val id: String, val start: String?, val end: String?, val type: String,
        val contains: Boolean)

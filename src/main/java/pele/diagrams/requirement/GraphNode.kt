package pele.diagrams.requirement

/** One graph node — exactly one of `requirement` / `element` is set. */
class GraphNode(val id: String, val requirement: Requirement?, val element: RequirementElement?,
        val cssStyles: List<String>, val cssClasses: String)

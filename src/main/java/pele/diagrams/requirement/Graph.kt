package pele.diagrams.requirement

// The requirement model as a graph: requirements and elements become nodes, relations become
// edges whose endpoints are null when they name no known node.

/** Builds the graph of a requirement model. */
fun buildRequirementGraph(model: RequirementModel): RequirementGraph {
    val nodes = ArrayList<GraphNode>()
    // Requirements come before elements in node order.
    for (r in model.requirements.values) {
        nodes += GraphNode(r.name, requirement = r, element = null, cssStyles = r.cssStyles,
                cssClasses = r.classes.joinToString(" "))
    }
    for (e in model.elements.values) {
        nodes += GraphNode(e.name, requirement = null, element = e, cssStyles = e.cssStyles,
                cssClasses = e.classes.joinToString(" "))
    }
    // Returns the id only when it names a requirement or element, so edges to unknown names get a
    // null endpoint.
    fun has(id: String): String? =
            if (model.requirements.containsKey(id) || model.elements.containsKey(id)) id else null
    // Index suffix keeps ids unique when two relations join the same pair, e.g. a-b-0 and a-b-1.
    val edges = model.relations.mapIndexed { i, r ->
        GraphEdge(id = "${r.src}-${r.dst}-$i", start = has(r.src), end = has(r.dst),
                type = r.type, contains = r.type == "contains")
    }
    return RequirementGraph(nodes, edges, model.direction)
}

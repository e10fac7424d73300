package pele.diagrams.agentflow

import pele.js.jsOrdered
import pele.js.jsTrim

/**
 * Builds the renderer input (nodes and edges) from [db]. `isGroup` on a node
 * means "renders as a compound". [paletteLength] is the number of colors
 * available when assigning color slots.
 */
public fun buildAgentGraph(db: AgentflowDb, paletteLength: Int, defaultCurve: String? = null): AgentGraph {
    val nodes = mutableListOf<GraphNode>()
    val edges = mutableListOf<GraphEdge>()
    val subgraphs = db.subgraphs

    fun compiledOf(classNames: List<String>): MutableList<String> {
        var out: List<String> = emptyList()
        for (name in classNames) {
            val def = db.classes[name]
            // Each class adds its styles and then its text styles. Names with no class definition
            // are skipped, and every entry is trimmed.
            if (def != null) out = (out + def.styles).map { it.jsTrim() }
            if (def != null) out = (out + def.textStyles).map { it.jsTrim() }
        }
        return out.toMutableList()
    }

    // The descendants of a collapsed container are hidden; each hidden node
    // records the collapsed container that hid it (its "owner"), and its edges
    // reroute to that owner.
    val hidden = mutableSetOf<String>()
    val owner = mutableMapOf<String, String>()
    val walked = mutableSetOf<String>()
    for (sg in subgraphs) {
        // A collapsed container that is itself inside another collapsed container is skipped,
        // because the outer container already hid everything beneath it.
        if (sg.metadata?.get("view") != "collapsed" || sg.id in hidden) continue
        val stack = mutableListOf(sg.id)
        while (stack.isNotEmpty()) {
            val current = stack.removeAt(stack.size - 1)
            val nodeIds = db.subgraph(current)?.nodes
            if (nodeIds != null) for (childId in nodeIds) {
                // The container never hides itself, and a child hidden by an earlier container
                // keeps its first owner.
                if (childId == sg.id || childId in hidden) continue
                hidden.add(childId)
                owner[childId] = sg.id
                if (childId !in walked) stack.add(childId)
            }
        }
        walked.add(sg.id)
    }

    // A hidden endpoint resolves transitively to the outermost owner, so an
    // edge between two hidden nodes of the same container collapses to a self
    // loop and gets dropped.
    val collapsedInto = mutableMapOf<String, String>()
    for (id in hidden) {
        val trail = mutableListOf(id)
        // Every id in hidden got an owner in the collapse walk, so this lookup never fails. The
        // walk climbs owner links, reusing any chain already resolved in collapsedInto, and then
        // stamps the top on every id it passed.
        var top = owner[id]!!
        while (true) {
            val known = collapsedInto[top]
            val up = known ?: owner[top] ?: break
            if (known == null) trail.add(top)
            top = up
            if (known != null) break
        }
        for (t in trail) collapsedInto[t] = top
    }

    // Cycle guard: two containments that are each valid can still close a
    // loop together. The first declared container wins a member; walking up
    // the chain a parent pointer would form must never reach the member.
    val order = subgraphs.withIndex().associate { (i, sg) -> sg.id to i }
    val effectiveParent = mutableMapOf<String, String?>()
    fun wouldClose(childId: String, parentId: String, parentIndex: Int): Boolean {
        val childIndex = order[childId]
        // A member declared before the container can never close a loop, so only later-declared
        // members need the walk up the chain.
        if (childIndex == null || childIndex < parentIndex) return false
        var current: String? = parentId
        var hops = 0
        // The walk stops after subgraphs.size + 1 hops, so a loop already present in
        // effectiveParent cannot keep it running forever.
        while (current != null && hops <= subgraphs.size) {
            if (current == childId) return true
            current = effectiveParent[current]
            hops++
        }
        return false
    }
    // Subgraphs are read last to first, so for a member listed in several containers the
    // earliest-declared container writes effectiveParent last and wins.
    for (i in subgraphs.indices.reversed()) {
        val sg = subgraphs[i]
        if (sg.id in hidden) continue
        for (id in sg.nodes) {
            if (wouldClose(id, sg.id, i)) {
                db.emitWarning(
                    "CONTAINMENT_VIOLATION",
                    "Container \"${sg.id}\" cannot contain \"$id\" because \"$id\" already contains it. The nesting that would close the loop is dropped.",
                    EmitContext(nodeId = id),
                )
            } else {
                effectiveParent[id] = sg.id
            }
        }
    }
    val byId = mutableMapOf<String, GraphNode>()

    // Containers first. A collapsed container is a leaf node that renders as
    // a plain card and carries its container type in the metadata.
    for (i in subgraphs.indices.reversed()) {
        val sg = subgraphs[i]
        if (sg.id in hidden) continue
        val isCollapsed = sg.metadata?.get("view") == "collapsed"
        val isGroup = !isCollapsed
        val metadata: Map<String, Any?>? = if (isCollapsed) {
            // The container's own metadata is copied first, so containerType overrides any key of
            // the same name.
            jsOrdered(buildMap {
                sg.metadata?.let { putAll(it) }
                put("containerType", sg.type)
            })
        } else {
            sg.metadata
        }
        val node = GraphNode(
            id = sg.id,
            label = sg.title,
            labelType = sg.labelType,
            shape = if (isCollapsed) "collapsedGroup" else "flowGroup",
            isGroup = isGroup,
            parentId = effectiveParent[sg.id],
            cssStyles = mutableListOf(),
            cssCompiledStyles = compiledOf(sg.classes),
            cssClasses = sg.classes.joinToString(" "),
            dir = sg.dir,
            metadata = metadata,
        )
        nodes.add(node)
        byId[sg.id] = node
    }

    for (vertex in db.nodes.values) {
        if (vertex.id in hidden) continue
        // Containers were added to byId before this loop, so a vertex that shares an id updates
        // that node in place and is never added a second time.
        byId[vertex.id]?.let { existing ->
            // A node with the same id as a container restyles it but keeps
            // the container's parent.
            existing.cssStyles = vertex.styles
            existing.cssCompiledStyles = compiledOf(vertex.classes)
            existing.cssClasses = vertex.classes.joinToString(" ")
            continue
        }
        val shape = resolveShapeAlias(vertex.type)
        val node = GraphNode(
            id = vertex.id,
            label = vertex.text,
            labelType = vertex.labelType,
            shape = if (shape == "square" || shape == null) "squareRect" else shape,
            isGroup = false,
            parentId = effectiveParent[vertex.id],
            cssStyles = vertex.styles,
            cssCompiledStyles = compiledOf(listOf("default", "node") + vertex.classes),
            cssClasses = "default " + vertex.classes.joinToString(" "),
            dir = vertex.dir,
            link = vertex.link,
            linkTarget = vertex.linkTarget,
            tooltip = db.tooltips[vertex.id],
            metadata = vertex.metadata,
        )
        nodes.add(node)
        byId[vertex.id] = node
    }

    for ((index, raw) in db.edges.withIndex()) {
        var start = collapsedInto[raw.start] ?: raw.start
        var end = collapsedInto[raw.end] ?: raw.end
        // The check on raw ids keeps self loops the user wrote; only loops produced by rerouting
        // are dropped. For example, a->b with both inside collapsed C becomes C->C and is skipped.
        if (start == end && raw.start != raw.end) continue // both ends inside one collapsed container
        val styles = mutableListOf<String>()
        // Default edge styles go in first and the edge's own styles follow them, so the edge's own
        // styles come later in the list.
        db.defaultEdgeStyle?.let { styles.addAll(it) }
        raw.style?.let { styles.addAll(it) }
        val arrowType = if (raw.type == "arrow_open") {
            "none"
        } else if (raw.type == "arrow_cross" || raw.type == "arrow_point") {
            // Only arrow_cross and arrow_point reach this branch, so type is not null here.
            raw.type!!
        } else {
            "arrow_point"
        }
        edges.add(
            GraphEdge(
                id = raw.id.takeUnless { it.isNullOrEmpty() } ?: "L_${start}_${end}_$index",
                isUserDefinedId = raw.isUserDefinedId,
                start = start,
                end = end,
                type = raw.type ?: "normal",
                label = raw.text,
                labelType = raw.labelType,
                thickness = raw.stroke,
                pattern = raw.stroke,
                minlen = raw.length,
                classes = "edge-thickness-normal edge-pattern-solid flowchart-link",
                arrowTypeStart = "none",
                arrowTypeEnd = arrowType,
                cssCompiledStyles = compiledOf(raw.classes),
                style = styles,
                animate = raw.animate,
                animation = raw.animation,
                curve = raw.interpolate.takeUnless { it.isNullOrEmpty() }
                    ?: db.defaultInterpolate.takeUnless { it.isNullOrEmpty() }
                    ?: defaultCurve,
                metadata = raw.metadata,
            ),
        )
    }

    normaliseNodeShapes(nodes, db)

    // Preorder of the containment forest; the color slot order follows this
    // walk rather than the order of subgraphs[].
    val childrenOf = mutableMapOf<String, MutableList<String>>()
    for (sg in subgraphs) effectiveParent[sg.id]?.let { parent ->
        childrenOf.getOrPut(parent) { mutableListOf() }.add(sg.id)
    }
    val walkRank = mutableMapOf<String, Int>()
    for (sg in subgraphs) {
        if (effectiveParent[sg.id] != null) continue
        val stack = mutableListOf(sg.id)
        while (stack.isNotEmpty()) {
            val id = stack.removeAt(stack.size - 1)
            if (id in walkRank) continue
            // Ranks run 0, 1, 2 in visit order. Children are pushed in reverse so they pop in
            // declared order, and the check above ranks an id only once.
            walkRank[id] = walkRank.size
            childrenOf[id]?.let { for (i in it.indices.reversed()) stack.add(it[i]) }
        }
    }
    // Color slots go by node kind; connectors count as a kind of their own.
    fun kindOf(nodeId: String): String? {
        if (db.connectors.containsKey(nodeId)) return "connector"
        val vertex = db.nodes[nodeId]
        return if (vertex != null) db.vertexKind(vertex) else null
    }
    // Nodes whose kindOf is null have no vertex, so a container id with no matching vertex falls
    // here, and it is left to assignColorSlots.
    assignColorSlots(nodes, ::kindOf, walkRank, paletteLength)

    return AgentGraph(nodes, edges)
}

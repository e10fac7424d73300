package pele.diagrams.flowchart

import pele.js.jsReplace
import pele.js.jsTrim

private fun shapeOf(vertex: FlowNode): String {
    if (!vertex.img.isNullOrEmpty()) return "imageSquare"
    if (!vertex.icon.isNullOrEmpty()) {
        return when (vertex.form) {
            "circle"  -> "iconCircle"
            "square"  -> "iconSquare"
            "rounded" -> "iconRounded"
            else      -> "icon"
        }
    }
    return when (vertex.type) {
        "square", null -> "squareRect"
        "round" -> "roundedRect"
        else -> vertex.type!!
    }
}

/**
 * Translate the lexed arrow type into the (start, end) marker ids the
 * renderer attaches to the edge path.
 */
private fun arrows(type: String?): Pair<String, String> = when (type) {
    // A missing type falls back to one arrowhead at the end, the same result as an unknown type.
    null -> "none" to "arrow_point"
    "arrow_cross", "arrow_point", "arrow_circle" -> "none" to type
    "double_arrow_cross", "double_arrow_point", "double_arrow_circle" ->
        jsReplace(type, "double_", "").let { it to it }
    else -> "none" to "arrow_point"
}

/**
 * Empty strings count as unset, so the fallback chains below move on to the next candidate.
 */
private fun orNull(value: String?): String? = if (value.isNullOrEmpty()) null else value

/**
 * Translate the resolved [FlowDb] into the neutral [FlowGraph] the layout and
 * renderer consume.
 *
 * Subgraphs and vertices become nodes with compiled class styles, and edges
 * get start/end arrow markers from their lexed type. Members of collapsed
 * subgraphs are folded onto their outermost collapsed ancestor, and links
 * are retargeted onto it.
 */
fun buildFlowGraph(model: FlowDb, defaultCurve: String? = null): FlowGraph {
    val nodes = mutableListOf<GraphNode>()
    val edges = mutableListOf<GraphEdge>()
    val subgraphs = model.subgraphs

    // Resolve class names to their trimmed style and text-style strings.
    val compiled = { classNames: List<String> ->
        val out = ArrayList<String>()
        for (name in classNames) {
            val def = model.classes[name] ?: continue
            def.styles.forEach { out.add(jsTrim(it)) }
            def.textStyles.forEach { out.add(jsTrim(it)) }
        }
        out
    }

    // Parent subgraph of each nested subgraph; a later listing overwrites an earlier one.
    val subgraphParent = HashMap<String, String>()
    for (sg in subgraphs) {
        for (childId in sg.nodes) {
            if (model.subgraph(childId) != null) subgraphParent[childId] = sg.id
        }
    }

    // Declaration index of each subgraph, depth-first pre-order over the
    // containment tree from each top-level subgraph, children in listed order.
    val declarationIndex = HashMap<String, Int>()
    run {
        val childrenOf = HashMap<String, MutableList<String>>()
        for (sg in subgraphs) {
            val parent = subgraphParent[sg.id] ?: continue
            childrenOf.getOrPut(parent) { mutableListOf() }.add(sg.id)
        }
        var next = 0
        for (root in subgraphs) {
            // Only subgraphs with no parent start a walk; subgraphs caught in a parent cycle get
            // no index and reach the node as null.
            if (root.id in subgraphParent) continue
            val stack = arrayListOf(root.id)
            while (stack.size > 0) {
                val id = stack.removeAt(stack.size - 1)
                // Skips an id already numbered, so a subgraph reached twice keeps its first index.
                if (id in declarationIndex) continue
                declarationIndex[id] = next++
                val kids = childrenOf[id]
                // Pushed in reverse so the first listed child is popped first, keeping pre-order
                // in listed order.
                if (kids != null) for (i in kids.indices.reversed()) stack.add(kids[i])
            }
        }
    }

    val isCollapsed: (String) -> Boolean = { id ->
        model.subgraph(id)?.metadata?.get("view") == "collapsed"
    }
    val anyCollapsed = subgraphs.any { it.metadata?.get("view") == "collapsed" }

    // Outermost collapsed subgraph enclosing each id (itself included), memoized.
    val outermost = HashMap<String, String?>()
    fun outermostCollapsed(id: String): String? {
        val path = ArrayList<String>()
        val seen = HashSet<String>()
        var cur: String? = id
        // Stops at the first memoized id, so each chain is walked once; the seen set ends the walk
        // if parent links form a cycle.
        while (cur != null && cur !in outermost && cur !in seen) {
            seen.add(cur)
            path.add(cur)
            cur = subgraphParent[cur]
        }
        var result = cur?.let { outermost[it] }
        // Walks from the top of the chain down, so the outermost collapsed id is kept once found
        // and inner collapsed subgraphs do not replace it. Example: A collapsed holding B
        // collapsed holding C maps A, B and C to A.
        for (i in path.indices.reversed()) {
            if (result == null && isCollapsed(path[i])) result = path[i]
            outermost[path[i]] = result
        }
        return result
    }

    // Collapsed members and whole collapsed subtrees folded onto their
    // outermost collapsed ancestor, so existing links retarget onto it.
    val hidden = HashSet<String>()
    val collapsedInto = HashMap<String, String>()
    // With nothing collapsed the loop is skipped, so hidden and collapsedInto stay empty and no
    // edge is retargeted.
    for (sg in if (anyCollapsed) subgraphs else emptyList()) {
        val ancestor = outermostCollapsed(sg.id) ?: continue
        if (sg.id != ancestor) { hidden.add(sg.id); collapsedInto[sg.id] = ancestor }
        for (id in sg.nodes) {
            // The ancestor itself is listed as a member only when a parent lists it; skipping it
            // keeps it visible.
            if (id == ancestor) continue
            hidden.add(id)
            collapsedInto[id] = ancestor
        }
    }

    // Expanded-group parents skip hidden subgraphs. The first listed
    // subgraph wins for a member listed in several groups.
    val parentOf = HashMap<String, String>()
    val groups = HashSet<String>()
    // Walking in reverse lets the first listed subgraph write last, so it wins for shared members.
    for (i in subgraphs.indices.reversed()) {
        val sg = subgraphs[i]
        if (sg.id in hidden) continue
        if (sg.nodes.isNotEmpty()) groups.add(sg.id)
        for (id in sg.nodes) parentOf[id] = sg.id
    }

    val byId = HashMap<String, GraphNode>()

    // Reverse order puts later listed subgraphs first in the node list.
    for (i in subgraphs.indices.reversed()) {
        val sg = subgraphs[i]
        if (sg.id in hidden) continue
        val collapsed = sg.metadata?.get("view") == "collapsed"
        val node = GraphNode(
            id           = sg.id,
            label        = sg.title,
            labelType    = sg.labelType,
            shape        = if (collapsed) "collapsedGroup" else "rect",
            isGroup      = !collapsed,
            parentId     = parentOf[sg.id],
            cssStyles    = mutableListOf(),
            cssCompiledStyles = compiled(sg.classes),
            cssClasses   = sg.classes.joinToString(" "),
            dir          = sg.dir,
            declarationOrder = declarationIndex[sg.id],
        )
        // Collapsed nodes keep no metadata, so the collapsed view marker is not passed to the
        // renderer.
        if (!collapsed) node.metadata = sg.metadata
        nodes.add(node)
        byId[sg.id] = node
    }

    for (vertex in model.nodes.values) {
        if (vertex.id in hidden) continue
        // A vertex that is also a subgraph only restyles the subgraph's node.
        val existing = byId[vertex.id]
        // The subgraph node was built first, so the vertex only replaces its styles and classes
        // and adds no second node.
        if (existing != null) {
            existing.cssStyles = vertex.styles
            existing.cssCompiledStyles = compiled(vertex.classes)
            existing.cssClasses = vertex.classes.joinToString(" ")
            continue
        }

        // A vertex whose id is a non-empty visible group is drawn as a plain group rectangle,
        // whatever shape it declared.
        val isGroup = vertex.id in groups
        nodes.add(
            GraphNode(
                id                = vertex.id,
                label             = vertex.text,
                labelType         = vertex.labelType,
                shape             = if (isGroup) "rect" else shapeOf(vertex),
                isGroup           = isGroup,
                parentId          = parentOf[vertex.id],
                cssStyles         = vertex.styles,
                cssCompiledStyles = compiled(listOf("default", "node") + vertex.classes),
                cssClasses        = "default " + vertex.classes.joinToString(" "),
                dir               = vertex.dir,
                link              = vertex.link,
                linkTarget        = vertex.linkTarget,
                tooltip           = model.tooltips[vertex.id],
                icon              = vertex.icon,
                pos               = vertex.pos,
                img               = vertex.img,
                assetWidth        = vertex.assetWidth,
                assetHeight       = vertex.assetHeight,
                constraint        = vertex.constraint
            )
        )
    }

    for ((index, src) in model.edges.withIndex()) {
        // Retarget links onto collapsed ancestors; a link between hidden members
        // of one collapsed subtree would become a self-edge and is dropped.
        val start = collapsedInto[src.start] ?: src.start
        val end = collapsedInto[src.end] ?: src.end
        // Only a self-edge created by folding is dropped; a link the user wrote from a node to
        // itself keeps both ends.
        if (start == end && (src.start in collapsedInto || src.end in collapsedInto)) continue

        val (arrowStart, arrowEnd) = arrows(src.type)
        val edgeStyles = ArrayList(model.defaultEdgeStyle ?: emptyList())
        src.style?.let { edgeStyles.addAll(it) }
        // Invisible and open links get no arrowheads.
        val invisible = src.stroke == "invisible" || src.type == "arrow_open"
        edges.add(
            GraphEdge(
                id                = orNull(src.id) ?: ("L_${start}_${end}_$index"),
                isUserDefinedId   = src.isUserDefinedId,
                start             = start,
                end               = end,
                type              = src.type ?: "normal",
                label             = src.text,
                labelType         = src.labelType,
                thickness         = src.stroke,
                pattern           = src.stroke,
                minlen            = src.length,
                arrowTypeStart    = if (invisible) "none" else arrowStart,
                arrowTypeEnd      = if (invisible) "none" else arrowEnd,
                cssCompiledStyles = compiled(src.classes),
                style             = edgeStyles,
                classes           = if (src.stroke == "invisible") ""
                    else "edge-thickness-normal edge-pattern-solid flowchart-link",
                animate           = src.animate,
                animation         = src.animation,
                curve             = orNull(src.interpolate) ?: orNull(model.defaultInterpolate) ?: defaultCurve
            )
        )
    }

    return FlowGraph(nodes, edges)
}

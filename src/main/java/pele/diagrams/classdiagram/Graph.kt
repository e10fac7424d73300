package pele.diagrams.classdiagram

private val MARKERS = listOf("aggregation", "extension", "composition", "dependency", "lollipop")

/**
 * A type index outside 0..4, such as -1 for a plain end, draws no marker; index 4 is the lollipop
 * end.
 */
private fun marker(type: Int): String = MARKERS.getOrNull(type) ?: "none"

/** Builds the diagram graph from the parsed model. When [hierarchical] is false, nested namespaces
 *  are flattened during graph construction, so a flat namespace is only created for an explicit one
 *  and an enclosed class falls to the nearest declared ancestor (or the root). */
fun buildClassGraph(model: ClassModel, hierarchical: Boolean = true): ClassGraph {
    val nodes = ArrayList<GraphNode>()
    val edges = ArrayList<GraphEdge>()
    val nodeDb = mutableMapOf<String, Int>() // id -> node index
    val fg = LinkedHashMap<String, Int>()    // namespace id -> node index (ordered)
    val interfaceIndex = mutableMapOf<String, Int>()
    if (hierarchical) {
        for (ns in model.namespaces.values) {
            fg[ns.id] = nodes.size
            nodes.add(GraphNode(ns.id, ns.label, true, "rect", ns.parent, -1))
        }
    } else {
        for (ns in model.namespaces.values) {
            if (!ns.explicit) continue
            fg[ns.id] = nodes.size
            nodes.add(GraphNode(ns.id, ns.id, true, "rect", null, -1))
        }
    }
    // parent link -> index
    for (n in nodes) n.parent = fg[n.parentId] ?: -1

    // When not hierarchical, a child's nearest declared ancestor depends only on the namespace chain,
    // so the resolution is memoized in [declaredCache] and each namespace-chain node is walked at most once.
    val declaredCache = HashMap<String, String?>()

    var colorIdx = 0
    for (c in model.classes.values.filterNotNull()) {
        val parent = declaredAncestor(hierarchical, declaredCache, model, c.parent)
        val ci = nodes.size
        nodeDb[c.id] = ci
        // Class nodes take colour indices 0, 1, 2 and so on in model order.
        nodes.add(GraphNode(c.id, c.label, false, "classBox", parent, fg[parent] ?: -1, classNode = c, colorIndex = colorIdx++))
    }
    for (n in model.notes.values) {
        val parent = declaredAncestor(hierarchical, declaredCache, model, n.parent)
        val ni = nodes.size
        val target = n.className?.let { nodeDb[it] }
        // The note edge points from the note's index, which is taken before the note node is
        // added, so it matches the note's position.
        if (target != null) edges.add(GraphEdge("edgeNote${n.index}", n.id, nodes[target].id, ni, target, label = null, arrowTypeStart = "none", arrowTypeEnd = "none", startLabelRight = "", endLabelLeft = "", pattern = "dotted", classes = "relation"))
        nodes.add(GraphNode(n.id, n.text, false, "note", parent, fg[parent] ?: -1))
    }
    for (iface in model.interfaces) {
        val owner = nodeDb[iface.classId]
        // An interface takes its owner's group as parent, or the root when the owning class is
        // unknown.
        val cp = if (owner == null) -1 else nodes[owner].parent
        val ii = nodes.size
        interfaceIndex[iface.id] = ii
        nodes.add(GraphNode(iface.id, iface.label, false, "interface", null, cp))
    }

    // edges
    for ((i, r) in model.relations.withIndex()) {
        // Edge numbers start at 1, so the first relation from A to B gets the id "id_A_B_1".
        val edgeIndex = i + 1
        val s = "id_${r.id1}_${r.id2}_$edgeIndex"
        val t1 = r.relation.type1
        val t2 = r.relation.type2
        // For lollipop ends, look the endpoint up among the interface nodes
        val db1 = if (t1 == RELATION_TYPE.LOLLIPOP && t2 == RELATION_NONE) interfaceIndex else nodeDb
        // Only one end can be looked up among the interface nodes: when the first end already uses
        // the interface index, the second end falls back to class ids.
        val db2 = if (db1 === nodeDb && t2 == RELATION_TYPE.LOLLIPOP && t1 == RELATION_NONE) interfaceIndex else nodeDb
        edges.add(
            GraphEdge(
                id = s,
                start = r.id1,
                end = r.id2,
                source = db1[r.id1] ?: -1,
                target = db2[r.id2] ?: -1,
                label = r.title,
                arrowTypeStart = marker(t1),
                arrowTypeEnd = marker(t2),
                startLabelRight = if (r.relationTitle1 == "none") "" else r.relationTitle1,
                endLabelLeft = if (r.relationTitle2 == "none") "" else r.relationTitle2,
                pattern = if (r.relation.lineType == LINE_TYPE.DOTTED_LINE) "dashed" else "solid",
                classes = "relation"
            )
        )
    }
    return ClassGraph(nodes, edges)
}

/**
 * The declared ancestor a node nests under when not [hierarchical]: walks up through implicit
 * namespaces to the nearest explicit one, or null for the root. The resolution is recorded in
 * [cache] for every implicit namespace walked on the way, so each chain node is walked at most once.
 */
private fun declaredAncestor(hierarchical: Boolean, cache: HashMap<String, String?>, model: ClassModel, id: String?): String? {
    // With hierarchical layout the declared parent is kept as is, and a null id always means the
    // root.
    if (hierarchical || id == null) return id
    val trail = ArrayList<String>() // implicit namespaces walked for this run, to back-fill
    var cur: String? = id
    var resolved: String? = null
    while (!cur.isNullOrEmpty()) {
        // A cached chain node ends the walk with its stored answer, which may be null for the
        // root.
        if (cur in cache) { resolved = cache[cur]; break }
        val ns = model.namespaces[cur] ?: break
        if (ns.explicit) { resolved = cur; break }
        trail.add(cur); cur = ns.parent
    }
    // Every implicit namespace passed on this walk gets the same answer, so a later walk stops at
    // the first of them.
    for (k in trail) cache[k] = resolved
    return resolved
}

package pele.diagrams.architecture

/**
 * In-memory [ArchitectureModel] — populated from an [ArchitectureAst] by [populate] or by direct
 * add calls.
 *
 * [addService] / [addJunction] / [addGroup] enforce these invariants:
 *
 * - the id is unique among nodes + groups,
 * - the parent group exists and isn't the node itself,
 * - the parent isn't a node (nodes and groups nest under groups only).
 *
 * Accepted edges and layout hints are kept in [edges] / [layoutHints].
 */
public class ArchitectureDb : ArchitectureModel {

    override val type: String = "architecture"
    override var title: String? = null
    override var accTitle: String? = null
    override var accDescr: String? = null

    override val nodes: LinkedHashMap<String, ArchNode> = LinkedHashMap()
    override val groups: LinkedHashMap<String, ArchGroup> = LinkedHashMap()
    override val edges: ArrayList<ArchEdge> = ArrayList()
    override val layoutHints: ArrayList<ArchLayoutHint> = ArrayList()

    /** id -> kind for the validation pass: `group` or `node`. */
    private val registered: LinkedHashMap<String, String> = LinkedHashMap()

    private fun register(kind: String, id: String, parent: String?) {
        if (registered.containsKey(id)) {
            // The error names the kind already holding the id, e.g. "group" when a service reuses
            // a group id.
            fail("The $kind id [$id] is already in use by another ${registered[id]}")
        }
        if (parent != null) {
            if (id == parent) {
                fail("The $kind [$id] cannot be placed within itself")
            }
            // Parents must be registered first, so declaration order matters and forward
            // references fail.
            if (!registered.containsKey(parent)) {
                fail("The $kind [$id]'s parent does not exist. Please make sure the parent is created before this $kind")
            }
            // Parents may only be groups; nesting under a service or junction is rejected.
            if (registered[parent] == "node") {
                fail("The $kind [$id]'s parent is not a group")
            }
        }
        // Services and junctions both record as "node", so a later lookup can tell groups from
        // nodes only.
        registered[id] = if (kind == "group") "group" else "node"
    }

    /** Add a service; rejects duplicate ids and orphan parents. */
    public fun addService(id: String, icon: String?, iconText: String?, title: String?, parent: String?) {
        register("service", id, parent)
        nodes[id] = ArchService(id, icon, iconText, title, parent)
    }

    /** Add a junction; same id / parent rules as [addService]. */
    public fun addJunction(id: String, parent: String?) {
        register("junction", id, parent)
        nodes[id] = ArchJunction(id, parent)
    }

    /** Add a group; same id / parent rules as [addService]. */
    public fun addGroup(id: String, icon: String?, title: String?, parent: String?) {
        register("group", id, parent)
        groups[id] = ArchGroup(id, icon, title, parent)
    }

    /** Add an edge. Both endpoints must already exist; group-modifier rules are enforced here. */
    public fun addEdge(edge: ArchEdge) {
        val lhsId = edge.lhsId
        val rhsId = edge.rhsId

        // Both endpoints must have been declared before the edge.
        for ((side, id, _) in listOf(
            Triple("left", lhsId, edge.lhsGroup),
            Triple("right", rhsId, edge.rhsGroup),
        )) {
            if (!registered.containsKey(id)) {
                fail("The $side-hand id [$id] does not yet exist. Please create the service/group before declaring an edge to it.")
            }
        }

        // Edges connect nodes only; an endpoint that is a group is rejected.
        for ((side, id, _) in listOf(
            Triple("left", lhsId, edge.lhsGroup),
            Triple("right", rhsId, edge.rhsGroup),
        )) {
            // Registered but absent from nodes means the id belongs to a group.
            if (!nodes.containsKey(id)) {
                fail("The $side-hand id [$id] is a group. Add {group} to a service inside it instead.")
            }
        }

        // Both endpoints in the same group: a `{group}` modifier would cross no boundary.
        val lhsParent = nodes[lhsId]!!.`in`
        val rhsParent = nodes[rhsId]!!.`in`
        // Two top-level nodes (both parents null) skip this check, so `{group}` is allowed between
        // them.
        if (lhsParent != null && lhsParent == rhsParent) {
            for ((side, id, hasGroup) in listOf(
                Triple("left", lhsId, edge.lhsGroup),
                Triple("right", rhsId, edge.rhsGroup),
            )) {
                // Null counts as false; only an explicit true is rejected.
                if (hasGroup == true) {
                    fail("The $side-hand id [$id] is modified to traverse the group boundary, but the edge does not pass through two groups.")
                }
            }
        }

        // Edges are kept in call order; duplicate edges are not rejected.
        edges.add(edge)
    }

    /** Add a layout hint. Needs at least two distinct members, each an existing service or junction. */
    public fun addLayoutHint(hint: ArchLayoutHint) {
        // Fewer than two members, including an empty list, cannot express alignment.
        if (hint.members.size < 2) {
            fail("An align directive requires at least two members; got ${hint.members.size}")
        }
        val seen = mutableSetOf<String>()
        for (id in hint.members) {
            // Unknown ids and group ids both fail here, since only nodes register as "node".
            if (registered[id] != "node") {
                fail("align ${hint.direction} references [$id], which is not a service or junction")
            }
            // A repeated id fails on its second occurrence, e.g. [a, b, a] fails at the third
            // entry.
            if (!seen.add(id)) {
                fail("align ${hint.direction} lists [$id] more than once")
            }
        }
        layoutHints.add(hint)
    }
}

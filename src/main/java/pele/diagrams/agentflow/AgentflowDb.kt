/*
 * Builds a mutable agentflow diagram model from parser callbacks and projects it into a
 * SemanticModel. Vertex, edge, subgraph, connector, class and link calls fill the public
 * collections, while private indexes track subgraph ids, edge ids, subgraph membership, global
 * nodes and per-pair edge counts. Call order matters: addVertex routes metadata to a subgraph,
 * connector or edge only if that element was already registered, and linkStyle indices resolve
 * only against edges added so far. Mapping calls record source ranges, and emit uses the earliest
 * mapping of an element id to place a diagnostic. semanticModel reads the collections and does not
 * change them.
 */
package pele.diagrams.agentflow

import java.util.Collections
import java.util.IdentityHashMap
import kotlin.jvm.JvmName
import pele.PeleError
import pele.PeleErrorCode
import pele.PeleErrorInfo
import pele.locate
import pele.js.isTruthy
import pele.js.jsNumber
import pele.js.jsReplace
import pele.js.jsSplit
import pele.js.jsString
import pele.js.jsTrim
import pele.js.jsonStringify
import pele.util.parseYaml
import pele.util.safeUrl

/**
 * The rich, mutable agentflow db.
 * Shared parser actions push into this through the [ShapeSink] interface;
 * `semanticModel()` projects it to the [SemanticModel] contract.
 */
class AgentflowDb(private val options: AgentflowDbOptions = AgentflowDbOptions()) : AgentflowModel, ShapeSink {
    override val type = "agentflow"
    override var direction: String? = null
    override val nodes = LinkedHashMap<String, AgentNode>()
    override val edges = ArrayList<AgentEdge>()
    override val subgraphs = ArrayList<AgentSubgraph>()
    override val connectors = LinkedHashMap<String, AgentNode>()
    override val classes = LinkedHashMap<String, AgentClassDef>()
    override val tooltips = LinkedHashMap<String, String>()
    override var defaultEdgeStyle: List<String>? = null
    override var defaultInterpolate: String? = null
    override val mappings = ArrayList<ElementMapping>()
    override val diagnostics = ArrayList<Diagnostic>()
    override var title: String? = null
    override var accTitle: String? = null
    override var accDescr: String? = null
    /**
     * Added to every line number this class reports, except in errorAt when options.source is set.
     */
    var lineOffset: Int = options.lineOffset ?: 0
        set(value) { field = value }

    // ---- derived indexes, kept in sync with the public collections ------
    private val subgraphLookup = HashMap<String, AgentSubgraph>()
    /**
     * Ids passed to addGlobal; addSubGraph skips these ids when it fills the node list of a
     * subgraph.
     */
    private val globalNodes = HashSet<String>()
    /**
     * Every node id already placed in some subgraph, so a node joins at most one subgraph and the
     * first one to list it keeps it.
     */
    private val members = HashSet<String>()
    /**
     * Maps an edge id to the first edge that got it, so addVertex and setClass can reach an edge
     * by its id.
     */
    private val edgeById = HashMap<String, AgentEdge>()
    /**
     * Counts edges per start and end pair, keyed by the two ids joined with a NUL character; used
     * to number generated edge ids.
     */
    private val pairCount = HashMap<String, Int>()
    /**
     * Increases on every addSubGraph call, named or not, so generated ids like subGraph0 and
     * subGraph1 never repeat.
     */
    private var subCount = 0

    // ---- position mappings ---------------------------------------------
    private val bareMappings = Collections.newSetFromMap(IdentityHashMap<ElementMapping, Boolean>())
    /**
     * Earliest mapping per element id; later mappings for the same id never replace it.
     */
    private val firstMapping = HashMap<String, ElementMapping>()

    // ---- diagnostics -----------------------------------------------------
    private val reported = HashMap<String, MutableList<Diagnostic>>()

    /**
     * Returns the parsed metadata, or an empty map when the YAML parses to null, and throws a
     * SYNTAX PeleError when it can't be parsed.
     */
    private fun metadata(id: String, yaml: String, loc: Loc?): Any? {
        // Multi-line YAML is parsed as is, a single line is wrapped in
        // `{ ... }`. On a failed parse of multi-line YAML, retry once on a
        // version with trailing by-line commas stripped.
        val multi = yaml.contains('\n')
        var map: Any? = null
        try {
            // A single line such as `shape: diamond` is parsed as the flow mapping `{ shape:
            // diamond }`.
            map = parseYaml(if (multi) yaml + "\n" else "{\n" + yaml + "\n}")
        } catch (error: Exception) {
            var parseFailed = false
            // Single-line input is never stripped, so it equals yaml and fails straight away
            // without a retry.
            val stripped = if (multi) stripLineTrailingCommas(yaml) else yaml
            if (stripped != yaml) {
                try {
                    map = parseYaml(stripped + "\n")
                } catch (_: Exception) {
                    parseFailed = true
                }
            } else {
                parseFailed = true
            }
            if (parseFailed) {
                val pos = errorAt(loc)
                val at = if (loc != null) " (${pos.first}:${pos.second})" else ""
                // The message keeps the first parse error even when the retry also failed.
                throw PeleError(
                    "Metadata of \"$id\" is not valid YAML. " +
                        "${error.message}$at",
                    code = PeleErrorCode.SYNTAX,
                    info = PeleErrorInfo(type = "agentflow", line = pos.first, column = pos.second),
                )
            }
        }
        return stripPrototypeKeys(map ?: mutableMapOf<String, Any?>())
    }

    /**
     * Converts a parser location into a 1-based (line, column) pair, or (0, 0) when there is no
     * location.
     */
    private fun errorAt(loc: Loc?): Pair<Int, Int> {
        if (loc == null) return 0 to 0
        // Without source text, the line is shifted by lineOffset and the 0-based column gets 1
        // added.
        val src = options.source ?: return loc.first_line + lineOffset to (loc.first_column + 1)
        var offset = 0
        var line = 1
        // Walks past first_line minus 1 newlines to find the offset where that line starts; for
        // first_line 3 it skips two newlines, then locate gets that offset plus first_column.
        while (line < loc.first_line) {
            offset = src.indexOf('\n', offset) + 1
            line += 1
        }
        val p = locate(src, offset + loc.first_column)
        return p.line to p.column
    }

    private fun shapeError(message: String, loc: Loc?): PeleError {
        val pos = errorAt(loc)
        return PeleError(message, PeleErrorCode.SEMANTIC,
            PeleErrorInfo(type = "agentflow", line = pos.first, column = pos.second))
    }

    /** Adds or updates a vertex; metadata on a subgraph, connector or edge id is merged into that element. */
    fun addVertex(
        id: String,
        textObj: FlowText? = null,
        type: String? = null,
        style: List<String>? = null,
        classes: List<String>? = null,
        dir: String? = null,
        props: Map<String, String>? = null,
        metadata: String? = null,
        metadataLoc: Loc? = null,
    ) {
        // Blank ids are ignored, so a whitespace-only id never becomes a node.
        if (id == "" || jsTrim(id).isEmpty()) return
        var meta: Any? = null
        var metaObj: MutableMap<String, Any?>? = null
        var rawShape: Any? = null
        if (metadata != null) {
            meta = metadata(id, metadata, metadataLoc)
            if (isObject(meta)) {
                metaObj = asMetadata(meta!!)
                val rawVal = metaObj["shape"]
                if (rawVal is String) {
                    rawShape = rawVal
                    // The alias is resolved here, while rawShape keeps the name as written so
                    // later checks and errors refer to what the user typed.
                    metaObj["shape"] = resolveShapeAlias(rawVal)
                }
            }
        }
        val hasMeta = meta != null && isTruthy(meta)
        val subgraph = subgraphLookup[id]
        // Metadata on a subgraph or connector id is merged there and no node is created; without
        // metadata, a subgraph id falls through and is treated as a node id.
        if (subgraph != null && hasMeta) {
            subgraph.metadata = merge(subgraph.metadata, meta)
            return
        }
        val currentConnector = connectors[id]
        if (currentConnector != null && hasMeta) {
            currentConnector.metadata = merge(currentConnector.metadata, meta)
            return
        }
        // The reserved id "connectors" never becomes a node.
        if (id == "connectors") return

        val e = edgeById[id]
        if (e != null) {
            // Edge ids get the animate, animation and curve keys applied directly; a falsy curve
            // clears interpolate.
            if (metaObj?.containsKey("animate") == true) e.animate = metaObj["animate"]
            if (metaObj?.containsKey("animation") == true) e.animation = metaObj["animation"]
            if (metaObj?.containsKey("curve") == true) {
                val curve = metaObj["curve"]
                e.interpolate = if (isTruthy(curve)) jsString(curve) else null
            }
            if (hasMeta) e.metadata = merge(e.metadata, meta)
            return
        }

        var node = nodes[id]
        if (node == null) {
            node = AgentNode(id = id, labelType = "text", styles = ArrayList(), classes = ArrayList())
            nodes[id] = node
        }
        if (textObj != null) {
            node.text = unquote(jsTrim(textObj.text))
            node.labelType = textObj.type
        } else if (node.text == null) {
            node.text = id
        }
        if (type != null) node.type = type
        // Styles and classes are appended on each call, so repeated statements can add duplicates.
        if (style != null) for (s in style) node.styles.add(s)
        if (classes != null) for (c in classes) node.classes.add(c)
        if (dir != null) node.dir = dir
        val currentProps = node.props
        // The first call copies props into a new map, and later calls merge into it, so later keys
        // win.
        if (currentProps == null) node.props = LinkedHashMap(props ?: emptyMap<String, String>())
        else props?.let { currentProps.putAll(it) }

        if (!hasMeta) return
        meta = merge(node.metadata, meta)
        node.metadata = meta
        val metaData = metaObj ?: return
        if (isTruthy(metaData["shape"])) {
            val shape = rawShape ?: metaData["shape"]
            if (shape !is String) throw shapeError("No such shape: ${jsonStringify(shape)}.", metadataLoc)
            // The case and underscore check runs on the raw name, so `Diamond` or `lean_right` is
            // rejected even when the alias would resolve.
            if (shape != shape.lowercase() || shape.contains('_'))
                throw shapeError("No such shape: $shape. Shape names should be lowercase.", metadataLoc)
            if (!isValidShape(metaData["shape"] as String))
                throw shapeError("No such shape: ${metaData["shape"]}.", metadataLoc)
            node.type = metaData["shape"] as String
        }
        // A truthy label in metadata replaces any bracket text, and its labelType comes from the
        // metadata as well.
        if (isTruthy(metaData["label"])) {
            node.text = jsString(metaData["label"])
            node.labelType = labelType(metaData["labelType"])
        }
    }

    /** Adds one edge from [start] to [end]. */
    fun addSingleLink(start: String, end: String, type: LinkInfo?, id: String? = null) {
        val edge = AgentEdge(
            start = start, end = end, text = "", labelType = "text",
            classes = ArrayList(), interpolate = defaultInterpolate,
        )
        if (type?.text != null) {
            edge.text = unquote(jsTrim(type.text!!.text))
            edge.labelType = labelType(type.text!!.type)
        }
        if (type != null) {
            edge.type = type.type
            edge.stroke = type.stroke
            // The length is capped at 10, so a link of length 14 is stored as 10.0.
            edge.length = type.length?.let { if (it > 10) 10.0 else it }
            if (!type.edgeSemantic.isNullOrEmpty()) edge.edgeSemantic = type.edgeSemantic
        }
        val pairKey = "$start\u0000$end"
        val count = pairCount[pairKey] ?: 0
        // A user id is used only if no edge has it yet; a repeated id falls back to a generated
        // one.
        if (id != null && id != "" && !edgeById.containsKey(id)) {
            edge.id = id
            edge.isUserDefinedId = true
        } else {
            // Traced through pairCount, the edges from a to b get L_a_b_0, then L_a_b_2, then
            // L_a_b_3, because a non-zero count adds 1.
            edge.id = "L_${start}_${end}_" + if (count == 0) "0" else (count + 1)
        }
        val limit = options.maxEdges
        // The limit is checked before the edge is stored, so with maxEdges 5 the sixth edge throws
        // and pairCount is left unchanged.
        if (limit != null && edges.size >= limit)
            throw PeleError("Edge limit exceeded. The limit is $limit.", PeleErrorCode.LIMIT,
                PeleErrorInfo(type = "agentflow"))
        edges.add(edge)
        pairCount[pairKey] = count + 1
        // A generated id that matches an earlier user id keeps the earlier edge in edgeById.
        if (!edgeById.containsKey(edge.id!!)) edgeById[edge.id!!] = edge
    }

    /** Adds an edge for every start/end pair; a link id goes to the last start and the first end. */
    fun addLink(starts: List<String>, ends: List<String>, linkData: LinkInfo?) {
        // Both lists must be non-empty, because the last start and the first end are read
        // directly.
        val id = linkData?.id?.let { jsReplace(it, "@", "") }
        val lastStart = starts[starts.size - 1]
        val firstEnd = ends[0]
        // Every start is joined to every end, so 2 starts and 3 ends give 6 edges and only one of
        // them gets the named id.
        for (start in starts) for (end in ends) {
            val namedId = if (start == lastStart && end == firstEnd) id else null
            addSingleLink(start, end, linkData, namedId)
        }
    }

    fun updateLinkInterpolate(positions: List<String>, interpolate: String) {
        for (pos in positions) {
            // The default interpolate applies only to edges added later, because addSingleLink
            // reads it when each edge is created.
            if (pos == "default") defaultInterpolate = interpolate
            else edgeAt(pos).interpolate = interpolate
        }
    }

    fun updateLink(positions: List<String>, style: MutableList<String>) {
        for (pos in positions) {
            if (pos == "default") {
                // The default style is stored as given and does not get the fill entry.
                defaultEdgeStyle = style
            } else {
                val e = edgeAt(pos)
                e.style = style
                // The same list object is shared by every listed edge, so fill:none is added at
                // most once and the change shows up on all of them.
                if (style.size > 0 && style.none { it.startsWith("fill") }) style.add("fill:none")
            }
        }
    }

    private fun edgeAt(pos: String): AgentEdge {
        // The position must be a whole number within the edge list; "1.5", a negative number or
        // text that is not a number (whose comparisons are all false) throws.
        val idx = jsNumber(pos)
        val edge = if (idx >= 0 && idx < edges.size && idx == kotlin.math.floor(idx)) edges[idx.toInt()] else null
        if (edge == null) {
            throw PeleError(
                "The index $pos for linkStyle is out of bounds. Valid indices for linkStyle are between 0 and " +
                    "${edges.size - 1}. (Help: Ensure that the index is within the range of existing edges.)",
                PeleErrorCode.SEMANTIC, PeleErrorInfo(type = "agentflow"),
            )
        }
        return edge
    }

    fun addClass(ids: String, styles: List<String>) {
        // The joined styles go through three pattern replacements using a marker and are split on
        // semicolons; each piece is then added to every class named in ids.
        val style = jsSplit(
            jsReplace(
                jsReplace(jsReplace(styles.joinToString(","), RE_ESCAPED_COMMA, "§§§"), RE_COMMA, ";"),
                RE_MARK, ",",
            ),
            ";",
        )
        for (id in jsSplit(ids, ",")) {
            var classNode = classes[id]
            if (classNode == null) {
                classNode = AgentClassDef(id, ArrayList(), ArrayList())
                classes[id] = classNode
            }
            for (s in style) {
                // Entries containing "color" are also copied into textStyles with "fill" renamed
                // to "bgFill".
                if (s.contains("color")) classNode.textStyles.add(jsReplace(s, "fill", "bgFill"))
                classNode.styles.add(s)
            }
        }
    }

    @JvmName("applyDirection")
    fun applyDirection(dir: String) {
        var d = jsTrim(dir)
        // Because each match rewrites d to a value without any arrow, the first matching arrow in
        // the order <, ^, >, v decides; for example "v" gives TB.
        if (d.contains('<')) d = "RL"
        if (d.contains('^')) d = "BT"
        if (d.contains('>')) d = "LR"
        if (d.contains('v')) d = "TB"
        if (d == "TD") d = "TB"
        direction = d
    }

    fun setClass(ids: String, className: String) {
        // One id can match a node, an edge and a subgraph at once, and all of them get the class;
        // ids that match nothing are ignored.
        for (id in jsSplit(ids, ",")) {
            nodes[id]?.classes?.add(className)
            edgeById[id]?.classes?.add(className)
            subgraphLookup[id]?.classes?.add(className)
        }
    }

    fun setTooltip(ids: String, tooltip: String?) {
        val tip = tooltip ?: return
        // Tooltips are stored for any id, even ones that have no element yet.
        for (id in jsSplit(ids, ",")) tooltips[id] = tip
    }

    fun setLink(ids: String, link: String, target: String? = null) {
        val trimmed = jsTrim(link)
        for (id in jsSplit(ids, ",")) {
            val node = nodes[id] ?: continue
            // A blank link clears the node's link, and other links go through safeUrl.
            node.link = if (trimmed != "") safeUrl(trimmed) else null
            node.linkTarget = target
        }
        // Only existing nodes, edges and subgraphs get the clickable class, because setClass
        // ignores unknown ids.
        setClass(ids, "clickable")
    }

    fun setClickEvent(ids: String, functionName: String? = null, functionArgs: String? = null) {
        // The only effect is the clickable class on the listed ids.
        setClass(ids, "clickable")
    }

    @JvmName("applyAccTitle")
    fun applyAccTitle(text: String) {
        accTitle = jsReplace(text, RE_LEADING, "")
    }

    @JvmName("applyAccDescription")
    fun applyAccDescription(text: String) {
        accDescr = jsReplace(text, RE_INDENT, "\n")
    }

    /** Adds or extends a subgraph. Returns the resolved subgraph id. */
    fun addSubGraph(idText: FlowText?, list: List<Any?>, titleText: FlowText?, type: String? = null): String {
        var id: String? = idText?.let { jsTrim(it.text) }
        val titleRaw = titleText?.text ?: ""
        // When the id and the title come from the same text object and it matches RE_SPACE, the id
        // is dropped so a generated one is used.
        if (idText === titleText && RE_SPACE.test(titleRaw)) id = null
        val nodeList = mutableListOf<String>()
        val seen = HashSet<String>()
        var dir: String? = null
        fun push(n: String) {
            if (jsTrim(n) == "") return
            if (seen.contains(n)) return
            seen.add(n)
            nodeList.add(n)
        }
        for (entry in list) {
            // Entries are node ids, lists of node ids, or a DirStatement whose value becomes the
            // direction; repeated ids are kept once.
            when (entry) {
                is String -> push(entry)
                is List<*> -> for (n in entry) push(n as String)
                else -> dir = (entry as DirStatement).value
            }
        }
        // The direction is inherited only when inheritDir is true, first from the diagram
        // direction and then from options.direction.
        if (dir == null && options.inheritDir == true) dir = direction ?: options.direction
        val resolvedId = id ?: ("subGraph$subCount")
        id = resolvedId
        subCount += 1
        // The list leaves out the subgraph's own id, global nodes and nodes already claimed by
        // another subgraph.
        val nodes = nodeList.filter {
            it != resolvedId && !globalNodes.contains(it) && !members.contains(it)
        }.toMutableList()
        for (n in nodes) members.add(n)

        val existing = subgraphLookup[id]
        // Reopening an id appends the new nodes; the title and direction change only when the new
        // values are non-empty.
        if (existing != null) {
            for (n in nodes) existing.nodes.add(n)
            if (jsTrim(titleRaw) != "") existing.title = jsTrim(titleRaw)
            if (!dir.isNullOrEmpty()) existing.dir = dir
            return id
        }
        val subgraph = AgentSubgraph(
            id = id,
            nodes = nodes,
            title = jsTrim(titleRaw),
            classes = ArrayList(),
            dir = dir,
            labelType = labelType(titleText?.type),
            type = "flow",
        )
        subgraphs.add(subgraph)
        subgraphLookup[id] = subgraph
        return id
    }

    /** Marks nodes as global and removes them from every subgraph they were a member of. */
    fun addGlobal(list: List<Any?>) {
        // Subgraph node lists are rebuilt only if at least one id was taken from an existing
        // membership.
        var removedAny = false
        fun demote(item: String) {
            val id = jsTrim(item)
            if (id == "") return
            globalNodes.add(id)
            if (members.remove(id)) removedAny = true
        }
        for (entry in list) {
            when (entry) {
                is String -> demote(entry)
                is List<*> -> for (item in entry) demote(item as String)
                else -> {}
            }
        }
        if (!removedAny) return
        for (sg in subgraphs) {
            // Removes every global id from the subgraphs, including ids made global by earlier
            // calls.
            sg.nodes = sg.nodes.filter { !globalNodes.contains(it) }.toMutableList()
        }
    }

    /** Adds or retitles a connector. Returns the (trimmed) connector id. */
    fun addConnector(textObj: FlowText?, titleObj: FlowText? = null): String {
        val id = textObj?.text?.let { jsTrim(it) }
        // A missing or blank id creates nothing and returns an empty string.
        if (id.isNullOrEmpty()) return ""
        val title = titleObj?.text?.let { jsTrim(it) } ?: ""
        val existing = connectors[id]
        if (existing == null) {
            val node = AgentNode(
                id = id, text = if (title.isNotEmpty()) title else id, labelType = "text",
                styles = ArrayList(), classes = ArrayList(), isConnector = true,
            )
            connectors[id] = node
            // Connectors are also stored in nodes, so node lookups and the projection see them;
            // semanticModel tells them apart by isConnector.
            nodes[id] = node
        } else if (title.isNotEmpty()) {
            existing.text = title
        }
        return id
    }

    fun destructLink(end: String, start: String? = null): LinkInfo {
        val destructed = destructEndLink(end)
        if (!start.isNullOrEmpty()) {
            // A start token containing '.' means dotted; if that stroke differs from the end's
            // stroke, the whole link becomes INVALID.
            val startStroke = if (start.contains('.')) "dotted" else "normal"
            if (startStroke != destructed.stroke) return LinkInfo(type = "INVALID", stroke = "INVALID")
        }
        return LinkInfo(
            type = destructed.type,
            stroke = destructed.stroke,
            length = destructed.length,
            edgeSemantic = edgeSemantic(destructed.type, destructed.stroke),
        )
    }

    fun subgraph(id: String): AgentSubgraph? = subgraphLookup[id]

    /** The contextual `kind` of a converted vertex. Tool definitions win,
     *  then shape families become semantic flow node roles. */
    fun vertexKind(vertex: AgentNode): String {
        // A tool definition wins over any shape; otherwise diamond gives decision, and an unlisted
        // or missing shape gives task.
        if (isToolDefinition(vertex)) return "tool"
        return when (resolveShapeAlias(vertex.type)) {
            "hex", "hexagon" -> "action"
            "lean-right", "lean_right" -> "input"
            "lin-doc", "lined-document" -> "refdoc"
            "diamond" -> "decision"
            else -> "task"
        }
    }

    // ---- projection to the SemanticModel contract ----------------------
    override fun semanticModel(): SemanticModel {
        val vertices = mutableListOf<SemanticVertex>()
        val conns = mutableListOf<SemanticConnector>()
        for ((id, v) in nodes) {
            // Node entries whose id is also a subgraph id are skipped, so a subgraph never shows
            // up as a vertex.
            if (subgraphLookup.containsKey(id)) continue
            val meta = semanticMetadata(v.metadata)
            if (v.isConnector == true) {
                val connector = SemanticConnector(id = id)
                // A connector title is output only when it differs from the id, because
                // addConnector uses the id as the default text.
                if (v.text != null && v.text != id) connector.title = v.text
                if (meta != null) connector.metadata = meta
                conns.add(connector)
            } else {
                val vertex = SemanticVertex(id = id)
                if (v.text != null) vertex.label = v.text
                resolveShapeAlias(v.type)?.let { vertex.shape = it }
                vertex.vertexKind = vertexKind(v)
                if (meta != null) vertex.metadata = meta
                vertices.add(vertex)
            }
        }
        val semEdges = edges.map { e ->
            val edge = SemanticEdge(start = e.start, end = e.end)
            e.id?.let { edge.id = it }
            if (e.text?.isNotEmpty() == true) edge.label = e.text
            e.type?.let { edge.type = it }
            e.stroke?.let { edge.stroke = it }
            e.edgeSemantic?.let { edge.edgeSemantic = it }
            e.length?.let { edge.length = it }
            // Edge metadata is copied into a new map and only when it is non-empty.
            e.metadata?.let { if (it.size > 0) edge.metadata = LinkedHashMap(it) }
            edge
        }
        val semSubgraphs = subgraphs.map { sg ->
            val out = SemanticSubgraph(
                id = sg.id, type = sg.type, title = sg.title, nodes = ArrayList(sg.nodes),
            )
            sg.dir?.let { out.direction = it }
            semanticMetadata(sg.metadata)?.let { out.metadata = it }
            out
        }
        val model = SemanticModel(
            vertices = vertices, edges = semEdges, subGraphs = semSubgraphs,
            connectors = conns, diagnostics = diagnostics,
        )
        direction?.let { model.direction = it }
        return model
    }

    // ---- position mappings ---------------------------------------------
    private fun position(loc: Loc?): ElementPosition {
        // A missing location gives zeros, and a missing end falls back to the start; lineOffset is
        // added to lines only.
        val s = loc?.first_line ?: 0
        val c = loc?.first_column ?: 0
        val e = loc?.last_line ?: s
        val ec = loc?.last_column ?: c
        return ElementPosition(s + lineOffset, c, e + lineOffset, ec, 0, 0)
    }

    private fun pushMapping(id: String, type: String, position: ElementPosition): ElementMapping {
        val mapping = ElementMapping(id, type, position)
        mappings.add(mapping)
        if (!firstMapping.containsKey(id)) firstMapping[id] = mapping
        return mapping
    }

    /** Records the source range of a vertex; vertices without a shape are remembered as bare. */
    fun addVertexMapping(id: String, text: Any?, shape: Any?, loc: Loc?) {
        if (id == "") return
        val mapping = pushMapping(id, "vertex", position(loc))
        // A vertex recorded without a shape is marked bare, so a later extension can turn it into
        // an attachment.
        if (shape == null) bareMappings.add(mapping)
    }

    /** Extends the latest vertex mapping of [id] to [loc]; a bare one becomes an attachment. */
    fun extendVertexMapping(id: String, loc: Loc?) {
        if (id == "" || loc == null) return
        val end = position(loc)
        // Searches from the newest mapping back, so only the latest vertex mapping of this id is
        // changed.
        for (i in mappings.indices.reversed()) {
            val m = mappings[i]
            if (m.type == "vertex" && m.id == id) {
                if (bareMappings.remove(m)) m.type = "attachment"
                val p = m.position
                if (end.endLine > p.endLine || (end.endLine == p.endLine && end.endColumn > p.endColumn)) {
                    p.endLine = end.endLine
                    p.endColumn = end.endColumn
                }
                return
            }
        }
        // When no vertex mapping exists, the range is recorded as a new attachment.
        pushMapping(id, "attachment", end)
    }

    /** Records the source range of an edge statement, keyed by its target ids. */
    fun addEdgeMapping(from: Any?, toNodes: List<String>, link: Any?, loc: Loc?) {
        val ids = toNodes.filter { it != "" }
        // Targets b and c give the key "b>c"; with no non-empty targets the key is "edge".
        val id = if (ids.isNotEmpty()) ids.joinToString(">") else "edge"
        pushMapping(id, "edge", position(loc))
    }

    private fun blockMapping(id: String, type: String, startLoc: Loc?, endLoc: Loc?) {
        if (id == "") return
        val start = position(startLoc)
        val end = if (endLoc != null) position(endLoc) else start
        // The range spans from the start of startLoc to the end of endLoc, or to the end of
        // startLoc when there is no endLoc.
        pushMapping(id, type, ElementPosition(start.startLine, start.startColumn, end.endLine, end.endColumn, 0, 0))
    }

    /** Records the source range of a subgraph block. */
    fun addSubgraphMapping(id: FlowText?, title: Any?, startLoc: Loc?, endLoc: Loc?) {
        val sgId = id?.text ?: ""
        blockMapping(sgId, "subgraph", startLoc, endLoc)
    }

    /** Records the source range of a connector block. */
    fun addConnectorMapping(textObj: FlowText?, title: Any?, startLoc: Loc?, endLoc: Loc?) {
        val id = textObj?.text?.let { jsTrim(it) } ?: ""
        blockMapping(id, "connector", startLoc, endLoc)
    }

    // ---- diagnostics -----------------------------------------------------
    private fun emit(id: String, severity: String, message: String, ctx: EmitContext?) {
        // The node id is used as the anchor when present; otherwise the edge id is used.
        val anchor = ctx?.nodeId ?: ctx?.edgeId
        val diagnostic = Diagnostic(id = id, severity = severity, message = message)
        when {
            !ctx?.nodeId.isNullOrEmpty() -> diagnostic.nodeId = ctx?.nodeId
            !ctx?.edgeId.isNullOrEmpty() -> diagnostic.edgeId = ctx?.edgeId
        }
        // The position comes from the earliest mapping of the anchor, so it points to the
        // element's first appearance in the source.
        val mapping = if (!anchor.isNullOrEmpty()) firstMapping[anchor] else null
        if (mapping != null) diagnostic.position = mapping.position
        // Diagnostics are grouped by anchor, and those without one share the empty-string group.
        val list = reported.getOrPut(if (anchor != null) anchor else "") { mutableListOf() }
        val duplicate = list.any {
            it.id == id && it.severity == severity && it.message == message &&
                it.nodeId == diagnostic.nodeId && it.edgeId == diagnostic.edgeId
        }
        // An identical diagnostic for the same anchor is dropped before it is stored or logged.
        if (duplicate) return
        list.add(diagnostic)
        diagnostics.add(diagnostic)
        // The log callback runs only for new diagnostics, with the id shown in brackets.
        options.log?.invoke(severity, "agentflow[$id]: $message")
    }

    override fun emitWarning(id: String, message: String, ctx: EmitContext?) = emit(id, "warning", message, ctx)

    override fun emitError(id: String, message: String, ctx: EmitContext?) = emit(id, "error", message, ctx)
}

/*
 * Builds a mutable flowchart model from parser callbacks and keeps scratch indexes that later
 * calls depend on. A vertex statement is routed by id: metadata goes to an already-registered
 * subgraph, otherwise metadata goes to an already-registered edge, otherwise a node is created or
 * updated. Edges get generated or user ids and are indexed by id and by position, so linkStyle,
 * metadata and class statements only reach edges added earlier. Subgraphs claim nodes on a
 * first-come basis through the shared member set, and repeated subgraph ids extend the first one.
 */
package pele.diagrams.flowchart

import pele.PeleError
import pele.PeleErrorCode
import pele.PeleErrorInfo
import pele.js.isTruthy
import pele.js.jsNumber
import pele.js.jsOrdered
import pele.js.jsReplace
import pele.js.jsSplit
import pele.js.jsString
import pele.js.jsTrim
import pele.util.parseYaml
import pele.util.safeUrl

/**
 * The mutable flowchart model: vertices, edges, subgraphs, class definitions and tooltips.
 */
class FlowDb(private val options: FlowDbOptions = FlowDbOptions()) : FlowchartModel {
  override val type: String = "flowchart"

  override var direction: String? = null
  override val nodes: LinkedHashMap<String, FlowNode> = LinkedHashMap()
  override val edges: ArrayList<FlowEdge> = ArrayList()
  override val subgraphs: ArrayList<FlowSubgraph> = ArrayList()
  override val classes: LinkedHashMap<String, FlowClassDef> = LinkedHashMap()
  override val tooltips: LinkedHashMap<String, String> = LinkedHashMap()
  override var defaultEdgeStyle: List<String>? = null
  override var defaultInterpolate: String? = null

  override var title: String? = null
  override var accTitle: String? = null
  override var accDescr: String? = null

  // Parsing scratch state (not part of the public model).
  private val subgraphLookup = HashMap<String, FlowSubgraph>()
  /**
   * Node ids already claimed by some subgraph; a later subgraph listing the same id does not get
   * it.
   */
  private val members = HashSet<String>()
  /**
   * Maps each edge id to the first edge that used it; addVertex metadata and setClass look edges
   * up here.
   */
  private val edgeById = HashMap<String, FlowEdge>()
  /** `start` + NUL + `end` -> number of edges added between that pair. */
  private val pairCount = HashMap<String, Int>()
  /**
   * Counts every addSubGraph call, including those with an explicit id, and feeds generated ids.
   */
  private var subCount = 0

  // ———————————————————————————— vertices ————————————————————————————

  fun addVertex(
    id: String,
    textObj: FlowText? = null,
    type: String? = null,
    style: List<String>? = null,
    classes: List<String>? = null,
    dir: String? = null,
    props: Map<String, String>? = null,
    metadata: String? = null,
  ) {
    // Blank or whitespace-only ids are ignored without creating anything.
    if (id == "" || id.jsTrim().isEmpty()) return

    var doc: MutableMap<String, Any?>? = null
    if (metadata != null) {
      // A multi-line metadata block is already YAML; a single line is wrapped in braces.
      val yaml = if ('\n' in metadata) "$metadata\n" else "{\n$metadata\n}"
      val parsed = try {
        parseYaml(yaml)
      } catch (e: Exception) {
        // Any parser failure is rethrown as a syntax error that carries the parser's message.
        throw PeleError(
          "Metadata of \"$id\" is not valid YAML. ${e.message}",
          PeleErrorCode.SYNTAX,
          PeleErrorInfo("flowchart"),
        )
      }
      // YAML that is not a mapping, such as a bare scalar, leaves doc null, so the metadata is
      // ignored.
      @Suppress("UNCHECKED_CAST")
      doc = parsed as? MutableMap<String, Any?>
    }

    val subgraph = subgraphLookup[id]
    // Subgraph metadata is merged, with new keys overriding old ones. A subgraph id without
    // metadata falls through and can still create a node.
    if (subgraph != null && doc != null) {
      subgraph.metadata = jsOrdered(LinkedHashMap<String, Any?>().apply {
        subgraph.metadata?.let { putAll(it) }
        putAll(doc)
      })
      return
    }

    val edge = edgeById[id]
    // A matching edge returns even when doc is null, so no node is ever created under an edge's
    // id. A falsy curve clears the interpolation.
    if (edge != null) {
      if (doc != null && doc.containsKey("animate")) edge.animate = doc["animate"]
      if (doc != null && doc.containsKey("animation")) edge.animation = doc["animation"]
      if (doc != null && doc.containsKey("curve")) {
        val curve = doc["curve"]
        edge.interpolate = if (isTruthy(curve)) jsString(curve) else null
      }
      return
    }

    var vertex = nodes[id]
    if (vertex == null) {
      // Only a call that carries just a style for an unseen id triggers the warning.
      if (textObj == null && type == null && style != null) {
        options.warn?.invoke(
          "Style applied to unknown node \"$id\". This may indicate a typo. The node will be created automatically.",
        )
      }
      vertex = FlowNode(id = id, labelType = "text", styles = ArrayList(), classes = ArrayList())
      nodes[id] = vertex
    }

    // Explicit text is trimmed and unquoted. Otherwise the id becomes the label once, and later
    // calls without text keep it.
    if (textObj != null) {
      vertex.labelType = textObj.type
      vertex.text = unquote(textObj.text.jsTrim())
    } else if (vertex.text == null) {
      vertex.text = id
    }

    if (type != null) vertex.type = type
    // Styles and classes accumulate across calls, and duplicates are kept.
    if (style != null) style.forEach { vertex.styles.add(it) }
    if (classes != null) classes.forEach { vertex.classes.add(it) }
    if (dir != null) vertex.dir = dir

    // Props from repeated calls are merged into the node's map, and later values win.
    val ownProps = vertex.props
    if (ownProps == null) {
      // A vertex without props gets its own copy of the given ones (or an empty map).
      vertex.props = LinkedHashMap(props ?: emptyMap())
    } else {
      if (props != null) ownProps.putAll(props)
    }

    if (doc == null) return
    // The shape must be lowercase with no underscore, so "Rect" or "lean_r" fail here before the
    // shape lookup.
    if (isTruthy(doc["shape"])) {
      val shape = jsString(doc["shape"])
      val lower = shape.lowercase()
      if (shape != lower || '_' in shape) {
        throw PeleError(
          "No such shape: $shape. Shape names should be lowercase.",
          PeleErrorCode.SEMANTIC, PeleErrorInfo("flowchart"),
        )
      }
      if (!isValidShape(shape)) {
        throw PeleError("No such shape: $shape.", PeleErrorCode.SEMANTIC, PeleErrorInfo("flowchart"))
      }
      vertex.type = shape
    }
    // docLabel is kept only when label is a string. It is used below to blank the default id label
    // when an icon or image is given without a label, e.g. node A with an icon gets text "".
    val docLabel = doc["label"] as? String
    if (isTruthy(doc["label"])) {
      vertex.text = jsString(doc["label"])
      vertex.labelType = labelType(doc["labelType"] as? String)
    }
    if (isTruthy(doc["icon"])) {
      vertex.icon = jsString(doc["icon"])
      if ((docLabel?.jsTrim() ?: "") == "" && vertex.text == id) vertex.text = ""
    }
    if (isTruthy(doc["form"])) vertex.form = jsString(doc["form"])
    if (isTruthy(doc["pos"])) vertex.pos = jsString(doc["pos"])
    if (isTruthy(doc["img"])) {
      vertex.img = jsString(doc["img"])
      if ((docLabel?.jsTrim() ?: "") == "" && vertex.text == id) vertex.text = ""
    }
    if (isTruthy(doc["constraint"])) vertex.constraint = jsString(doc["constraint"])
    // Width and height are converted with jsNumber.
    if (isTruthy(doc["w"])) vertex.assetWidth = jsNumber(doc["w"])
    if (isTruthy(doc["h"])) vertex.assetHeight = jsNumber(doc["h"])
  }

  // ———————————————————————————— edges ————————————————————————————

  fun addSingleLink(start: String, end: String, type: LinkInfo?, id: String? = null) {
    // Each edge copies the defaultInterpolate current at creation, so later default changes do not
    // reach it.
    val edge = FlowEdge(start = start, end = end, text = "", labelType = "text", classes = ArrayList(), interpolate = defaultInterpolate)

    val linkText = type?.text
    if (linkText != null) {
      edge.text = unquote(linkText.text.jsTrim())
      edge.labelType = labelType(linkText.type)
    }
    val linkType = type
    if (linkType != null) {
      edge.type = linkType.type
      edge.stroke = linkType.stroke
      // Lengths above 10 are capped to 10.
      edge.length = linkType.length?.let { if (it > maxEdgeNumber) maxEdgeNumber else it }
    }

    // The NUL separator keeps pair keys unambiguous.
    val pair = start + EDGE_SEP + end
    val count = pairCount[pair] ?: 0

    // A user id is taken only if it is non-empty and unused. Otherwise an id is generated: for A→B
    // the ids are L_A_B_0, then L_A_B_2, L_A_B_3 (suffix 1 is never produced).
    if (id != null && id.isNotEmpty() && !edgeById.containsKey(id)) {
      edge.id = id
      edge.isUserDefinedId = true
    } else {
      edge.id = "L_${start}_${end}_${if (count == 0) 0 else count + 1}"
    }

    // The limit is checked before insertion, so at the limit nothing is added and the pair count
    // is unchanged.
    val max = options.maxEdges
    if (max != null && edges.size >= max) {
      throw PeleError("Edge limit exceeded. The limit is $max.", PeleErrorCode.LIMIT, PeleErrorInfo("flowchart"))
    }

    edges.add(edge)
    pairCount[pair] = count + 1
    val eid = edge.id!!
    // If a generated id equals an existing one, the earlier edge keeps the lookup entry.
    if (!edgeById.containsKey(eid)) edgeById[eid] = edge
  }

  /** Links every start to every end; the `@id` goes only to the last-start / first-end edge. */
  fun addLink(starts: List<String>, ends: List<String>, linkData: LinkInfo?) {
    // The link id loses its "@" characters. Both lists must be non-empty, or the indexing below
    // fails.
    val id = linkData?.id?.jsReplace("@", "")
    val lastStart = starts[starts.size - 1]
    val firstEnd = ends[0]
    // For `A & B --> C & D` this adds A-C, A-D, B-C, B-D, and the id goes to B-C.
    for (s in starts) for (e in ends) {
      addSingleLink(s, e, linkData, if (s == lastStart && e == firstEnd) id else null)
    }
  }

  /**
   * "default" changes only edges added afterwards, while numeric positions change existing edges.
   */
  fun updateLinkInterpolate(positions: List<String>, interpolate: String) {
    positions.forEach { pos ->
      if (pos == "default") {
        defaultInterpolate = interpolate
      } else {
        edgeAt(pos).interpolate = interpolate
      }
    }
  }

  /**
   * The same style list object is assigned to each position and to the default. "fill:none" is
   * appended to it at most once, because later checks then see a fill entry.
   */
  fun updateLink(positions: List<String>, style: MutableList<String>) {
    positions.forEach { pos ->
      if (pos == "default") {
        defaultEdgeStyle = style
      } else {
        val edge = edgeAt(pos)
        edge.style = style
        if (style.isNotEmpty() && !style.any { it.startsWith("fill") }) style.add("fill:none")
      }
    }
  }

  private fun edgeAt(pos: String): FlowEdge {
    // The position must parse to an integer from 0 to size-1. "1.5", "-1", non-numbers, or any
    // index when there are no edges raise the error.
    val index = jsNumber(pos)
    val edge = if (index in 0.0..(edges.size - 1).toDouble() && index == kotlin.math.floor(index)) {
      edges[index.toInt()]
    } else null
    if (edge == null) {
      throw PeleError(
        "The index $pos for linkStyle is out of bounds. Valid indices for linkStyle are between 0 and ${edges.size - 1}. " +
            "(Help: Ensure that the index is within the range of existing edges.)",
        PeleErrorCode.SEMANTIC, PeleErrorInfo("flowchart"),
      )
    }
    return edge
  }

  fun addClass(ids: String, styles: List<String>) {
    // The joined string passes through three regex replaces, one of which parks matches under
    // ESCAPED_PLACEHOLDER. It is then split on ';' into style entries.
    var joined = styles.joinToString(",")
    joined = joined.jsReplace(RE_ESCAPED_COMMA, ESCAPED_PLACEHOLDER)
      .jsReplace(RE_COMMA, ";")
      .jsReplace(RE_MARK, ",")
    val style = joined.jsSplit(";")

    // The class definition is created on first use, and repeated definitions append entries.
    ids.jsSplit(",").forEach { id ->
      val classNode = classes.getOrPut(id) { FlowClassDef(id = id, styles = ArrayList(), textStyles = ArrayList()) }
      // Every entry goes to styles. Entries mentioning "color" also go to textStyles with "fill"
      // renamed to "bgFill".
      style.forEach { s ->
        if ("color" in s) classNode.textStyles.add(s.jsReplace("fill", "bgFill"))
        classNode.styles.add(s)
      }
    }
  }

  /** Normalises a direction token (`<`→RL, `^`→BT, `>`→LR, `v`→TB, `TD`→TB). */
  fun applyDirection(dir: String) {
    // The checks run in sequence, so a later match overrides an earlier one. Unrecognised tokens
    // are stored trimmed as given.
    var d = dir.jsTrim()
    if ('<' in d) d = "RL"
    if ('^' in d) d = "BT"
    if ('>' in d) d = "LR"
    if ('v' in d) d = "TB"
    if (d == "TD") d = "TB"
    direction = d
  }

  fun setClass(ids: String, className: String) {
    // One id may get the class on a node, an edge and a subgraph at once. Unknown ids are skipped
    // silently.
    ids.jsSplit(",").forEach { id ->
      nodes[id]?.classes?.add(className)
      edgeById[id]?.classes?.add(className)
      subgraphLookup[id]?.classes?.add(className)
    }
  }

  fun setTooltip(ids: String, tooltip: String?) {
    // A null tooltip is ignored, and ids are not checked against existing nodes.
    if (tooltip == null) return
    ids.jsSplit(",").forEach { key -> tooltips[key] = tooltip }
  }

  fun setLink(ids: String, link: String, target: String? = null) {
    val url = link.jsTrim()
    ids.jsSplit(",").forEach { id ->
      nodes[id]?.let {
        // A blank link clears the node's link; otherwise the URL goes through safeUrl. The class
        // is still added for all ids.
        it.link = if (url == "") null else safeUrl(url)
        it.linkTarget = target
      }
    }
    setClass(ids, "clickable")
  }

  fun setClickEvent(ids: String, functionName: String? = null, functionArgs: String? = null) {
    // Only marks the ids clickable; the function name and arguments are not stored.
    setClass(ids, "clickable")
  }

  fun applyAccTitle(text: String) { accTitle = text.jsReplace(RE_LEADING, "") }
  fun setAccDescription(text: String) { accDescr = text.jsReplace(RE_INDENT, "\n") }

  // ———————————————————————————— subgraphs ————————————————————————————

  @Suppress("UNCHECKED_CAST")
  fun addSubGraph(idText: FlowText?, list: List<Any>, titleText: FlowText?): String {
    var id: String? = idText?.text?.jsTrim()
    var title = titleText?.text ?: ""
    // When the same token served as id and title and matches RE_SPACE, the id is dropped and a
    // generated one is used.
    if (idText === titleText && RE_SPACE.test(title)) id = null

    val nodeList = ArrayList<String>()
    val seen = HashSet<String>()
    var explicitDir: String? = null

    // Entries are ids, lists of ids, or a direction statement. Blanks and duplicates are dropped
    // in first-seen order, and the last direction wins.
    list.forEach { entry ->
      when (entry) {
        is String -> {
          if (entry.jsTrim() != "" && entry !in seen) { seen.add(entry); nodeList.add(entry) }
        }
        is List<*> -> (entry as List<String>).forEach { e ->
          if (e.jsTrim() != "" && e !in seen) { seen.add(e); nodeList.add(e) }
        }
        else -> explicitDir = (entry as DirStatement).value
      }
    }

    // Without an explicit direction, the graph's or the options' direction is inherited only when
    // inheritDir is true.
    val dir = explicitDir ?: if (options.inheritDir == true) {
      direction ?: options.direction
    } else null

    // Because the counter rises on every call, a second subgraph without an id after one with an
    // id becomes "subGraph1".
    val sgId = id ?: "subGraph$subCount"
    val sgTitle = title.ifEmpty { "" }.jsTrim()
    subCount++

    val sub = FlowSubgraph(
      id = sgId, nodes = nodeList, title = sgTitle, classes = ArrayList(), dir = dir,
      labelType = labelType(titleText?.type),
    )
    // Nodes claimed earlier and the subgraph's own id are removed; e.g. if Y already holds A, X
    // listing A,B keeps only B.
    sub.nodes = nodeList.filter { it !in members && it != sgId }.toMutableList()
    sub.nodes.forEach { members.add(it) }

    // A repeated id appends its new nodes to the first subgraph and discards this one's title and
    // direction.
    val existing = subgraphLookup[sgId]
    if (existing != null) {
      sub.nodes.forEach { existing.nodes.add(it) }
    } else {
      subgraphs.add(sub)
    }
    subgraphLookup[sgId] = existing ?: sub
    return sgId
  }

  /**
   * True if any subgraph in the list contains the id.
   */
  fun exists(all: List<FlowSubgraph>, id: String): Boolean = all.any { id in it.nodes }

  /**
   * Returns sg's nodes that appear in none of the given subgraphs, without changing sg.
   */
  fun makeUniq(sg: FlowSubgraph, all: List<FlowSubgraph>): List<String> {
    val taken = HashSet<String>()
    all.forEach { s -> s.nodes.forEach { taken.add(it) } }
    return sg.nodes.filter { it !in taken }
  }

  /**
   * Derives edge type / arrow from the link-operator strings.
   */
  fun destructLink(end: String, start: String? = null): LinkInfo {
    // With a start operator, the strokes must match. An open start adopts the end's type;
    // otherwise the types must be equal and are prefixed "double_". The length always comes from
    // the end, and a mismatch yields an INVALID link.
    val info = destructEndLink(end)
    if (start == null || start.isEmpty()) return info
    val startInfo = destructStartLink(start)
    if (startInfo.stroke != info.stroke) return LinkInfo(type = "INVALID", stroke = "INVALID")
    if (startInfo.type == "arrow_open") {
      startInfo.type = info.type
    } else {
      if (startInfo.type != info.type) return LinkInfo(type = "INVALID", stroke = "INVALID")
      startInfo.type = "double_${startInfo.type}"
    }
    if (startInfo.type == "double_arrow") startInfo.type = "double_arrow_point"
    startInfo.length = info.length
    return startInfo
  }

  fun subgraph(id: String): FlowSubgraph? = subgraphLookup[id]

  companion object {
    private const val maxEdgeNumber = 10.0
    private const val EDGE_SEP = "\u0000"
    // The escaped-comma placeholder is the three Section-Sign chars U+00A7.
    private const val ESCAPED_PLACEHOLDER = "§§§"
  }
}

/*
 * Builds the state graph by walking the statement tree depth-first with an explicit stack of
 * frames. Each state, and each endpoint of a relation, goes through visit: repeated mentions of
 * one id are merged into a shared Draft, and a snapshot StateNode is built from it. insert then
 * merges that node into the existing node with the same id, so the list keeps first-seen order.
 * Relations add transition edges, and notes add a note node, a note group and a dashed edge. Each
 * nesting level flips the cluster alt flag.
 */
package pele.diagrams.state

import kotlin.jvm.internal.Ref

import pele.PeleError
import pele.PeleErrorCode
import pele.PeleErrorInfo
import pele.js.jsSplit
import pele.js.jsTrim

/**
 * The last DirectionStmt in the document wins; with none, the result is "TB".
 */
private fun direction(doc: List<Any>): String {
  var dir = "TB"
  for (item in doc) if (item is DirectionStmt) dir = item.value
  return dir
}

/**
 * A draft description is either a string, measured in characters, or a list, measured in entries.
 */
private fun lengthOf(d: Any): Int = if (d is String) d.length else (d as List<*>).size

public fun buildStateGraph(
  rootDoc: List<Any>,
  states: Map<String, StateStmt>,
  classes: Map<String, StateClassDef>,
): StateGraph {
  val nodes = ArrayList<StateNode>()
  val edges = ArrayList<StateEdge>()
  val byId = LinkedHashMap<String, StateNode>()
  val drafts = LinkedHashMap<String, Draft>()
  // slots records each group's color index so that dividers inside that group can reuse it;
  // nextSlot hands out fresh indexes.
  val slots = LinkedHashMap<String, Int?>()
  // counter is shared by relation edge ids and note ids, so the numbers are unique across both.
  val counter = Ref.IntRef()
  val nextSlot = Ref.IntRef()
  val stack = ArrayList<Frame>()
  // The root frame has no parent item and alt = true; each composite's children get the opposite
  // flag, so nested clusters alternate.
  stack.add(Frame(null, rootDoc, 0, true))
  while (stack.isNotEmpty()) {
    val frame = stack[stack.size - 1]
    if (frame.at >= frame.doc.size) {
      stack.removeAt(stack.size - 1)
      continue
    }
    // The cursor advances before any child frame is pushed, so the parent resumes at the next
    // sibling once all the child's statements are done.
    val item = frame.doc[frame.at++]
    if (item !is String) {
    if (item is StateStmt) {
    visit(states, drafts, slots, nextSlot, counter, edges, classes, byId, nodes, frame.item, item, frame.alt)
    val doc = item.doc
    if (doc != null) stack.add(Frame(item, doc, 0, !frame.alt))
    } else if (item is RelationStmt) {
    visit(states, drafts, slots, nextSlot, counter, edges, classes, byId, nodes, frame.item, item.state1, frame.alt)
    visit(states, drafts, slots, nextSlot, counter, edges, classes, byId, nodes, frame.item, item.state2, frame.alt)
    // Both endpoints are visited before this, so their nodes exist; ids run "edge0", "edge1", … in
    // counter order.
    edges.add(
    StateEdge(
    "edge${counter.element++}",
    item.state1.id,
    item.state2.id,
    item.description ?: "",
    "transition",
    ),
    )
    }
    }
  }
  // This check runs only after the walk, because later mentions of an id can still add description
  // lines.
  for (node in nodes) {
    if (node.isGroup && node.description.size > 0) {
      throw PeleError(
        "Group nodes can only have label. Remove the additional description for node [${node.id}]",
        PeleErrorCode.SEMANTIC,
        PeleErrorInfo("state"),
      )
    }
  }
  return StateGraph(nodes, edges)
}

private fun visitAside(
  note: StateNote,
  asideId: String,
  shape: String,
  cssClasses: String,
  isGroup: Boolean,
): StateNode = StateNode(
  id = asideId,
  shape = shape,
  label = note.text,
  description = emptyList(),
  cssClasses = cssClasses,
  cssCompiledStyles = emptyList(),
  cssStyles = emptyList(),
  type = if (isGroup) "group" else "node",
  isGroup = isGroup,
  dir = null,
  position = note.position,
  hasPosition = true,
)

private fun insert(
  classes: Map<String, StateClassDef>,
  byId: LinkedHashMap<String, StateNode>,
  nodes: ArrayList<StateNode>,
  node: StateNode,
) {
  // Empty ids and the two closing-marker ids never become nodes.
  if (node.id.isEmpty() || node.id == "</join></fork>" || node.id == "</choice>") return
  if (node.cssClasses.isNotEmpty()) {
    var compiled: ArrayList<String>? = null
    // Each listed class that has a definition appends its styles after the node's existing
    // compiled styles. The copy is made only when some class matches; e.g. "a b" with only b
    // defined yields the old styles plus b's styles.
    for (cls in jsSplit(node.cssClasses, " ")) {
      val def = classes[cls] ?: continue
      val withCls = compiled ?: ArrayList<String>(node.cssCompiledStyles).also { compiled = it }
      for (style in def.styles) withCls.add(style)
    }
    compiled?.let { node.cssCompiledStyles = it }
  }
  val existing = byId[node.id]
  // The existing object is updated in place, so its position in nodes is kept. Position and
  // noteFor are replaced only when supplied, and a null new parentId leaves the old parent.
  if (existing != null) {
    val preservedParent = node.parentId ?: existing.parentId
    existing.id = node.id
    existing.shape = node.shape
    existing.label = node.label
    existing.description = node.description
    existing.cssClasses = node.cssClasses
    existing.cssCompiledStyles = node.cssCompiledStyles
    existing.cssStyles = node.cssStyles
    existing.type = node.type
    existing.isGroup = node.isGroup
    existing.dir = node.dir
    existing.colorIndex = node.colorIndex
    if (node.hasPosition) existing.position = node.position
    if (node.noteFor != null) existing.noteFor = node.noteFor
    if (node.parentId != null) existing.parentId = node.parentId
    if (preservedParent != null) existing.parentId = preservedParent
  } else {
    byId[node.id] = node
    nodes.add(node)
  }
}

/**
 * Merges [item] into its draft and inserts the resulting node, plus its note and note
 * group when it has one. [counter] and [nextSlot] are shared across all visits.
 */
private fun visit(
  states: Map<String, StateStmt>,
  drafts: LinkedHashMap<String, Draft>,
  slots: LinkedHashMap<String, Int?>,
  nextSlot: Ref.IntRef,
  counter: Ref.IntRef,
  edges: ArrayList<StateEdge>,
  classes: Map<String, StateClassDef>,
  byId: LinkedHashMap<String, StateNode>,
  nodes: ArrayList<StateNode>,
  parent: StateStmt?,
  item: StateStmt,
  alt: Boolean,
) {
  val id = item.id
  // "root" is never turned into a node.
  if (id == "root") return
  val known = states[id]
  val classStr = known?.classes?.joinToString(" ") ?: ""
  val styles = known?.styles ?: ArrayList()

  var draft = drafts[id]
  // The draft is created once per id and starts with the id as its description. start true/false
  // picks stateStart/stateEnd, and any type other than "default" overrides either.
  if (draft == null) {
    var shape: String? = "rect"
    if (item.start == true) shape = "stateStart" else if (item.start == false) shape = "stateEnd"
    if (item.type != "default") shape = item.type
    draft = Draft(shape, id, "$classStr statediagram-state", styles, null, null, null)
    drafts[id] = draft
  }

  val description = item.description
  if (description != null && !(description is String && description.isEmpty())) {
    val current = draft.description
    // Example: draft "A" for id A, then "foo" gives ["foo"], since the id is dropped; a later
    // "bar" gives ["foo","bar"]. An empty current string is simply replaced, with shape rect.
    if (current is List<*>) {
      draft.shape = "rectWithTitle"
      draft.description = current + (if (description is List<*>) description else listOf(description as String))
    } else if ((current as String).isNotEmpty()) {
      draft.shape = "rectWithTitle"
      val added = if (description is List<*>) description else listOf(description as String)
      draft.description = if (current == id) added.toList() else listOf(current) + added
    } else {
      draft.shape = "rect"
      draft.description = if (description is List<*>) description.toList() else description
    }
  }

  // A one-entry list has no title row, so it falls back to rect, or roundedWithTitle for groups.
  if (lengthOf(draft.description) == 1 && draft.shape == "rectWithTitle") {
    draft.shape = if (draft.type == "group") "roundedWithTitle" else "rect"
  }

  val itemDoc = item.doc
  val type = draft.type
  // This runs only on the first mention that carries a doc, since the type becomes "group".
  if ((type == null || type.isEmpty()) && itemDoc != null) {
    draft.type = "group"
    draft.dir = direction(itemDoc)
    draft.shape = if (item.type == "divider") "divider" else "roundedWithTitle"
    val parentId = parent?.id
    // A divider takes its parent group's color. Otherwise a slot is always consumed, but it is
    // kept only for states with no classes and no styles.
    if (draft.shape == "divider" && parentId != null && parentId in slots) {
      draft.colorIndex = slots[parentId]
    } else {
      val slot = nextSlot.element++
      draft.colorIndex = if (classStr.jsTrim().isEmpty() && styles.size <= 0) slot else null
    }
    slots[id] = draft.colorIndex
    draft.cssClasses = "${draft.cssClasses} statediagram-cluster ${if (alt) "statediagram-cluster-alt" else ""}"
  }

  // Snapshot the descriptor fields now, by value, rather than aliasing the still-mutating draft.
  val full = draft.description
  val shape = draft.shape
  // The first list entry becomes the label and the rest become the description; e.g. ["foo","bar"]
  // gives label "foo" and description ["bar"].
  val label: String? = if (full is List<*>) full.getOrNull(0) as String? else full as String
  val description2: List<String> = if (full is List<*>) full.drop(1).map { it as String } else emptyList()
  val cssClasses = draft.cssClasses
  val cssStyles = draft.cssStyles
  val nodeType = draft.type
  val isGroup = draft.type == "group"
  val dir = draft.dir
  val colorIndex = draft.colorIndex

  val node = StateNode(
    id = id,
    shape = shape,
    label = label,
    description = description2,
    cssClasses = cssClasses,
    cssCompiledStyles = emptyList(),
    cssStyles = cssStyles,
    type = nodeType,
    isGroup = isGroup,
    dir = dir,
    colorIndex = colorIndex,
  )
  if (node.shape == "divider") node.label = ""
  // A state directly under the root frame, or under "root", gets no parentId.
  if (parent != null && parent.id != "root") node.parentId = parent.id

  val note = item.note
  if (note == null) {
    insert(classes, byId, nodes, node)
    return
  }

  // For id A with counter at 3, the note is "A----note-3" inside group "A----parent". The group is
  // inserted first, then the note, then the state.
  val noteCounter = counter.element++
  val noteNode = visitAside(note, "$id----note-$noteCounter", "note", "statediagram-note", false)
  noteNode.parentId = "$id----parent"
  noteNode.noteFor = id
  insert(classes, byId, nodes, visitAside(note, noteNode.parentId!!, "noteGroup", draft.cssClasses, true))
  insert(classes, byId, nodes, noteNode)
  insert(classes, byId, nodes, node)

  // "left of" points the dashed edge from the note to the state; any other position points it from
  // the state to the note.
  val left = note.position == "left of"
  val from = if (left) noteNode.id else id
  val to = if (left) id else noteNode.id
  edges.add(StateEdge("$from-$to", from, to, "", "transition note-edge", "dashed"))
}

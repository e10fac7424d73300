/*
 * turns block-diagram source into a nested statement list and hands it to db.setHierarchy. The
 * source is tokenized once, and the index i walks the parallel token lists with one token of
 * lookahead. Each error is reported at the start offset of the current token. node and
 * nodeStatement build a single Block, or a flat chain of nodes and edges. The main loop keeps the
 * current list plus a stack of OpenFrames: a nested key or id-block pushes a frame, and end pops
 * it and appends a composite Block to the enclosing list.
 */
package pele.diagrams.block

import pele.js.jsParseInt
import pele.js.jsTrim
import pele.syntaxError

// expected tokens reported when a statement was due
private const val STATEMENT_START =
  "'NODE_ID', 'COLUMNS', 'SPACE_BLOCK', 'BLOCK_DIAGRAM_KEY', 'id-block', 'classDef', 'class', 'style'"

// a trailing nested list (a link chain) is spliced into the statement list
private fun closeDocument(list: MutableList<Any>): List<Any> {
  // callers check that list is not empty first. Only the last element is spliced, e.g. [colset,
  // [a, a-b, b]] becomes [colset, a, a-b, b], while an earlier chain stays nested.
  val last = list[list.size - 1]
  if (last !is List<*>) return list
  list.removeAt(list.size - 1)
  val out = ArrayList<Any>(list)
  @Suppress("UNCHECKED_CAST") out.addAll(last as List<Any>)
  return out
}

// flatten one level
@Suppress("UNCHECKED_CAST")
private fun blocksOf(list: List<Any>): List<Block> {
  // each element must be a Block or a list of Blocks, or the cast throws ClassCastException.
  val out = ArrayList<Block>()
  for (s in list) {
    if (s is List<*>) out.addAll(s as List<Block>)
    else out.add(s as Block)
  }
  return out
}

// =====================================================================================
// One-token-lookahead recursive descent parser for block diagrams. Composite and
// space ids come from db.generateId(); the finished hierarchy goes to db.setHierarchy().
// =====================================================================================

internal fun parseBlock(src: String, db: BlockBuilder) {
  val lexer = tokenize(src)
  val types = lexer.types
  val texts = lexer.texts
  val starts = lexer.starts
  var i = 0

  fun fail(expecting: String): Nothing {
    // an ERROR token gets an empty message, while any other token names what was expected and what
    // was found.
    if (types[i] == T.ERROR) throw syntaxError("block", src, starts[i], "", true)
    throw syntaxError(
      "block", src, starts[i], "Expecting $expecting, got '${TOKEN_NAMES[types[i]]}'"
    )
  }

  // consumes a token of the given type and returns its text
  fun expect(type: Int): String {
    if (types[i] != type) fail("'${TOKEN_NAMES[type]}'")
    // the post-increment returns the current text and then advances past it.
    return texts[i++]
  }

  fun node(): NodeInfo {
    val id = expect(T.NODE_ID)
    return when (types[i]) {
      T.NODE_DSTART -> {
        val dstart = texts[i++]
        val label = expect(T.STR)
        NodeInfo(id, label, dstart + expect(T.NODE_DEND))
      }

      T.BLOCK_ARROW_START -> {
        val dstart = texts[i++]
        val label = expect(T.STR)
        val dirs = ArrayList<String>()
        // at least one DIR is required, and any further DIRs are taken greedily.
        dirs.add(expect(T.DIR))
        while (types[i] == T.DIR) dirs.add(texts[i++])
        NodeInfo(id, label, dstart + expect(T.BLOCK_ARROW_END), dirs)
      }

      else -> NodeInfo(id)
    }
  }

  // a node with optional size; followed by links it becomes the flat chain
  // [node, edge, node, edge, node, ...]
  fun nodeStatement(): Any {
    val baseNode = node()
    // a node without SIZE spans one column.
    val size = if (types[i] == T.SIZE) jsParseInt(texts[i++], 10) else 1.0
    val baseBlock = Block(
      id = baseNode.id,
      type = db.typeStr2Type(baseNode.typeStr),
      label = baseNode.label,
      directions = baseNode.directions,
      widthInColumns = size
    )
    var chain: ArrayList<Block>? = null
    var block = baseBlock
    while (types[i] == T.LINK || types[i] == T.START_LINK) {
      var labelStr = ""
      // this consumes LINK or START_LINK, and the labelled form reads START_LINK LINK_LABEL STR
      // LINK.
      if (types[i++] == T.START_LINK) {
        expect(T.LINK_LABEL)
        labelStr = expect(T.STR)
        expect(T.LINK)
      }
      // in both forms the token just consumed is the LINK, so its text gives the edge style.
      val edgeStr = texts[i - 1]
      val endNode = node()
      val arrowTypeEnd = db.edgeStrToEdgeData(edgeStr)
      val arrowTypeStart = db.edgeStrToEdgeStartData(edgeStr)
      val thickness = db.edgeStrToThickness(edgeStr)
      val stroke = db.edgeStrToPattern(edgeStr)
      // the first link starts the chain with a new Block carrying only id, type, label and
      // directions, so the SIZE value remains on baseBlock alone.
      val next = chain ?: arrayListOf(
        Block(
          id = block.id, type = block.type,
          label = block.label, directions = block.directions
        )
      ).also { chain = it }
      val endBlock = Block(
        id = endNode.id, type = db.typeStr2Type(endNode.typeStr),
        label = endNode.label, directions = endNode.directions
      )
      // the chain's last element is the previous end node, so a --> b --> c yields [a, a-b, b,
      // b-c, c].
      val parentId = next[next.size - 1].id
      val edge = Block(
        id = parentId + "-" + endNode.id,
        label = labelStr,
        directions = endNode.directions,
        type = "edge",
        start = parentId,
        end = endNode.id,
        arrowTypeStart = arrowTypeStart,
        arrowTypeEnd = arrowTypeEnd,
        thickness = thickness,
        pattern = stroke
      )
      next.add(edge)
      next.add(endBlock)
      block = endBlock
    }
    // the result is a List when any link followed, else one Block, and closeDocument and blocksOf
    // accept both.
    return chain ?: block
  }

  // =================================================================================
  // document: BLOCK_DIAGRAM_KEY, statements, EOF
  // =================================================================================

  expect(T.KEY)
  // stack holds the enclosing lists, and list is the one statements are currently added to.
  val stack = ArrayList<OpenFrame>()
  var list: MutableList<Any> = ArrayList()

  while (true) {
    when (types[i]) {
      T.KEY -> {
        i++
        stack.add(OpenFrame(list, null))
        list = ArrayList()
      }

      T.ID_BLOCK -> {
        i++
        if (types[i] != T.NODE_ID) fail("'NODE_ID'")
        // "id-block" opens a composite headed by a node statement
        stack.add(OpenFrame(list, nodeStatement()))
        list = ArrayList()
      }

      T.COLUMNS -> list.add(Block(type = "column-setting", columns = jsParseInt(texts[i++], 10)))

      T.SPACE_BLOCK -> {
        val sizeStr = texts[i++]
        val size = jsParseInt(sizeStr, 10)
        list.add(Block(db.generateId(), "space", "", ArrayList(), null, null, size))
      }

      T.NODE_ID -> list.add(nodeStatement())

      T.CLASSDEF -> {
        i++
        val defId = jsTrim(expect(T.CLASSDEF_ID))
        val body = jsTrim(expect(T.CLASSDEF_STYLEOPTS))
        list.add(Block(id = defId, type = "classDef", css = body))
      }

      T.CLASS -> {
        i++
        val nodes = jsTrim(expect(T.CLASSENTITY_IDS))
        val cls = jsTrim(expect(T.STYLECLASS))
        list.add(Block(id = nodes, type = "applyClass", styleClass = cls))
      }

      T.STYLE -> {
        i++
        val nodes = jsTrim(expect(T.STYLE_ENTITY_IDS))
        val decls = jsTrim(expect(T.STYLE_DEFINITION_DATA))
        list.add(Block(id = nodes, type = "applyStyles", stylesStr = decls))
      }

      T.end -> {
        val frame = if (stack.isNotEmpty()) stack.removeAt(stack.size - 1) else null
        // the check comes before i++, so the error points at the end token itself.
        if (frame == null || list.isEmpty()) fail(STATEMENT_START)
        i++
        val id = db.generateId()
        val children = blocksOf(closeDocument(list))
        val header = frame.header
        val group = when (header) {
          null -> Block(id = id, type = "composite", label = "", children = children)
          is Block -> header.copy().also {
            it.type = "composite"
            it.children = children
          }
          else -> Block(type = "composite", children = children)
        }
        // the enclosing list is restored, so later statements follow the composite at its own
        // level.
        list = frame.list
        list.add(group)
      }

      T.EOF -> {
        // an unclosed frame fails with 'end' listed as expected.
        if (stack.isNotEmpty()) fail("$STATEMENT_START, 'end'")
        if (list.isEmpty()) fail(STATEMENT_START)
        // only the last chain is spliced here, and top-level lists are not flattened as composite
        // children are.
        db.setHierarchy(closeDocument(list))
        return
      }

      else -> fail(if (list.isEmpty()) STATEMENT_START else STATEMENT_START + if (stack.isNotEmpty()) ", 'end'" else ", 'EOF'")
    }
  }
}

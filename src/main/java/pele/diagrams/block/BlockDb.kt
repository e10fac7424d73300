package pele.diagrams.block

import pele.js.jsSplit
import pele.js.jsTrim
import kotlin.math.min

/**
 * In-memory [BlockModel], filled by the parser through [BlockBuilder]. [setHierarchy] turns the
 * parsed statements into the block tree under [root], the [edges] and the [classes]; a block used
 * again merges into its first declaration, which keeps its place.
 */
class BlockDb : BlockModel, BlockBuilder {
  private var titleText: String? = null
  private var ids = 0
  private val blocks = HashMap<String, Block>()
  private val placed = HashSet<String>()
  private val edgeCount = HashMap<String, Int>()

  override var root: Block = Block(id = "root", type = "composite", columns = -1.0, children = ArrayList())
  override val edges: MutableList<Block> = ArrayList()
  override val classes: MutableMap<String, BlockClassDef> = LinkedHashMap()
  override val title: String? get() = titleText
  override val accTitle: String? = null
  override val accDescr: String? = null

  /** The front-matter title. */
  fun setTitle(title: String?) { titleText = title }

  override fun typeStr2Type(typeStr: String?): String = pele.diagrams.block.typeStr2Type(typeStr)
  override fun edgeStrToEdgeData(typeStr: String): String = pele.diagrams.block.edgeStrToEdgeData(typeStr)
  override fun edgeStrToEdgeStartData(typeStr: String): String = pele.diagrams.block.edgeStrToEdgeStartData(typeStr)
  override fun edgeStrToThickness(typeStr: String): String = pele.diagrams.block.edgeStrToThickness(typeStr)
  override fun edgeStrToPattern(typeStr: String): String = pele.diagrams.block.edgeStrToPattern(typeStr)

  /** Ids for anonymous composites and spaces, counted per diagram. */
  override fun generateId(): String = "id-" + (++ids)

  /** The known block with this id, or an unplaced placeholder for a class or style set first. */
  private fun block(id: String): Block =
    blocks.getOrPut(id) { Block(id = id, type = "na", label = id, children = ArrayList()) }

  override fun setHierarchy(statements: List<Any>) {
    // Each call starts from a fresh root, so calling it again does not keep blocks from the last
    // tree.
    root = Block(id = "root", type = "composite", children = ArrayList())
    // Composites push a frame of their own statements; a finished frame hands its children and
    // columns to its parent.
    val stack = arrayListOf(frame(statements, root))
    while (stack.isNotEmpty()) {
      val f = stack[stack.size - 1]
      if (f.at == f.list.size) {
        f.parent.children = f.children
        f.parent.columns = f.columns
        stack.removeAt(stack.size - 1)
        continue
      }
      // The index moves on before the statement is handled, so a composite pushed below resumes
      // this frame at the next statement once its own frame finishes.
      val b = f.list[f.at++]
      when (b.type) {
        "column-setting" -> {}
        "classDef" -> {
          val old = classes[b.id!!]
          // A repeated `classDef` name appends to the styles already declared under it rather than
          // replacing them.
          val styles = ArrayList(old?.styles ?: emptyList())
          val textStyles = ArrayList(old?.textStyles ?: emptyList())
          for (part in jsSplit(b.css ?: "", ",")) {
            val style = jsTrim(part).removeSuffix(";")
            styles.add(style)
            // Only styles mentioning colour get a text style. `fill` is renamed before `color`
            // becomes `fill`, so "fill:#fff,color:#000" adds only "fill:#000".
            if (style.contains("color")) textStyles.add(style.replace("fill", "bgFill").replace("color", "fill"))
          }
          classes[b.id!!] = BlockClassDef(b.id!!, styles, textStyles)
        }
        "applyClass" -> for (id in jsSplit(b.id!!, ",")) {
          val t = block(jsTrim(id))
          // Classes accumulate across statements; the same class applied twice is listed twice.
          t.classes = (t.classes ?: emptyList()) + b.styleClass!!
        }
        "applyStyles" -> for (id in jsSplit(b.id!!, ",")) block(jsTrim(id)).styles = jsSplit(b.stylesStr ?: "", ",")
        "edge" -> {
          val count = (edgeCount[b.id!!] ?: 0) + 1
          edgeCount[b.id!!] = count
          // Prefixing the occurrence count keeps repeated edge ids unique: the first `a` becomes
          // "1-a", the second "2-a".
          b.id = "$count-${b.id}"
          edges.add(b)
        }
        "space" -> {
          // Each column of a wide space is a space block of its own.
          val width = min(b.width ?: 1.0, MAX_SPACES)
          var j = 0
          // The loop runs while j < width, so a fractional width rounds up: 2.5 gives three
          // blocks, "x-0" to "x-2".
          while (j < width) f.children.add(b.copy().also { it.id = "${b.id}-$j"; j++ })
        }
        else -> {
          if (b.id == null) b.id = generateId()
          val id = b.id!!
          if (b.label.isNullOrEmpty()) b.label = if (b.type == "composite") "" else id
          // The first declaration of an id, or a class or style placeholder, is the block kept. A
          // later one only overrides a non-`na` type, a label other than the id, and directions.
          // Its width applies only while the block is unplaced.
          val t = blocks.getOrPut(id) { b }
          if (t !== b) {
            if (b.type != "na") t.type = b.type
            if (b.label != id) t.label = b.label
            if (b.directions != null) t.directions = b.directions
            if (id !in placed) t.widthInColumns = b.widthInColumns
          }
          // A block enters the tree once, at its first placement; later uses only update it.
          if (placed.add(id)) f.children.add(t)
          // When this frame finishes, its children replace those of `t`, including children from
          // an earlier declaration.
          if (b.type == "composite") stack.add(frame(b.children ?: emptyList(), t))
        }
      }
    }
  }
}

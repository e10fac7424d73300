/*
 * Turns the parsed treemap AST into a model: classDef rows become per-class style lists, item rows
 * become flat items with resolved styles, and buildHierarchy nests those items into a node tree by
 * indentation.
 */
package pele.diagrams.treemap

import pele.js.JsRegExp
import pele.js.jsReplace
import pele.js.jsSplit

// AST → model

fun buildHierarchy(items: List<TreemapItem>): List<TreemapNode> {
  val root = mutableListOf<TreemapNode>()
  val stack = mutableListOf<Level>()
  for (item in items) {
    val n = TreemapNode(
      item.name,
      if (item.type == "Leaf") null else mutableListOf(),
    )
    n.classSelector = item.classSelector
    if (item.cssCompiledStyles != null) n.cssCompiledStyles = item.cssCompiledStyles
    if (item.type == "Leaf" && item.value != null) n.value = item.value
    // Pop every open section at the same or deeper indent, so an item at level 2 under stack
    // levels 0 and 2 joins the level-0 section.
    while (stack.isNotEmpty() && stack.last().level >= item.level) stack.removeLast()
    if (stack.isEmpty()) root.add(n) else stack.last().node.children!!.add(n)
    // Only sections are pushed; leaves never take children.
    if (item.type != "Leaf") stack.add(Level(n, item.level))
  }
  return root
}

private val RE_ESCAPED_COMMA = JsRegExp("\\\\,", "g")
private val RE_COMMA = JsRegExp(",", "g")
private val RE_MARK = JsRegExp("§§§", "g")
private val RE_LEADING = JsRegExp("^\\s+", "g")
private val RE_INDENT = JsRegExp("\\n\\s+", "g")

fun buildTreemap(ast: TreemapAst, title: String?): TreemapModel {
  val classes = LinkedHashMap<String, MutableList<String>>()
  for (c in ast.treemapRows.filterIsInstance<ClassDefAst>()) {
    // mask escaped commas so they survive turning the other commas into ';' separators
    val styleStr = (c.styleText ?: "")
      .jsReplace(RE_ESCAPED_COMMA, "§§§").jsReplace(RE_COMMA, ";").jsReplace(RE_MARK, ",")
    // Repeated classDef lines for one name append to the same list.
    val arr = classes.getOrPut(c.className) { mutableListOf() }
    styleStr.jsSplit(";").forEach { s -> arr.add(s) }
  }
  val items = ast.treemapRows.filterIsInstance<TreemapRowAst>().map { d ->
    val styles = d.item.classSelector.let { if (!it.isNullOrEmpty()) classes[it] else null }
    TreemapItem(
      d.indent ?: 0.0,
      d.item.name,
      if (d.item is LeafAst) "Leaf" else "Section",
      (d.item as? LeafAst)?.value,
      d.item.classSelector,
      if (styles != null && styles.isNotEmpty()) styles else null,
    )
  }
  // The AST's title is used unless it is null or empty; otherwise the given one is used.
  return TreemapModel(
    "treemap",
    if (!ast.title.isNullOrEmpty()) ast.title else title,
    ast.accTitle?.takeIf { it.isNotEmpty() }?.jsReplace(RE_LEADING, ""),
    ast.accDescr?.takeIf { it.isNotEmpty() }?.jsReplace(RE_INDENT, "\n"),
    buildHierarchy(items),
    classes,
  )
}

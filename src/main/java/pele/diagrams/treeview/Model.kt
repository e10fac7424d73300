/*
 * Turns tree view source into a display model. readTreeView first rewrites box-drawing characters,
 * then parses the plain text, and maps any parse error back to its position in the original
 * source. buildTreeView then feeds each parsed node into a fresh TreeViewDb through populate, in
 * source order, and reads the db's root and count only after that. It also picks a title and
 * cleans the accessibility text.
 */
package pele.diagrams.treeview

import pele.PeleError
import pele.PeleErrorInfo
import pele.js.JsRegExp
import pele.js.jsReplace
import pele.js.jsSlice
import pele.locate

/**
 * RE_LEADING removes leading whitespace from accTitle; RE_INDENT turns each newline plus the
 * indentation after it into a bare newline in accDescr.
 */
private val RE_LEADING = JsRegExp("^\\s+", "g")
private val RE_INDENT = JsRegExp("\\n\\s+", "g")

// Populate the tree database from parsed nodes
public fun populate(ast: TreeViewAst, db: TreeViewDb) {
  for (node in ast.nodes) {
    // A node with no indentation token is treated as depth 0.
    val depth = node.indent ?: 0.0
    var nodeName = node.name
    // Names ending with / are directories
    val isDirectory = nodeName.endsWith("/")
    if (isDirectory) {
      // Drops the trailing slash, so "src/" is stored as "src" with type directory.
      nodeName = nodeName.jsSlice(0, -1)
    }
    // A null icon means there was no annotation, so it stays null; an empty `icon()` becomes
    // "none" and is not dropped.
    val rawIcon = node.iconAnnotation
    db.addNode(
        level = depth,
        name = nodeName,
        nodeType = if (isDirectory) "directory" else "file",
        cssClass = if (node.classAnnotation.isNullOrEmpty()) null else node.classAnnotation,
        icon = if (rawIcon == null) null else if (rawIcon.isNotEmpty()) rawIcon else "none",
        description = if (node.descAnnotation.isNullOrEmpty()) null else node.descAnnotation,
    )
  }
}

// Parse Pele Tree View source text
public fun readTreeView(source: String): TreeViewAst {
  // Pre-process to convert box-drawing characters to plain text
  val processed = preprocessBoxDrawing(source)
  val text = processed.text
  val lineMap = processed.lineMap
  val columns = processed.columns
  return try {
    parseTreeView(text)
  } catch (e: PeleError) {
    // If preprocessing changed nothing, the error's positions already refer to the source, so it
    // is rethrown as is.
    if (text == source) throw e
    // Remap error positions back to original source
    val originalLine = lineMap[e.line] ?: throw e
    val colTransform = columns[e.line]
    // A column of 0 carries no column. Otherwise it is made 0-based and passed through that line's
    // transform, or kept if the line has none; for example, column 5 becomes offset 4.
    val column = if (e.column > 0) colTransform?.invoke(e.column - 1) ?: (e.column - 1) else 0
    // locate recomputes line, column and snippet from an absolute offset: the original line's
    // start from lineStart plus the mapped column.
    val position = locate(source, lineStart(source, originalLine) + column)
    // Only the first line of the message has its line number rewritten; the rest keeps its text,
    // but the processed snippet is swapped for the original one.
    val firstLine = if (e.message.contains('\n')) e.message.indexOf('\n') else e.message.length
    val rest = e.message.jsSlice(firstLine)
    var message = e.message.jsSlice(0, firstLine)
    message = remapErrorLines(message, mapOf(e.line to position.line))
    if (e.snippet.isNotEmpty()) {
      message += rest.replaceFirst(e.snippet, position.snippet)
    } else {
      message += rest
    }
    throw PeleError(
        message,
        e.code,
        PeleErrorInfo(e.type, line = position.line, column = if (e.column > 0) position.column else 0,
            snippet = if (e.snippet.isNotEmpty()) position.snippet else ""),
    )
  }
}

// Build a tree view object from AST
public fun buildTreeView(ast: TreeViewAst, title: String?): TreeViewModel {
  val db = TreeViewDb()
  populate(ast, db)
  return TreeViewModel(
      type = "treeView",
      title = if (ast.title.isNullOrEmpty()) title else ast.title,
      accTitle = if (ast.accTitle.isNullOrEmpty()) null else ast.accTitle!!.jsReplace(RE_LEADING, ""),
      accDescr = if (ast.accDescr.isNullOrEmpty()) null else ast.accDescr!!.jsReplace(RE_INDENT, "\n"),
      root = db.root,
      count = db.count,
  )
}

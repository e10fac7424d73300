/*
 * Defines the tree view tokens and a parser built on Reader that produces a TreeViewAst. Token
 * kinds are positions in TREEVIEW_TOKENS, so parseTreeView's numeric checks depend on that list's
 * order. Parsing needs the treeView-beta keyword first, then any accessibility or title
 * statements, then one node per line. Each node has optional indentation, a quoted or bare name,
 * and trailing annotations. Bare names use matchBareName, which ends a name just before whitespace
 * that starts an annotation.
 */
package pele.diagrams.treeview

import pele.diagrams.common.Reader
import pele.diagrams.common.TokenType
import pele.diagrams.common.accDescr
import pele.diagrams.common.accDescrValue
import pele.diagrams.common.accTitleValue
import pele.diagrams.common.ACC_TITLE
import pele.diagrams.common.keyword
import pele.diagrams.common.titleBefore
import pele.diagrams.common.titleValue
import pele.diagrams.common.tokenize
import pele.js.JsRegExp
import pele.js.charCodeAt
import pele.js.jsSubstring
import pele.js.jsTrim
import pele.util.isBlank

// Does an annotation (`##`, `icon(`, or `:::` followed by a class name)
// begin at this offset?
private fun annotationAt(src: String, at: Int): Boolean {
  // `##` and `icon(` always count; `:::` counts only when blanks and then an ASCII letter or
  // underscore follow (codes 65..90, 97..122, 95), so "a ::: 1" is not a class.
  if (src.startsWith("##", at) || src.startsWith("icon(", at)) return true
  if (!src.startsWith(":::", at)) return false
  var index = at + 3
  while (src.charCodeAt(index).isBlank()) index++
  val code = src.charCodeAt(index)
  return code in 65..90 || code in 97..122 || code == 95
}

// A bare name runs to end of line, stopping at whitespace-prefixed
// annotations so `README.md ::: highlight` keeps its class
private fun matchBareName(src: String, at: Int, previous: Int): Int {
  val first = src.charCodeAt(at)
  // A name can't start with a blank, CR, LF or a quote, since quoted names belong to QUOTED_NAME;
  // -1 reports no match.
  if (first.isBlank() || first == 10 || first == 13 || first == 34 || first == 39) return -1
  if (src.startsWith(":::", at) || src.startsWith("icon(", at) || src.startsWith("##", at)) return -1
  var index = at + 1;
  while (index < src.length) {
    val code = src.charCodeAt(index)
    if (code == 10 || code == 13) break
    if (!code.isBlank()) {
      index++;
      continue
    }
    // On whitespace, skip the whole run and look past it: if an annotation starts there, the name
    // ends before the run; if not, the run is part of the name. In "README.md ::: highlight" the
    // name ends at index 9.
    var look = index
    while (src.charCodeAt(look).isBlank()) look++
    if (annotationAt(src, look)) break
    index = look
  }
  return index
}

// Token definitions
private val BARE_NAME = TokenType(
    "BARE_NAME",
    JsRegExp(
        """(?!:::|icon\(|##)[^ \t\n\r"'](?:(?![ \t]+:::[ \t]*[A-Za-z_]|[ \t]+icon\(|[ \t]+##)[^\n\r])*""",
        "y",
    ),
    match = ::matchBareName,
)

/**
 * The order here is the kind numbering: 0 keyword, 1 accDescr, 2 accTitle, 3 title, 4 class, 5
 * icon, 6 desc, 7 indentation, 8 quoted, 12 bare name; reordering breaks parseTreeView.
 * Annotations, which include their leading blanks, come before INDENTATION and WS.
 */
public val TREEVIEW_TOKENS: List<TokenType> = listOf(
    keyword("treeView-beta").copy(longer = listOf(BARE_NAME)),
    accDescr(),
    ACC_TITLE,
    titleBefore("(?!%%)[^\\n\\r]"),
    TokenType("CLASS_ANNOTATION", JsRegExp("[ \\t]+:::[ \\t]*[A-Za-z_][\\w-]*", "y")),
    TokenType("ICON_ANNOTATION", JsRegExp("[ \\t]+icon\\([\\w-]*(?::[\\w-]+)?\\)", "y")),
    TokenType("DESC_ANNOTATION", JsRegExp("[ \\t]+##[^\\n\\r]*", "y")),
    TokenType("INDENTATION", JsRegExp("[ \\t]{1,}", "y")),
    TokenType("QUOTED_NAME", JsRegExp("\"[^\"]*\"|'[^']*'", "y")),
    TokenType("WS", JsRegExp("[ \\t]+", "y"), hidden = true),
    TokenType("ML_COMMENT", JsRegExp("\\%\\%[^\\n]*", "y"), hidden = true),
    TokenType("NL", JsRegExp("\\r?\\n", "y"), hidden = true),
    BARE_NAME
)

/**
 * Returns the same string when there are no trailing blanks.
 */
private fun trimBlanksEnd(text: String): String {
  var end = text.length
  while (end > 0 && text.charCodeAt(end - 1).isBlank()) end--
  return if (end == text.length) text else text.substring(0, end)
}

/**
 * Maps a token's text by rule name; unknown rules give null. For "  ::: hl " it trims to "::: hl",
 * cuts to " hl" and trims to "hl"; " icon(fa:x)" gives "fa:x", and "icon()" gives "".
 */
public fun convertValue(rule: String, input: String): Any? =
  when (rule) {
    "BARE_NAME" -> trimBlanksEnd(input)
    "INDENTATION" -> input.length.toDouble()
    // The full literal, quotes included, then unwrapped past the first and
    // last characters
    "QUOTED_NAME" -> input.jsSubstring(1, input.length - 1)
    "CLASS_ANNOTATION" -> input.jsTrim().jsSubstring(3).jsTrim()
    // Strips `icon(` and the closing parenthesis
    "ICON_ANNOTATION" -> input.jsTrim().let { it.jsSubstring(5, it.length - 1) }
    // Drops the `##` marker and the surrounding whitespace
    "DESC_ANNOTATION" -> input.jsTrim().jsSubstring(2).jsTrim()
    else -> null
  }

// Parse Pele Tree View source text
public fun parseTreeView(src: String): TreeViewAst {
  val r = Reader(tokenize(src, TREEVIEW_TOKENS, "treeView"), TREEVIEW_TOKENS, "treeView")
  val ast = TreeViewAst()
  // Token kinds are indexes into TREEVIEW_TOKENS; -1 marks the end of input
  r.expect(0)
  // Header statements may come in any order and repeat; the last of each kind wins.
  loop@ while (true) {
    when {
      r.kind == 1 -> ast.accDescr = accDescrValue(r.take())
      r.kind == 2 -> ast.accTitle = accTitleValue(r.take())
      r.kind == 3 -> ast.title = titleValue(r.take())
      else -> break@loop
    }
  }
  while (r.kind != -1) {
    val node = TreeNodeAst(name = "")
    if (r.kind == 7) {
      // The indent is the length of the whitespace, so a tab counts the same as one space.
      node.indent = r.take().length.toDouble()
    }
    if (r.kind == 8) {
      val text = r.take()
      node.name = text.jsSubstring(1, text.length - 1)
    } else if (r.kind == 12) {
      node.name = trimBlanksEnd(r.take())
    } else {
      r.fail("a name")
    }
    // Annotations may come in any order; a repeated kind overwrites the earlier value.
    while (true) {
      when (r.kind) {
        4 ->
          node.classAnnotation = convertValue("CLASS_ANNOTATION", r.take()) as String
        5 ->
          node.iconAnnotation = convertValue("ICON_ANNOTATION", r.take()) as String
        6 ->
          node.descAnnotation = convertValue("DESC_ANNOTATION", r.take()) as String
        else -> break
      }
    }
    // Nodes stay flat in source order; only the indent is recorded, and nesting is not built here.
    ast.nodes.add(node)
  }
  return ast
}

/*
 * Turns textual shape and edge tokens into named kinds, and gathers parsed statements into a
 * Frame. Shape brackets map through a fixed table, and anything unknown falls back to "na". An
 * edge string is read for its last character (end arrowhead), its first character (start
 * arrowhead), "==" (thickness) and ".-" (pattern). frame flattens nested statement lists and takes
 * the column count from the first column-setting statement. It starts the cursor at 0 with no
 * children.
 */
package pele.diagrams.block

import pele.js.jsSlice
import pele.js.jsTrim

internal const val MAX_SPACES = 100000.0

fun typeStr2Type(typeStr: String?): String =
  when (typeStr) {
    "[]" -> "square"
    "()" -> "round"
    "(())" -> "circle"
    ">]" -> "rect_left_inv_arrow"
    "{}" -> "diamond"
    "{{}}" -> "hexagon"
    "([])" -> "stadium"
    "[[]]" -> "subroutine"
    "[()]" -> "cylinder"
    "((()))" -> "doublecircle"
    "[//]" -> "lean_right"
    "[\\\\]" -> "lean_left"
    "[/\\]" -> "trapezoid"
    "[\\/]" -> "inv_trapezoid"
    "<[]>" -> "block_arrow"
    else -> "na"
  }

/**
 * Only the trimmed last character decides, e.g. "-->" gives "arrow_point" and "---" gives "".
 */
fun edgeStrToEdgeData(typeStr: String): String =
  when (typeStr.jsTrim().jsSlice(-1)) {
    "x" -> "arrow_cross"
    ">" -> "arrow_point"
    "o" -> "arrow_circle"
    else -> ""
  }

fun edgeStrToEdgeStartData(typeStr: String): String =
  when (typeStr.jsTrim().take(1)) {
    "x" -> "arrow_cross"
    "<" -> "arrow_point"
    "o" -> "arrow_circle"
    else -> "arrow_open"
  }

fun edgeStrToThickness(typeStr: String): String =
  if (typeStr.contains("==")) "thick" else "normal"

fun edgeStrToPattern(typeStr: String): String =
  if (typeStr.contains(".-")) "dotted" else "solid"

private fun flat(statements: List<Any?>): List<Block> = buildList {
  // Only one level is flattened; each non-list element is cast straight to Block.
  for (s in statements) when (s) {
    is List<*> -> @Suppress("UNCHECKED_CAST") addAll(s as List<Block>)
    else -> add(s as Block)
  }
}

internal fun frame(statements: List<Any?>, parent: Block): Frame {
  val list = flat(statements)
  var columns = -1.0
  // A missing setting or a null columns value leaves -1 as the column count.
  for (b in list) if (b.type == "column-setting") { columns = b.columns ?: -1.0; break }
  return Frame(list, 0, parent, mutableListOf(), columns)
}

package pele.text

import pele.MathMarkup

/** A run of text in one inline style with its measured width. [icon] and [math] mark spans that carry an icon glyph or
 *  math markup instead of plain text. */
data class Span(var text: String, var style: Int, val icon: String? = null, val math: MathMarkup? = null, var width: Double)

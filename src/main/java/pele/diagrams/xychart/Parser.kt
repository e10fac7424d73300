package pele.diagrams.xychart

import pele.js.jsNumber
import pele.js.jsTrim
import pele.syntaxError

/**
 * Flag table indexed by token type, covering 0 to 33. flag() returns -1 when the index is out of
 * range.
 */
private fun flags(vararg v: Int): ByteArray { val b = ByteArray(34); v.forEach { b[it] = 1 }; return b }

private fun ByteArray.flag(i: Int): Int = if (i >= 0 && i < size) this[i].toInt() else -1

private fun List<Int>.typeAt(k: Int): Int = if (k >= 0 && k < size) this[k] else -1

// Tokens that end a statement.
private val EOL = flags(2, 32, 33)

// Tokens that join into an unquoted text.
private val WORD = flags(29, 31, 20, 22, 24, 25, 28, 26, 30, 27)

/** Parses an XY chart definition into [db]. */
internal fun parseXyChart(src: String, db: XyChartDb) {
  val tk = tokenize(src)
  val types = tk.types
  val texts = tk.texts
  val starts = tk.starts
  val i = IntRef(0)

  // Header: blank lines, the chart keyword and an optional orientation
  while (true) {
    // Repeated, so blank lines and more than one chart keyword are accepted before the first
    // statement.
    while (EOL.flag(types.typeAt(i.i)) == 1) i.i++
    if (types.typeAt(i.i) != 9) break
    i.i++
    if (types.typeAt(i.i) == 10) db.setOrientationValue(texts[i.i++])
  }

  // Statements until end of input
  while (types.typeAt(i.i) != 0) {
    val t = types.typeAt(i.i++)
    when (t) {
      // The title runs to the end of its joined text.
      3 -> db.setDiagramTitle(jsTrim(readText(i, texts, types, src, starts).text)) // title
      4 -> db.setAccTitleText(jsTrim(expect(i, texts, types, src, starts, 5))) // accTitle
      6 -> db.setAccDescriptionText(jsTrim(expect(i, texts, types, src, starts, 7))) // accDescr
      // The lexer already emitted the type-8 text, which is now the previous token.
      8 -> db.setAccDescriptionText(jsTrim(texts[i.i - 1])) // multi-line accDescr
      11, 12 -> { // x-axis, y-axis
        // An axis title is optional. A band list is allowed only on the x-axis.
        var title: XyText? = if (types.typeAt(i.i).isText()) readText(i, texts, types, src, starts) else null
        if (t == 11 && types.typeAt(i.i) == 17) {
          val categories = ArrayList<XyText>()
          do { i.i++; categories.add(readText(i, texts, types, src, starts)) }
          while (types.typeAt(i.i) == 23)
          expect(i, texts, types, src, starts, 18)
          db.setXAxisBand(categories)
        } else if (types.typeAt(i.i) == 16 || title == null) {
          val (min, max) = readRange(i, texts, types, src, starts)
          if (t == 11) db.setXAxisRangeData(min, max) else db.setYAxisRangeData(min, max)
        }
        if (t == 11) db.setXAxisTitle(title ?: XyText("", "text"))
        else db.setYAxisTitle(title ?: XyText("", "text"))
      }
      14, 15 -> { // line, bar
        // A bracket right away means no title
        val title = if (types.typeAt(i.i) == 17) XyText("", "text") else readText(i, texts, types, src, starts)
        val data = readPoints(i, texts, types, src, starts)
        if (t == 14) db.setLineData(title, data) else db.setBarData(title, data)
      }
      else -> {
        // Steps back so the error reports the offending token.
        i.i--
        fail(i, src, starts, types,
          "'title', 'X_AXIS', 'Y_AXIS', 'LINE', 'BAR', 'acc_title', 'acc_descr', 'acc_descr_multiline_value'")
      }
    }
    // Skip line ends between statements
    while (EOL.flag(types.typeAt(i.i)) == 1) i.i++
  }
}

private class IntRef(var i: Int)

private fun fail(i: IntRef, src: String, starts: List<Int>, types: List<Int>, expected: String): Nothing {
  val t = types.typeAt(i.i)
  /**
   * Type 1 is a lexer stop, reported with an empty message.
   */
  if (t == 1) throw syntaxError("xychart", src, starts[i.i], "", true)
  throw syntaxError("xychart", src, starts[i.i], "Expecting $expected, got '${TOKEN_NAMES[t]}'")
}

private fun expect(i: IntRef, texts: List<String>, types: List<Int>, src: String, starts: List<Int>, type: Int): String {
  if (types.typeAt(i.i) != type) fail(i, src, starts, types, "'${TOKEN_NAMES[type]}'")
  return texts[i.i++]
}

private fun Int.isText(): Boolean = this == 19 || WORD.flag(this) == 1

/** Reads a quoted string, or a run of word tokens joined together. */
private fun readText(i: IntRef, texts: List<String>, types: List<Int>, src: String, starts: List<Int>): XyText {
  if (!types.typeAt(i.i).isText()) fail(i, src, starts, types, "'STR', 'ALPHA', 'NUM'")
  var s = texts[i.i++]
  // Quoted strings stand alone. Other texts absorb the following word tokens with no separator,
  // e.g. "a", "-", "b" becomes "a-b".
  if (types.typeAt(i.i - 1) != 19) while (WORD.flag(types.typeAt(i.i)) == 1) s += texts[i.i++]
  return XyText(s, "text")
}

/** Reads a `min --> max` range. */
private fun readRange(i: IntRef, texts: List<String>, types: List<Int>, src: String, starts: List<Int>): Pair<Double, Double> {
  val n0 = jsNumber(expect(i, texts, types, src, starts, 16))
  expect(i, texts, types, src, starts, 13)
  // Bounds are not checked for order.
  return n0 to jsNumber(expect(i, texts, types, src, starts, 16))
}

/** Reads a bracketed, comma-separated list of numbers, each with an optional quoted label. */
private fun readPoints(i: IntRef, texts: List<String>, types: List<Int>, src: String, starts: List<Int>): List<DataPoint> {
  val out = ArrayList<DataPoint>()
  expect(i, texts, types, src, starts, 17)
  while (true) {
    val x = jsNumber(expect(i, texts, types, src, starts, 16))
    // Optional quoted label after the value
    val label = if (types.typeAt(i.i) == 19) texts[i.i++] else ""
    out.add(DataPoint(x, label))
    if (types.typeAt(i.i) != 23) break
    i.i++
  }
  expect(i, texts, types, src, starts, 18)
  return out
}

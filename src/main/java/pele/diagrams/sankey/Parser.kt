package pele.diagrams.sankey

import pele.inputOffset
import pele.replacements
import pele.syntaxError
import pele.js.JsRegExp
import pele.js.charCodeAt
import pele.js.jsParseFloat
import pele.js.jsReplace
import pele.js.jsReplaceAll
import pele.js.jsSlice
import pele.js.jsTrim
import pele.js.jsTrimStart
import pele.text.decodeEntities

private val RE_LINE_BREAKS = JsRegExp("[\\n\\r]+", "g")
private val RE_INVALID_XML = JsRegExp("[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f\\ud800-\\udfff\ufffe\uffff]", "u")

// Whitespace other than line breaks (\s minus \n\r).
private fun isBlank(c: Int): Boolean =
  when (c) {
    0x0A, 0x0D -> false
    else -> when { c < 0x80 -> c == 0x20 || c == 0x09 || c == 0x0B || c == 0x0C
      else -> c == 0xA0 || c == 0x1680 || c in 0x2000..0x200A || c == 0x2028 || c == 0x2029 ||
        c == 0x202F || c == 0x205F || c == 0x3000 || c == 0xFEFF }
  }

// Drop trailing whitespace and unquoted whitespace at row edges, recording the cuts in `edits`
// as [start, end, 0] deletions.
private fun trimRows(text: String, edits: MutableList<IntArray>): String {
  var end = text.length
  while (end > 0 && isBlank(charCodeAt(text, end - 1))) end--
  var out = ""; var kept = 0; var quoted = false; var i = 0
  while (i < end) {
    val ch = charCodeAt(text, i)
    // Inside quotes nothing is trimmed; a doubled quote is skipped as a pair so it does not end
    // the field.
    if (quoted) { if (ch == 0x22) { if (charCodeAt(text, i + 1) == 0x22) i += 1 else quoted = false }; i += 1; continue }
    if (ch == 0x22) { quoted = true; i += 1; continue }
    if (isBlank(ch)) {
      var j = i + 1
      while (isBlank(charCodeAt(text, j))) j += 1
      val p = charCodeAt(text, i - 1)
      val np = charCodeAt(text, j)
      // Cut blanks at the start of input, before a line break, or right after a line break unless
      // a comma follows, which would leave an empty field.
      if (i == 0 || np == 0x0A || np == 0x0D || (p == 0x0A || p == 0x0D) && np != 0x2C) {
        out += jsSlice(text, kept, i); edits.add(intArrayOf(i, j, 0)); kept = j
      }
      i = j
      continue
    }
    i += 1
  }
  // Trailing blanks are recorded as a final deletion so offsets can be mapped back.
  if (end < text.length) edits.add(intArrayOf(end, text.length, 0))
  return out + jsSlice(text, kept, end)
}

// Collapse newline runs to a single \n and trim the edges; `steps` receives the edits made.
fun prepareTextForParsing(text: String, steps: MutableList<List<IntArray>>? = null): String {
  val edits = mutableListOf<IntArray>()
  val rows = trimRows(text, edits)
  val collapsed = jsReplace(rows, RE_LINE_BREAKS, "\n")
  val trimmed = jsTrim(collapsed)
  if (steps != null) {
    val lead = collapsed.length - jsTrimStart(collapsed).length
    // The three edit lists are kept in the order they were applied, which inputOffset relies on to
    // undo them.
    steps.add(edits); steps.add(replacements(rows, RE_LINE_BREAKS, 1))
    steps.add(listOf(intArrayOf(0, lead, 0), intArrayOf(lead + trimmed.length, collapsed.length, 0))) // trim
  }
  return trimmed
}

// Parse the sankey rows in `src` into `db`; errors are reported against the original `source`.
fun parseSankey(src: String, db: SankeyDb, source: String = src) {
  val tokens = tokenize(src)
  val types = tokens.types
  val texts = tokens.texts
  val starts = tokens.starts
  var i = 0
  val error = {
    at: Int, detail: String -> // map the offset back to the original text; an offset at the end maps past the last char
      val steps = mutableListOf<List<IntArray>>()
      if (source != src) prepareTextForParsing(source, steps)
      val offset = if (at > 0 && at >= src.length) inputOffset(steps, src.length - 1) + 1 else inputOffset(steps, at)
      syntaxError("sankey", source, offset, detail)
  }
  val fail = {
    expected: String -> // name the offending token, or the one before it if the lexer got stuck
      val t = types[i]; val got = if (t == 1) TOKEN_NAMES[types[i - 1]] else TOKEN_NAMES[t]; throw error(starts[i], "Expecting $expected, got '$got'")
  }
  val expect = {
    type: Int, also: String -> if (types[i] != type) fail("'${TOKEN_NAMES[type]}'$also"); i++ // returns the consumed token's index
  }
  val field = {
    when { types[i] == 6 -> texts[i++]; types[i] == 5 -> { i++; if (types[i] != 7) fail("'ESCAPED_TEXT'"); texts[i++].also { expect(5, "") } }; else -> fail("'DQUOTE', 'NON_ESCAPED_TEXT'") }
  }
  val name = {
    val start = starts[i] // start of the raw field the name is taken from
    val text = jsReplaceAll(jsTrim(field()), "\"\"", "\"")
    if (RE_INVALID_XML.test(decodeEntities(text))) throw error(start, "Invalid XML character in node name")
    text
  }
  expect(2, "") // SANKEY
  expect(3, "") // NEWLINE
  unitLine@ while (true) {
    val from = name()
    expect(4, ", 'NEWLINE', 'EOF'") // COMMA
    val to = name()
    expect(4, ", 'NEWLINE', 'EOF'") // COMMA
    val start = starts[i] // start of the raw value text
    val value = jsParseFloat(field())
    // jsParseFloat reads a leading number, so "12abc" gives 12, while empty or non-numeric text
    // gives NaN and is rejected.
    if (!value.isFinite()) throw error(start, "Expecting a number")
    val sourceNode = db.findOrCreateNode(from)
    val targetNode = db.findOrCreateNode(to)
    db.addLink(sourceNode, targetNode, value)
    // A row not followed by NEWLINE ends the loop; the EOF and $end checks below judge what
    // remains.
    when { types[i] == 3 -> i += 1; else -> break@unitLine } // NEWLINE
  }
  if (types[i] == 8) i += 1 // EOF
  if (types[i] != 0) fail("'NEWLINE', 'EOF'") // $end
}

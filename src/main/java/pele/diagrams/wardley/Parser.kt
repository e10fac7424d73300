/*
 * Defines the token set for Wardley diagrams and a recursive-descent parser that turns source text
 * into a WardleyAst. The source is first split by tokenize using WARDLEY_TOKENS. A Reader then
 * walks the token kinds by index, and parseWardley chooses a branch from the kind of each
 * statement's first token. Each branch consumes its tokens through the small parse helpers and
 * ends with parseEndOfLine, so every statement must stand on its own line. The numeric kinds in
 * the parser are positions in WARDLEY_TOKENS, so inserting or reordering entries there would shift
 * every kind the parser checks.
 */
package pele.diagrams.wardley

import pele.diagrams.common.ACC_TITLE
import pele.diagrams.common.DIRECTIVE
import pele.diagrams.common.NEWLINE
import pele.diagrams.common.Reader
import pele.diagrams.common.SINGLE_LINE_COMMENT
import pele.diagrams.common.STRING
import pele.diagrams.common.TITLE
import pele.diagrams.common.TokenType
import pele.diagrams.common.WHITESPACE
import pele.diagrams.common.YAML
import pele.diagrams.common.accDescr
import pele.diagrams.common.accDescrValue
import pele.diagrams.common.accTitleValue
import pele.diagrams.common.stringValue
import pele.diagrams.common.titleValue
import pele.diagrams.common.tokenize
import pele.js.JsRegExp
import pele.js.charCodeAt
import pele.js.jsNumber
import pele.js.jsParseInt
import pele.js.jsSubstring
import pele.js.jsTrim

/**
 * Returns the index of the first character at or after `from` whose code is outside 48..57; for
 * "12.5" and from 0 it returns 2, and for a non-digit start it returns `from` unchanged.
 */
private fun digits(src: String, from: Int): Int {
  var i = from
  var c = src.charCodeAt(i)
  while (c >= 48 && c <= 57) { // '0'..'9'
    i += 1
    c = src.charCodeAt(i)
  }
  return i
}

/**
 * A stateful function that matches a decimal number "digits.digits" starting at `p`. The end of the
 * integer run is cached between calls; it returns the end of the match, or -1 if there is none.
 */
private fun numberScanner(): (String, Int, Int) -> Int {
  // `from` and `end` keep the last scanned integer run [from, end), shared across calls to the
  // returned lambda.
  var from = 0
  var end = 0
  return { src, p, i ->
    if (p < from || p >= end) {
      from = p
      end = digits(src, p)
    }
    var stop = -1
    // `end != p` requires at least one integer digit; for "3.14" at 0, end is 1, '.' follows,
    // afterFraction is 4 > 2, so the match ends at 4, while "3." yields afterFraction 2 and
    // returns -1.
    if (end != p && src.charCodeAt(end) == 46) { // '.'
      val afterFraction = digits(src, end + 1)
      if (afterFraction > end + 1) stop = afterFraction
    }
    stop
  }
}

// `->` arrow.
private val ARROW = TokenType("ARROW", JsRegExp("->", "y"), first = "-")

/**
 * Link arrow, including the flow arrows with a quoted label (`+'...'>` and the like).
 */
private val LINK_ARROW =
  TokenType("LINK_ARROW", JsRegExp("-->|-\\.->|>|\\+'[^']*'<>|\\+'[^']*'<|\\+'[^']*'>", "y"), first = "->+")

/**
 * The Wardley tokenizer. The parser refers to each token type by its index in this list.
 */
val WARDLEY_TOKENS: List<TokenType> = listOf(
  // Punctuation
  TokenType("[", "["),
  TokenType(",", ","),
  TokenType("]", "]"),
  TokenType("@", "@"),
  TokenType("/", "/"),
  TokenType("(", "("),
  TokenType(")", ")"),
  TokenType("-", "-", longer = listOf(ARROW, LINK_ARROW, YAML)),
  TokenType("{", "{"),
  TokenType("}", "}"),
  TokenType(
    "WARDLEY_NUMBER",
    JsRegExp("[0-9]+\\.[0-9]+", "y"),
    first = "0123456789",
    scanner = ::numberScanner
  ),
  ARROW,
  TokenType("LINK_PORT", JsRegExp("\\+<>|\\+>|\\+<", "y"), first = "+"),
  LINK_ARROW,
  TokenType("LINK_LABEL", JsRegExp(";[^\\n\\r]+", "y"), first = ";"),
  TokenType("STRATEGY", JsRegExp("(?:build|buy|outsource|market)(?![\\w-])", "y"), first = "bom"),
  // Statement keywords.
  word("KW_WARDLEY", "wardley-beta"),
  word("KW_SIZE", "size"),
  word("KW_EVOLUTION", "evolution"),
  word("KW_ANCHOR", "anchor"),
  word("KW_COMPONENT", "component"),
  word("KW_LABEL", "label"),
  word("KW_INERTIA", "inertia"),
  word("KW_EVOLVE", "evolve"),
  word("KW_PIPELINE", "pipeline"),
  word("KW_NOTE", "note"),
  word("KW_ANNOTATIONS", "annotations"),
  word("KW_ANNOTATION", "annotation"),
  word("KW_ACCELERATOR", "accelerator"),
  word("KW_DEACCELERATOR", "deaccelerator"),
  // A name may contain spaces or tabs between its words; the leading lookahead keeps the title
  // and accessibility statements out.
  TokenType(
    "NAME_WITH_SPACES",
    JsRegExp(
      "(?!title\\s|accTitle|accDescr)[A-Za-z](?:[A-Za-z0-9_()&]|-(?!>))*" +
        "(?:[ \\t]+[A-Za-z(](?:[A-Za-z0-9_()&]|-(?!>))*)*",
      "y"
    ),
    first = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
  ),
  TokenType("WS", JsRegExp("[ \\t]+", "y"), hidden = true, first = "\t "),
  accDescr(),
  ACC_TITLE,
  TITLE,
  TokenType("INT", JsRegExp("0|[1-9][0-9]*(?!\\.)", "y"), first = "0123456789"),
  STRING,
  TokenType(
    "ID",
    JsRegExp("[\\w]([-\\w]*\\w)?", "y"),
    first = "_0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
  ),
  NEWLINE,
  WHITESPACE,
  YAML,
  DIRECTIVE,
  SINGLE_LINE_COMMENT,
)

// A keyword ends where a word does, so a name that merely starts with one ("notes") stays a name.
private fun word(name: String, text: String): TokenType =
  TokenType(name, JsRegExp(text + "(?![\\w-])", "y"), first = text[0].toString())

/**
 * Statements may come in any order; size, evolution and the title fields are overwritten by a
 * later statement of the same kind, while the list statements append in source order.
 */
fun parseWardley(src: String): WardleyAst {
  val r = Reader(tokenize(src, WARDLEY_TOKENS, "wardley"), WARDLEY_TOKENS, "wardley")
  val ast = WardleyAst()
  // Kind 38 is NEWLINE, so blank lines before the header are allowed, but the first real token
  // must be `wardley-beta`.
  while (r.at(38)) r.i++ // skip leading line breaks
  r.expect(16) // KW_WARDLEY
  while (true) {
    if (r.at(-1)) break // end of input
    when (r.kind) {
      38 -> { // NEWLINE
        r.i++
      }
      17 -> { // KW_SIZE
        r.i++
        val size = parsePair(r) { parseInt(r) }
        parseEndOfLine(r)
        ast.size = SizeAst(size.first, size.second)
      }
      18 -> { // KW_EVOLUTION
        r.i++
        val stages = mutableListOf(parseStage(r))
        r.expect(11) // ARROW
        stages.add(parseStage(r))
        // The required ARROW before the loop means an evolution axis has at least two stages, as
        // in `evolution Genesis -> Custom -> Product`.
        while (r.accept(11)) stages.add(parseStage(r))
        parseEndOfLine(r)
        ast.evolution = EvolutionAst(stages)
      }
      19 -> { // KW_ANCHOR
        r.i++
        val name = parseName(r)
        // Anchor coordinates must be WARDLEY_NUMBER tokens: `[0.9, 0.5]` parses, but a bare `1`
        // tokenizes as INT and fails here.
        val point = parsePair(r) { parseNumber(r) }
        parseEndOfLine(r)
        ast.anchors.add(AnchorAst(name, point.first, point.second))
      }
      20 -> { // KW_COMPONENT
        r.i++
        val component = ComponentAst(parseName(r), 0.0, 0.0, inertia = false)
        val point = parsePair(r) { parseNumber(r) }
        component.visibility = point.first
        component.evolution = point.second
        if (r.at(21)) component.label = parseLabel(r) // KW_LABEL
        // Optional sourcing strategy in parentheses, e.g. "(build)".
        if (r.at(5)) {
          // This peeks one token past "(" without consuming it, so a "(" that is not followed by a
          // strategy stays in place for the `(inertia)` form below.
          val decorator = r.kinds.getOrNull(r.i + 1)
          if (decorator == 15) { // STRATEGY
            r.i++
            component.decorator = DecoratorAst(r.take())
            r.expect(6) // ")"
          }
        }
        if (r.accept(22)) component.inertia = true // KW_INERTIA
        else if (r.accept(5)) { // or "(inertia)"
          r.expect(22)
          r.expect(6)
          component.inertia = true
        }
        parseEndOfLine(r)
        ast.components.add(component)
      }
      23 -> { // KW_EVOLVE
        r.i++
        val name = parseName(r)
        val evolution = parseNumber(r)
        parseEndOfLine(r)
        ast.evolves.add(EvolveAst(name, evolution))
      }
      24 -> { // KW_PIPELINE
        r.i++
        val parent = parseName(r)
        r.expect(8) // "{"
        // The opening brace must end its line; blank lines after it are then skipped so the body
        // starts at a `component` keyword.
        r.expect(38) // the body starts on a new line
        while (r.at(38)) r.i++
        val components = mutableListOf<PipelineComponentAst>()
        // The do-while requires at least one component; the loop stops at the first line not
        // starting with `component`, and that token must be "}".
        do {
          r.expect(20) // KW_COMPONENT
          val component = PipelineComponentAst(parseName(r), 0.0)
          r.expect(0) // "["
          component.evolution = parseNumber(r)
          r.expect(2) // "]"
          if (r.at(21)) component.label = parseLabel(r)
          parseEndOfLine(r)
          components.add(component)
        } while (r.at(20))
        r.expect(9) // "}"
        parseEndOfLine(r)
        ast.pipelines.add(PipelineAst(parent, components))
      }
      25 -> { // KW_NOTE
        r.i++
        val text = stringValue(r.expect(36))
        val point = parsePair(r) { parseNumber(r) }
        parseEndOfLine(r)
        ast.notes.add(NoteAst(text, point.first, point.second))
      }
      26 -> { // KW_ANNOTATIONS
        r.i++
        val point = parsePair(r) { parseCoordinate(r) }
        parseEndOfLine(r)
        ast.annotations.add(AnnotationsAst(point.first, point.second))
      }
      27 -> { // KW_ANNOTATION
        r.i++
        val id = parseInt(r)
        r.expect(1) // ","
        val point = parsePair(r) { parseCoordinate(r) }
        val text = stringValue(r.expect(36))
        parseEndOfLine(r)
        ast.annotation.add(AnnotationAst(id, point.first, point.second, text))
      }
      28, 29 -> { // KW_ACCELERATOR, KW_DEACCELERATOR
        // The keyword kind is read before `r.i++` moves past it, because afterwards the reader
        // points at the force name.
        val deaccelerator = r.kind == 29
        r.i++
        val force = parseName(r)
        val point = parsePair(r) { parseNumber(r) }
        parseEndOfLine(r)
        if (deaccelerator) ast.deaccelerators.add(DeacceleratorAst(force, point.first, point.second))
        else ast.accelerators.add(AcceleratorAst(force, point.first, point.second))
      }
      33 -> { // ACC_TITLE
        // take consumes the whole statement token, so this branch does not advance with `r.i++`
        // first.
        ast.accTitle = accTitleValue(r.take())
        parseEndOfLine(r)
      }
      32 -> { // ACC_DESCR
        ast.accDescr = accDescrValue(r.take())
        parseEndOfLine(r)
      }
      34 -> { // TITLE
        ast.title = titleValue(r.take())
        parseEndOfLine(r)
      }
      else -> {
        // Any other statement that starts with a name is a link.
        if (!parseIsName(r)) r.fail("a statement")
        val link = LinkAst(parseName(r), to = "")
        if (r.at(12)) link.fromPort = r.take() // LINK_PORT
        // The arrow is optional and left unset when absent; for `Kettle->Power; uses` the from
        // name is "Kettle", the arrow "->" and the to name "Power".
        if (r.at(13) || r.at(11)) link.arrow = r.take() // LINK_ARROW or ARROW
        link.to = parseName(r)
        if (r.at(12)) link.toPort = r.take()
        // A LINK_LABEL token like "; uses" becomes "uses" after the leading character is cut and
        // the rest trimmed.
        if (r.at(14)) link.linkLabel = r.take().jsSubstring(1).jsTrim() // drop the ";"
        parseEndOfLine(r)
        ast.links.add(link)
      }
    }
  }
  return ast
}

/**
 * Past the last kind getOrNull returns null, so at is false for every real kind there.
 */
private fun Reader.at(kind: Int): Boolean = kinds.getOrNull(i) == kind

/**
 * A name can be a quoted STRING, a NAME_WITH_SPACES run, or a single ID.
 */
private fun parseIsName(r: Reader): Boolean =
  r.at(36) || r.at(30) || r.at(37)

private fun parseName(r: Reader): String {
  // Quoted names go through stringValue, so a name may hold characters the unquoted name tokens
  // would reject.
  if (r.at(36)) return stringValue(r.take()) // STRING
  if (r.at(30) || r.at(37)) return r.take() // NAME_WITH_SPACES or ID
  r.fail("a name")
}

/**
 * Only WARDLEY_NUMBER tokens are accepted here, so every coordinate read this way needs a decimal
 * point.
 */
private fun parseNumber(r: Reader): Double = jsNumber(r.expect(10))

/**
 * The INT token text is converted with jsParseInt and returned as a Double so it fits the same
 * pair readers as decimals.
 */
private fun parseInt(r: Reader): Double = jsParseInt(r.expect(35))

/** A pair component: INT or WARDLEY_NUMBER. */
private fun parseCoordinate(r: Reader): Double =
  if (r.at(10)) jsNumber(r.take()) else jsParseInt(r.expect(35))

/**
 * End of input also ends a statement, so the last line needs no trailing line break.
 */
private fun parseEndOfLine(r: Reader) {
  if (r.at(-1)) return
  if (!r.at(38)) r.fail("a line break or the end of input")
  // Consuming every blank line here leaves the reader on the next statement's first token, which
  // the main loop relies on to dispatch.
  while (r.at(38)) r.i++ // skip blank lines
}

/**
 * Reads `[a, b]`; the `read` argument alone decides which token kinds each coordinate may be.
 */
private fun parsePair(r: Reader, read: () -> Double): Pair<Double, Double> {
  r.expect(0)
  val first = read()
  r.expect(1)
  val second = read()
  r.expect(2)
  return Pair(first, second)
}

/**
 * The sign is a separate "-" token before an unsigned INT, so `label [-10, 5]` gives xSign true,
 * xOffset 10, ySign false and yOffset 5.
 */
private fun parseLabel(r: Reader): LabelAst {
  r.expect(21)
  r.expect(0)
  val xSign = r.accept(7)
  val xOffset = parseInt(r)
  r.expect(1)
  val ySign = r.accept(7)
  val yOffset = parseInt(r)
  r.expect(2)
  return LabelAst(xSign, xOffset, ySign, yOffset)
}

private fun parseStage(r: Reader): StageAst {
  val stage = StageAst(parseName(r))
  if (r.accept(3)) stage.boundary = parseNumber(r) // "@"
  if (r.accept(4)) stage.secondName = parseName(r) // "/"
  return stage
}

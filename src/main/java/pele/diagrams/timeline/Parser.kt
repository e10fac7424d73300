/*
 * Walks the token list in one linear pass: the first token must be a timeline header, and each
 * following token is dispatched to the `TimelineDb` or `commonDb` setters until EOF. Texts have
 * the prefixes the lexer keeps cut off by fixed offsets. Any token out of place raises a syntax
 * error at that token's start offset.
 */
package pele.diagrams.timeline

import pele.syntaxError
import pele.js.jsSubstring
import pele.js.jsTrim

/**
 * The expected-token list quoted in every statement-level error.
 */
private const val STATEMENT =
  "'EOF', 'SPACE', 'NEWLINE', 'title', 'acc_title', 'acc_descr', 'acc_descr_multiline_value', 'section', 'period', 'event'"

/** Parses the timeline token stream of [src] into [db]: a header token, then statements up to EOF. */
fun parseTimeline(
  src: String,
  db: TimelineDb,
) {
  val tk = tokenize(src)
  val tt = tk.types
  val vv = tk.texts
  val ws = tk.starts

  fun fail(
    i: Int,
    expected: String,
  ): Nothing = throw syntaxError("timeline", src, ws[i], "Expecting $expected, got '${if (tt[i] == 0) "1" else TOKEN_NAMES[tt[i]]}'")

  val h = tt[0]
  if (h != T.timeline && h != T.timeline_lr && h != T.timeline_td) fail(0, "'timeline', 'timeline_lr', 'timeline_td'")
  // A bare `timeline` header leaves the direction unset.
  if (h != T.timeline) db.setDirection(if (h == T.timeline_lr) "LR" else "TD")
  var i = 1
  loop@ while (true) {
    val text = vv[i]
    when (tt[i]) {
      T.EOF -> break@loop
      T.NEWLINE -> {
        /* statement: NEWLINE -- actions: none */
      }
      T.timeline -> fail(i, STATEMENT)
      T.timeline_lr -> fail(i, STATEMENT)
      T.timeline_td -> fail(i, STATEMENT)
      // Offset 6 drops `title` plus the single space after it.
      T.title -> db.commonDb.setDiagramTitle(jsSubstring(text, 6))
      // The value is the next token, which is consumed here through ++i.
      T.acc_title -> db.commonDb.setAccTitle(jsTrim(vv[++i]))
      T.acc_title_value -> fail(i, STATEMENT)
      T.acc_descr -> db.commonDb.setAccDescription(jsTrim(vv[++i]))
      T.acc_descr_value -> fail(i, STATEMENT)
      T.acc_descr_multiline_value -> db.commonDb.setAccDescription(jsTrim(text))
      // Offset 8 drops `section ` (the keyword and one space).
      T.section -> db.addSection(jsSubstring(text, 8))
      // Period text is passed untrimmed, trailing spaces included.
      T.period -> db.addTask(text, 0.0, "")
      // Offset 2 drops the leading `: `.
      T.event -> db.addEvent(jsSubstring(text, 2))
      else -> fail(i, STATEMENT)
    }
    i++
  }
}

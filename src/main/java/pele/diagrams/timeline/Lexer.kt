/*
 * Scans timeline source into parallel lists of token ids, texts and start offsets. At each
 * position it skips trivia and then tries, in order: a newline run, the header keyword, `title`,
 * accessibility statements, `section`, and finally text. Keywords are tested before the catch-all
 * period rule, so `section x` is not read as a period. Token texts keep their keyword or `: `
 * prefix, which the parser strips off. The lists end with EOF, added when needed, and then END.
 */
package pele.diagrams.timeline

import pele.diagrams.common.ScanTokens
import pele.diagrams.common.accessibility
import pele.diagrams.common.keywordAt
import pele.diagrams.common.lineEnd
import pele.diagrams.common.skipTrivia
import pele.js.charCodeAt
import pele.js.jsSlice
import pele.util.isSpace
import pele.util.isWord

/** Flat token table: every value, in token-id order. */
@Suppress("MagicNumber")
val TOKEN_NAMES =
  listOf(
    "\$end",
    "EOF",
    "INVALID",
    "NEWLINE",
    "timeline",
    "timeline_lr",
    "timeline_td",
    "title",
    "acc_title",
    "acc_title_value",
    "acc_descr",
    "acc_descr_value",
    "acc_descr_multiline_value",
    "section",
    "period",
    "event",
  )

fun tokenize(src: String): ScanTokens {
  val n = src.length
  val tt = ArrayList<Int>()
  val vv = ArrayList<String>()
  val ww = ArrayList<Int>()
  val out = ScanTokens(tt, vv, ww)
  // `p` is shared with `emit`, which records the slice from p to e and moves p to e, so each
  // branch only has to compute an end offset.
  var p = 0 // token start
  fun emit(
    t: Int,
    e: Int,
  ) {
    tt.add(t)
    vv.add(jsSlice(src, p, e))
    ww.add(p)
    p = e
  }

  while (true) {
    p = skipTrivia(src, p)
    if (p >= n) break
    val ch = charCodeAt(src, p)
    val q = p + 1
    if (ch == '\n'.code) {
      var e = q
      // A run of consecutive newlines becomes a single NEWLINE token.
      while (charCodeAt(src, e) == '\n'.code) e++
      emit(T.NEWLINE, e)
      continue
    }
    // `timeline` is 8 characters long. A direction token needs at least one space or tab (e >
    // p+8), then `lr` or `td`, then no word character; for example, `timeline lr` ends at p+11.
    if (keywordAt(src, p, "timeline")) {
      var e = p + 8
      while (charCodeAt(src, e) == ' '.code || charCodeAt(src, e) == '\t'.code) e++
      val lr = keywordAt(src, e, "lr")
      if (e > p + 8 && (lr || keywordAt(src, e, "td")) && !isWord(charCodeAt(src, e + 2))) {
        emit(if (lr) T.timeline_lr else T.timeline_td, e + 2)
        continue
      }
      // If a word character follows `timeline`, it is not the keyword, and the text falls through
      // to the later rules.
      if (!isWord(charCodeAt(src, p + 8))) {
        emit(T.timeline, p + 8)
        continue
      }
    }
    // A `title` followed only by whitespace up to the line end is consumed without producing any
    // token.
    if (keywordAt(src, p, "title")) {
      var e = p + 5
      while (charCodeAt(src, e) != '\n'.code && isSpace(charCodeAt(src, e))) e++
      if (e == n || charCodeAt(src, e) == '\n'.code) {
        p = e // a bare `title` is skipped whole
        continue
      }
      // A title token needs a non-CR space right after `title`; its text runs from p to the line
      // end.
      val q3 = charCodeAt(src, p + 5)
      if (q3 != '\r'.code && isSpace(q3)) {
        emit(T.title, lineEnd(src, p + 6))
        continue
      }
    }
    // A different returned offset means an accessibility statement was consumed; scanning resumes
    // there without emitting here.
    val acc = accessibility(src, p, out, T.acc_title)
    if (acc != p) {
      p = acc
      continue
    }
    // `section` must be followed by a space and at least one character before `:` or a newline.
    if (keywordAt(src, p, "section") && isSpace(charCodeAt(src, p + 7))) {
      var e = p + 8
      while (e < n && charCodeAt(src, e) != ':'.code && charCodeAt(src, e) != '\n'.code) e++
      if (e > p + 8) {
        emit(T.section, e)
        continue
      }
    }
    // Any other non-colon character starts a period; for example, in `2004 : Facebook` the period
    // is `2004 `, trailing space included.
    if (ch != ':'.code) {
      // matches /[^#:\n]+/ -- any run that isn't `#`, `:` or newline
      var e = q
      var k = charCodeAt(src, e)
      while (e < n && k != '#'.code && k != ':'.code && k != '\n'.code) {
        e++
        k = charCodeAt(src, e)
      }
      emit(T.period, e)
      continue
    }
    // An event is `:` followed by a space, running to the newline or the next `: `; so `: Facebook
    // : Google` gives two event tokens.
    if (isSpace(charCodeAt(src, p + 1))) {
      var e = p + 2
      while (e < n) {
        val k = charCodeAt(src, e)
        // event text runs to the line end or the next `:` followed by a space
        if (k == '\n'.code || (k == ':'.code && isSpace(charCodeAt(src, e + 1)))) break
        e++
      }
      if (e > p + 2) {
        emit(T.event, e)
        continue
      }
    }
    emit(T.INVALID, q) // anything else: a one-character INVALID token
  }
  // EOF is added unless the last token already starts at n; END is always appended last.
  if (ww.isEmpty() || ww[ww.size - 1] < n) emit(T.EOF, n)
  emit(T.END, n)
  return out
}

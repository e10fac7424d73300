package pele.diagrams.common

import pele.js.charCodeAt
import pele.js.jsSlice
import pele.util.isSpace

/** End index of the line containing [from] (exclusive of the terminating '\n'). */
fun lineEnd(src: String, from: Int): Int {
  val i = src.indexOf('\n', from)
  return if (i == -1) src.length else i
}

/** True iff the lowercase [word] matches case-insensitively at [p] (no boundary check). */
fun keywordAt(src: String, p: Int, word: String): Boolean {
  for (i in word.indices) {
    // OR-ing 0x20 folds ASCII upper case to lower, so word must be all lowercase; "ACCTITLE" at p
    // still matches "acctitle".
    if ((charCodeAt(src, p + i) or 0x20) != word[i].code) return false
  }
  return true
}

/** Skip spaces and line comments ('%' not followed by '{', or '#'); stop at a '\n' or any other char. */
fun skipTrivia(src: String, from: Int): Int {
  val n = src.length
  var p = from
  while (p < n) {
    val c = charCodeAt(src, p)
    // A '%' directly followed by '{' is not a comment and is returned as a significant char.
    if (c == '%'.code && charCodeAt(src, p + 1) != '{'.code) {
      p = lineEnd(src, p)
    } else if (c == '\n'.code) {
      // A newline is left unconsumed so the caller can emit it as a token.
      return p
    } else if (isSpace(c)) {
      while (p < n && isSpace(charCodeAt(src, p))) p++
    } else if (c == '#'.code) {
      p = lineEnd(src, p)
    } else {
      return p
    }
  }
  return p
}

/**
 * Classify an accessibility directive (`accTitle:` / `accDescr:` / `accDescr{...}`)
 * beginning at [p], emitting its tokens into [out] starting at base type [first]:
 * first = title key, first+1 = title text, first+2 = descr key, first+3 = descr text,
 * first+4 = multi-line descr content.
 * Returns the index just past the directive's text, or [p] unchanged if it is not one.
 */
fun accessibility(src: String, p: Int, out: ScanTokens, first: Int): Int {
  val multi = keywordAt(src, p, "accdescr")
  if (!multi && !keywordAt(src, p, "acctitle")) return p
  val n = src.length
  // Both keywords are eight chars long, so p + 8 lands just past either one.
  var q = skipSpace(src, p + 8)
  val c = charCodeAt(src, q)
  fun emit(type: Int, s: Int, e: Int) {
    out.types.add(type); out.texts.add(jsSlice(src, s, e)); out.starts.add(s)
  }
  if (c == ':'.code) {
    q = skipSpace(src, q + 1)
    val end = lineEnd(src, q)
    // The key token spans from p up to the text start, taking in the ':' and the spaces after it.
    emit(if (multi) first + 2 else first, p, q)          // key incl. ':'
    emit(if (multi) first + 3 else first + 1, q, end)    // inline descr / title
    return end
  }
  if (multi && c == '{'.code) {
    q = skipSpace(src, q + 1)
    // Each pass emits the run up to the next '}', or to the end of input when none follows.
    while (charCodeAt(src, q) != '}'.code) {
      val end = src.indexOf('}', q)
      val e = if (end == -1) n else end
      emit(first + 4, q, e)                      // multi-line content
      // Unterminated block: the content runs to the end of the source, so n is returned with no
      // '}' consumed.
      if (q == n) return n
      q = e
    }
    // q is at '}'
    return q + 1
  }
  return p
}

private fun skipSpace(src: String, from: Int): Int {
  var p = from
  // Unbounded by length; relies on isSpace being false for whatever charCodeAt returns past the
  // end.
  while (isSpace(charCodeAt(src, p))) p++
  return p
}

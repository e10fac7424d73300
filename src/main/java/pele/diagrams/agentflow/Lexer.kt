package pele.diagrams.agentflow

import pele.js.JsRegExp
import pele.js.charCodeAt
import pele.js.jsReplace
import pele.js.jsSlice
import pele.util.isSpace
import pele.util.isUnicodeLetter
import pele.util.isWord

// ASCII characters that may appear in a node id.
private val NODE_CHAR = BooleanArray(128).also { table ->
  for (ch in "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!\"#\$%&'*+.`?\\_/") table[ch.code] = true
}

private val RE_ACC_TITLE = JsRegExp("accTitle\\s*:\\s*", "y")
private val RE_ACC_DESCR = JsRegExp("accDescr\\s*:\\s*", "y")
private val RE_ACC_DESCR_ML = JsRegExp("accDescr\\s*\\{\\s*", "y")
private val RE_CALL = JsRegExp("call\\s+", "y")
private val RE_CLICK = JsRegExp("click\\s+", "y")
private val RE_NODIR = JsRegExp("(?:\\r?\\n)*\\s*\\n", "y")
private val RE_DIR = JsRegExp("\\s*(?:LR|RL|TB|BT|TD|BR)\\b", "y")
private val RE_DIR_SYM = JsRegExp("\\s*[<>^]", "y")
private val RE_DIR_V = JsRegExp("\\s*v\\b", "y")
private val RE_DIRECTION = listOf(
  JsRegExp(".*direction\\s+TB[^\\n]*", "y"),
  JsRegExp(".*direction\\s+BT[^\\n]*", "y"),
  JsRegExp(".*direction\\s+RL[^\\n]*", "y"),
  JsRegExp(".*direction\\s+LR[^\\n]*", "y"),
  JsRegExp(".*direction\\s+TD[^\\n]*", "y"),
)
private val RE_LINE_END = JsRegExp("[\\n\\r\u2028\u2029]", "g")
private val RE_EMPTY_CALL = JsRegExp("\\(\\s*\\)", "y")
private val RE_BR = JsRegExp("\\n\\s*", "g")

/**
 * Splits agentflow source into tokens: parallel lists of token types, texts,
 * start offsets and start/end line-column pairs. Lexing runs through a stack of
 * states. The list ends with a type 0 token at the end of input, or with a
 * type 1 token at the first position no rule matches.
 */
fun tokenize(src: String): Tokens {
  val n = src.length
  val types = ArrayList<Int>()
  val texts = ArrayList<String>()
  val starts = ArrayList<Int>()
  val locs = ArrayList<Int>()
  val stack = ArrayList<Int>()
  var state = 0
  var p = 0
  var line = 1
  var col = 0
  var firstGraph = true
  var dirNext = src.indexOf("direction")
  var atNext = src.indexOf('@')
  var lineEnd = -1
  var dirFailed = 0
  var runEnd = 0
  var runAt = -1
  var wsFrom = -1
  var wsTo = -1
  var blankFrom = -1
  var blankTo = -1
  var noLink = -1
  var noArrow = -1

  fun advance(e: Int) {
    var nl = -1
    run {
      var i = p
      while (i < e) {
        when (src.charCodeAt(i)) {
          0x0A -> {
            line++; nl = i
          }
          0x0D -> {
            // A \r\n pair counts as one line break, and nl lands on the \n so the column counts
            // from after both.
            if (i + 1 < e && src.charCodeAt(i + 1) == 0x0A) i++
            line++; nl = i
          }
        }
        i++
      }
    }
    if (nl >= 0) {
      // The column restarts after the last line break and stops at a \u2028 or \u2029.
      var j = nl + 1
      while (j < e) {
        val c = src.charCodeAt(j)
        if (c == 0x2028 || c == 0x2029) break
        j++
      }
      col = j - nl - 1
    } else col += e - p
    p = e
  }

  fun emit(type: Int, e: Int) {
    types.add(type); texts.add(src.jsSlice(p, e)); starts.add(p)
    locs.add(line); locs.add(col)
    advance(e)
    locs.add(line); locs.add(col)
  }

  // Token whose text contains no line terminator (keywords, operators): the
  // column is contiguous with the start, so skip the per-character location
  // scan and update the column directly.
  fun emitFlat(type: Int, e: Int) {
    types.add(type); texts.add(src.jsSlice(p, e)); starts.add(p)
    locs.add(line); locs.add(col)
    // Only valid when the text has no line terminator; otherwise line and col would drift from
    // advance's results.
    col += e - p; p = e
    locs.add(line); locs.add(col)
  }

  // Like emit, but every \n and every \r counts as a line break of its own.
  fun emitChars(type: Int, e: Int) {
    types.add(type); texts.add(src.jsSlice(p, e)); starts.add(p)
    locs.add(line); locs.add(col)
    var i = p
    while (i < e) {
      when (src.charCodeAt(i)) {
        0x0A, 0x0D -> { line++; col = 0 }
        else -> col++
      }
      i++
    }
    p = e
    locs.add(line); locs.add(col)
  }

  fun emitText(type: Int, text: String, e: Int) {
    types.add(type); texts.add(text); starts.add(p)
    locs.add(line); locs.add(col)
    advance(e)
    locs.add(line); locs.add(col)
  }

  fun push(s: Int) { stack.add(state); state = s }
  fun pop() { if (stack.size > 0) state = stack.removeAt(stack.size - 1) }

  // A sticky pattern anchored at q; returns the end offset or -1.
  fun at(re: JsRegExp, q: Int): Int {
    re.lastIndex = q
    return if (re.test(src)) re.lastIndex else -1
  }

  fun kw(word: String): Boolean {
    // charCodeAt past the end gives NaN in JavaScript, which isWord is assumed to reject, so a
    // keyword at the end of input still matches.
    return src.startsWith(word, p) && !src.charCodeAt(p + word.length).isWord()
  }

  // End of the whitespace run starting at q; the last run is memoized so
  // repeated lookaheads from inside it don't rescan.
  fun wsEnd(q: Int): Int {
    // A lookahead starting anywhere inside the remembered run, including at its end, returns the
    // same end without rescanning.
    if (q in wsFrom..wsTo) return wsTo
    var i = q
    while (i < n && src.charCodeAt(i).isSpace()) i++
    wsFrom = q; wsTo = i
    return i
  }

  // Same as wsEnd, for runs of spaces and tabs only.
  fun blankEnd(q: Int): Int {
    if (q in blankFrom..blankTo) return blankTo
    var i = q
    while (i < n) {
      val c = src.charCodeAt(i)
      if (c != 0x20 && c != 0x09) break
      i++
    }
    blankFrom = q; blankTo = i
    return i
  }

  // End of an arrow (optional whitespace, "--", more hyphens, then > or x,
  // then optional whitespace) starting at q, or -1. A position where a "--"
  // did not end in an arrow head is remembered.
  fun arrowEnd(q: Int): Int {
    val i = wsEnd(q)
    // noArrow stops a later call at the same hyphens from rescanning a "--" already known to lack
    // an arrow head.
    if (i != noArrow && src.charCodeAt(i) == 0x2D && src.charCodeAt(i + 1) == 0x2D) {
      var k = i + 2
      while (src.charCodeAt(k) == 0x2D) k++
      return when (src.charCodeAt(k)) {
        0x3E, 0x78 -> wsEnd(k + 1)
        else -> { noArrow = i; -1 }
      }
    }
    return -1
  }

  // Optional whitespace followed by a link: an arrow or dotted link is one
  // token, a bare "--" opens edge text. A failed attempt is remembered by the
  // position of its hyphen.
  fun link(): Boolean {
    val i = wsEnd(p)
    // noLink marks a hyphen position where no link was found, so link() is not retried there when
    // nodeString and other paths fall back.
    if (i != noLink && src.charCodeAt(i) == 0x2D) {
      val c1 = src.charCodeAt(i + 1)
      var q = i + 2
      if (c1 == 0x2D) { // normal link
        while (src.charCodeAt(q) == 0x2D) q++
        when (src.charCodeAt(q)) {
          0x3E, 0x78 -> emit(42, wsEnd(q + 1)) // > or x
          else -> { push(10); emit(43, wsEnd(i + 2)) }
        }
        return true
      }
      if (c1 == 0x2E) { // dotted link
        while (src.charCodeAt(q) == 0x2E) q++
        if (src.charCodeAt(q) == 0x2D) {
          emit(42, wsEnd(q + 1))
          return true
        }
      }
      noLink = i
    }
    return false
  }

  // A "%%" comment (but not "%%{") at q runs to the next newline or the end.
  fun commentEnd(q: Int): Int {
    if (src.charCodeAt(q) == 0x25 && src.charCodeAt(q + 1) == 0x25 &&
      src.charCodeAt(q + 2) != 0x7B
    ) {
      val r = src.indexOf('\n', q + 2)
      return if (r == -1) n else r
    }
    return -1
  }

  // Enters a plain string, or a markdown string when the quote is followed by a backtick.
  fun quote() {
    if (src.charCodeAt(p + 1) == 0x60) {
      push(2); advance(p + 2)
    } else {
      push(1); advance(p + 1)
    }
  }

  // Shape and label openers. Returns false when the char cannot open one.
  fun opener(c: Int): Boolean {
    val c1 = src.charCodeAt(p + 1)
    when (c) {
      0x28 -> when {
        c1 == 0x2D -> { push(8); emitFlat(47, p + 2) }
        c1 == 0x5B -> { push(7); emitFlat(49, p + 2) }
        c1 == 0x28 && src.charCodeAt(p + 2) == 0x28 -> { push(7); emitFlat(57, p + 3) }
        else -> { push(7); emitFlat(72, p + 1) }
      }
      0x5B -> when (c1) {
        0x28 -> { push(7); emitFlat(55, p + 2) }
        0x2F -> { push(9); emitFlat(60, p + 2) }
        0x5B -> { push(7); emitFlat(51, p + 2) }
        0x5C -> { push(9); emitFlat(61, p + 2) }
        else -> { push(7); emitFlat(74, p + 1) }
      }
      0x7C -> { push(7); emitFlat(70, p + 1) }
      0x7B -> { push(7); emitFlat(76, p + 1) }
      else -> return false
    }
    return true
  }

  // A run of NODE_CHAR characters or hyphens not followed by -, . or >.
  fun nodeString(): Boolean {
    var q = p
    while (q < n) {
      val c = src.charCodeAt(q)
      if (c < 0x80 && NODE_CHAR[c]) { q++; continue }
      // A hyphen is kept only when another character follows; a trailing hyphen at the end of
      // input ends the node string.
      if (c == 0x2D && q + 1 < n) {
        when (src.charCodeAt(q + 1)) {
          0x2D, 0x2E, 0x3E -> break // --, -., -> are separate tokens
          else -> { q++; continue }
        }
      }
      break
    }
    if (q == p) return false
    emitFlat(67, q)
    return true
  }

  fun blanks(from: Int): Int {
    var i = from
    while (i < n) {
      val c = src.charCodeAt(i)
      if (c != 0x20 && c != 0x09) break
      i++
    }
    return i
  }

  fun initial(c: Int): Boolean {
    var e: Int
    when (c) {
      0x22 -> { quote(); return true }
      0x40 -> if (src.charCodeAt(p + 1) == 0x7B) {
        // "@{" opens state 14 with an empty type 7 token marking the start of the metadata block.
        push(14); emitText(7, "", p + 2)
        return true
      }
      0x5F -> {
        if (kw("_self")) { emitFlat(25, p + 5); return true }
        if (kw("_blank")) { emitFlat(25, p + 6); return true }
        if (kw("_parent")) { emitFlat(25, p + 7); return true }
        if (kw("_top")) { emitFlat(25, p + 4); return true }
      }
      0x61 -> {
        if (src.startsWith("acc", p)) {
          e = at(RE_ACC_TITLE, p)
          if (e >= 0) { push(3); emit(2, e); return true }
          e = at(RE_ACC_DESCR, p)
          if (e >= 0) { push(4); emit(4, e); return true }
          e = at(RE_ACC_DESCR_ML, p)
          if (e >= 0) { push(5); advance(e); return true }
        }
        if (kw("agentflow-beta")) {
          // Only the first header pushes the direction state 6; a later "agentflow-beta" is
          // emitted but reads no direction.
          if (firstGraph) {
            firstGraph = false
            push(6)
          }
          emitFlat(20, p + 14)
          return true
        }
      }
      0x63 -> {
        e = at(RE_CALL, p)
        if (e >= 0) { push(12); advance(e); return true }
        if (kw("classDef")) { emitFlat(16, p + 8); return true }
        if (kw("class")) { emitFlat(17, p + 5); return true }
        e = at(RE_CLICK, p)
        if (e >= 0) { push(11); advance(e); return true }
        if (kw("connector")) { emitFlat(22, p + 9); return true }
      }
      0x64 -> if (kw("default")) { emitFlat(13, p + 7); return true }
      // Trailing spaces and tabs after "end" are folded into the keyword token, as with "global".
      0x65 -> if (kw("end")) { emitFlat(24, blanks(p + 3)); return true }
      0x66 -> if (kw("flow")) { emitFlat(21, p + 4); return true }
      0x67 -> if (kw("global")) { emitFlat(23, blanks(p + 6)); return true }
      0x68 -> if (src.startsWith("href", p) && src.charCodeAt(p + 4).isSpace()) {
        // The token includes the single whitespace character after "href".
        emit(18, p + 5)
        return true
      }
      0x69 -> if (kw("interpolate")) { emitFlat(15, p + 11); return true }
      0x6C -> if (kw("linkStyle")) { emitFlat(14, p + 9); return true }
      0x73 -> if (kw("style")) { emitFlat(12, p + 5); return true }
    }

    // Direction statements are only tried on lines containing "direction";
    // once none matches, the rest of that line is skipped.
    if (dirNext != -1 && p >= dirFailed) {
      // dirNext is refreshed lazily only after p has moved past it, so each "direction" occurrence
      // is searched for once.
      if (dirNext < p) dirNext = src.indexOf("direction", p)
      if (dirNext != -1) {
        if (lineEnd < p) {
          RE_LINE_END.lastIndex = p
          // lastIndex - 1 is the offset of the terminator itself; without one the line runs to n.
          lineEnd = if (RE_LINE_END.test(src)) RE_LINE_END.lastIndex - 1 else n
        }
        if (dirNext < lineEnd) {
          // The patterns start with ".*", so a match consumes from p through the rest of the line;
          // token types 28 to 32 follow the pattern order TB, BT, RL, LR, TD.
          for (i in 0 until 5) {
            e = at(RE_DIRECTION[i], p)
            if (e >= 0) { emit(28 + i, e); return true }
          }
          // Every later position on this line skips the five direction patterns, because p stays
          // below lineEnd until the line break is passed.
          dirFailed = lineEnd
        }
      }
    }

    // In a run of non-space, non-quote characters, the text up to the last '@'
    // that is not followed by '{' or a quote is one token.
    if (atNext != -1 && c != 0x22 && !c.isSpace()) {
      // The run and its '@' are computed once per run and reused for every token start inside it,
      // so the backward scan is not repeated at each position.
      if (p >= runEnd) {
        if (atNext < p) atNext = src.indexOf('@', p)
        var q = p
        while (q < n) {
          val ch = src.charCodeAt(q)
          if (ch == 0x22 || ch.isSpace()) break
          q++
        }
        runEnd = q
        runAt = -1
        if (atNext != -1 && atNext < q) {
          // Scans backwards so the last qualifying '@' in the run wins; starting at minOf(q, n -
          // 1) - 1 leaves k + 1 inside the string when the run reaches the end.
          var k = minOf(q, n - 1) - 1
          while (k >= atNext) {
            if (src.charCodeAt(k) == 0x40) {
              val after = src.charCodeAt(k + 1)
              if (after != 0x7B && after != 0x22) {
                runAt = k
                break
              }
            }
            k--
          }
        }
      }
      // runAt is only used while it lies ahead of p; once the '@' token has been emitted, p passes
      // runAt and the rest of the run lexes normally until p reaches runEnd.
      if (runAt > p) { emitFlat(33, runAt + 1); return true }
    }

    if (c in 0x30..0x39) {
      var q = p + 1
      while (q < n) {
        val ch = src.charCodeAt(q)
        if (ch < 0x30 || ch > 0x39) break
        q++
      }
      emitFlat(34, q)
      return true
    }

    when (c) {
      0x23 -> { emitFlat(35, p + 1); return true }
      0x25 -> {
        e = commentEnd(p)
        if (e >= 0) { emit(66, e); return true }
        return nodeString()
      }
      0x26 -> { emitFlat(38, p + 1); return true }
      0x28 -> return opener(c)
      0x2A -> { emitFlat(41, p + 1); return true }
      0x2C -> { emitFlat(40, p + 1); return true }
      0x2D -> {
        if (!link() && !nodeString()) emitFlat(68, p + 1)
        return true
      }
      0x3A -> {
        if (src.charCodeAt(p + 1) == 0x3A && src.charCodeAt(p + 2) == 0x3A) emitFlat(36, p + 3)
        else emitFlat(37, p + 1)
        return true
      }
      0x3B -> { emitFlat(39, p + 1); return true }
      0x3C -> { emitFlat(62, p + 1); return true }
      0x3E -> { push(7); emitFlat(53, p + 1); return true }
      0x5B -> {
        if (src.charCodeAt(p + 1) == 0x7C) { emitFlat(52, p + 2); return true }
        return opener(c)
      }
      0x5C -> {
        if (src.charCodeAt(p + 1) == 0x7C) { emitFlat(64, p + 2); return true }
        return nodeString()
      }
      0x5E -> { emitFlat(63, p + 1); return true }
      0x76 -> {
        if (!src.charCodeAt(p + 1).isWord()) { emitFlat(65, p + 1); return true }
        return nodeString()
      }
      0x7B, 0x7C -> return opener(c)
      else -> {
        if (c.isSpace()) {
          if (link()) return true
          // A comment may follow leading blanks.
          e = when (c) {
            0x09, 0x20 -> commentEnd(blankEnd(p))
            else -> -1
          }
          if (e >= 0) { emit(66, e); return true }
          // A run of \n or \r\n line breaks is one token, any other space another.
          e = p
          // Consumes \n and \r\n pairs only; a lone \r falls through to the single-character type
          // 78 token.
          while (true) {
            val ch = src.charCodeAt(e)
            if (ch == 0x0A) { e++; continue }
            if (ch != 0x0D || src.charCodeAt(e + 1) != 0x0A) break
            e += 2
          }
          if (e > p) emit(77, e) else emit(78, p + 1)
          return true
        }
        if (c < 0x80) return nodeString()
        if (c.isUnicodeLetter()) { emitFlat(69, p + 1); return true }
        return false
      }
    }
  }

  // Each pass lexes one step from p in the current state; ok turns false
  // when nothing matches there.
  do {
    if (p >= n) {
      // Flush the pending text of states that may run to the end of input.
      val t = when (state) {
        0 -> 79
        3 -> 3
        4 -> 5
        5 -> 6
        11 -> 19
        12 -> 8
        13 -> 9
        else -> -1
      }
      if (t != -1) emitFlat(t, n)
      // Every successful run ends with a type 0 token carrying empty text and a zero-width
      // location at n.
      types.add(0); texts.add(""); starts.add(n)
      locs.add(line); locs.add(col); locs.add(line); locs.add(col)
      return Tokens(types, texts, starts, locs)
    }
    val c = src.charCodeAt(p)
    var ok = true
    when (state) {
      0 -> ok = initial(c)
      1 -> {
        if (c == 0x22) {
          if (src.charCodeAt(p + 1) == 0x60) {
            push(2); advance(p + 2)
          } else {
            pop(); advance(p + 1)
          }
        } else {
          val e = src.indexOf('"', p)
          emit(11, if (e == -1) n else e)
        }
      }
      2 -> when (c) {
        0x22 -> quote()
        // Inside a markdown string a backtick not followed by a quote stops lexing with a type 1
        // token.
        0x60 -> if (src.charCodeAt(p + 1) == 0x22) { pop(); advance(p + 2) } else ok = false
        else -> {
          var q = p + 1
          while (q < n) {
            when (src.charCodeAt(q)) {
              0x22, 0x60 -> break
              else -> q++
            }
          }
          emit(10, q)
        }
      }
      3, 4 -> {
        val e = src.indexOf('\n', p).takeIf { it != -1 } ?: n
        val type = if (state == 3) 3 else 5
        pop(); emit(type, e)
      }
      5 -> {
        // Text of a multi-line accDescr block runs to the next '}' or to the end of input.
        if (c == 0x7D) { pop(); advance(p + 1) }
        else emit(6, src.indexOf('}', p).takeIf { it != -1 } ?: n)
      }
      6 -> {
        if (c == 0x22) quote() else {
          // A blank line right after the header ends the direction state with no direction given.
          var e = at(RE_NODIR, p)
          if (e >= 0) {
            pop(); emit(26, e)
          } else {
            e = at(RE_DIR, p)
            if (e < 0) e = at(RE_DIR_SYM, p)
            if (e < 0) e = at(RE_DIR_V, p)
            if (e >= 0) {
              pop(); emit(27, e)
            } else ok = opener(c)
          }
        }
      }
      7 -> {
        val c1 = src.charCodeAt(p + 1)
        when (c) {
          0x22 -> quote()
          0x25 -> {
            val e = commentEnd(p)
            if (e >= 0) advance(e) else ok = false
          }
          0x28, 0x5B, 0x7B -> opener(c)
          0x29 -> {
            pop()
            if (c1 == 0x5D) emitFlat(54, p + 2)
            else if (c1 == 0x29 && src.charCodeAt(p + 2) == 0x29) emitFlat(56, p + 3)
            else emitFlat(71, p + 1)
          }
          0x5D -> {
            pop()
            when (c1) {
              0x29 -> emitFlat(48, p + 2)
              0x5D -> emitFlat(50, p + 2)
              else -> emitFlat(73, p + 1)
            }
          }
          0x7C -> { pop(); emitFlat(70, p + 1) }
          0x7D -> { pop(); emitFlat(75, p + 1) }
          else -> {
            var q = p + 1
            while (q < n) {
              when (src.charCodeAt(q)) {
                0x22, 0x25, 0x28, 0x29, 0x5B, 0x5D, 0x7B, 0x7C, 0x7D -> break
                else -> q++
              }
            }
            emit(46, q)
          }
        }
      }
      8 -> {
        val c1 = src.charCodeAt(p + 1)
        val e = if (c == 0x25) commentEnd(p) else -1
        when {
          c == 0x22 -> quote()
          e >= 0 -> advance(e)
          (c == 0x2D || c == 0x2F || c == 0x29) && c1 == 0x29 -> { pop(); emitFlat(45, p + 2) }
          c == 0x28 || c == 0x5B || c == 0x7B -> opener(c)
          c == 0x29 || c == 0x5D || c == 0x7D -> ok = false
          else -> {
            // Text up to a bracket, quote, a closing "-)" or "/)", or a comment.
            var q = p + 1
            while (q < n) {
              val g = src.charCodeAt(q)
              when (g) {
                0x22, 0x28, 0x29, 0x5B, 0x5D, 0x7B, 0x7D -> break
                else -> if ((g == 0x2D || g == 0x2F) && src.charCodeAt(q + 1) == 0x29 ||
                  g == 0x25 && src.charCodeAt(q + 1) == 0x25 && src.charCodeAt(q + 2) != 0x7B
                ) break
              }
              q++
            }
            // emitChars is used instead of emit, so a \r\n pair here advances the line by two,
            // unlike emit, which treats it as one break.
            emitChars(46, q)
          }
        }
      }
      9 -> {
        val c1 = src.charCodeAt(p + 1)
        if (c == 0x22) quote() else when (c) {
          0x25 -> {
            val e = commentEnd(p)
            if (e >= 0) advance(e) else ok = false
          }
          // In state 9, "(]" , ")]", "]]", "\\]", "?]" and "=]" all close the shape as type 58,
          // while "/]" closes it as type 59.
          0x28 -> if (c1 == 0x5D) { pop(); emitFlat(58, p + 2) } else opener(c)
          0x29, 0x5D -> if (c1 == 0x5D) { pop(); emitFlat(58, p + 2) } else ok = false
          0x2F -> if (c1 == 0x5D) { pop(); emitFlat(59, p + 2) } else emitFlat(46, p + 1)
          0x5B, 0x7B -> opener(c)
          0x5C -> if (c1 == 0x5D) { pop(); emitFlat(58, p + 2) } else emitFlat(46, p + 1)
          0x7D -> ok = false
          else -> {
            if ((c == 0x3F || c == 0x3D) && c1 == 0x5D) {
              pop(); emitFlat(58, p + 2)
            } else {
              var q = p + 1
              while (q < n) {
                when (src.charCodeAt(q)) {
                  0x25, 0x28, 0x29, 0x2F, 0x5B, 0x5C, 0x5D, 0x7B, 0x7D -> break
                  else -> q++
                }
              }
              emit(46, q)
            }
          }
        }
      }
      10 -> {
        if (c == 0x22) quote() else {
          val e = arrowEnd(p)
          if (e >= 0) {
            // The closing arrow pops back to the enclosing state and is emitted as the same link
            // type 42 as an unlabelled arrow.
            pop(); emit(42, e)
          } else if (c != 0x2D || src.charCodeAt(p + 1) != 0x2D) {
            // Edge text up to a quote, a "--" or whitespace that starts an arrow.
            var q = p + 1
            while (q < n) {
              val g = src.charCodeAt(q)
              // A single hyphen does not end edge text; only "--" or whitespace that begins a full
              // arrow does, so "a - b" stays one text token.
              if (g == 0x22 || (if (g == 0x2D) src.charCodeAt(q + 1) == 0x2D else g.isSpace() && arrowEnd(q) >= 0)) break
              q++
            }
            // Same per-character line counting as in state 8: \r\n counts as two line breaks.
            emitChars(44, q)
          } else ok = false
        }
      }
      11 -> {
        if (c == 0x22) quote()
        else if (c.isSpace()) { pop(); advance(p + 1) }
        else {
          var q = p + 1
          while (q < n && !src.charCodeAt(q).isSpace()) q++
          emitFlat(19, q)
        }
      }
      12 -> {
        if (c == 0x28) {
          val e = at(RE_EMPTY_CALL, p)
          // An empty "()" is skipped and ends the call; otherwise state 13 collects the arguments
          // up to ')'.
          pop()
          if (e >= 0) advance(e) else { push(13); advance(p + 1) }
        } else emit(8, src.indexOf('(', p).takeIf { it != -1 } ?: n)
      }
      13 -> {
        if (c == 0x29) { pop(); advance(p + 1) }
        else emit(9, src.indexOf(')', p).takeIf { it != -1 } ?: n)
      }
      14 -> when (c) {
        0x22 -> { push(15); emitFlat(7, p + 1) }
        0x5E -> ok = false
        0x7D -> { pop(); advance(p + 1) }
        else -> {
          var q = p + 1
          while (q < n) {
            when (src.charCodeAt(q)) {
              0x22, 0x5E, 0x7D -> break
              else -> q++
            }
          }
          emit(7, q)
        }
      }
      15 -> {
        if (c == 0x22) { pop(); emitFlat(7, p + 1) }
        else {
          val e = src.indexOf('"', p).takeIf { it != -1 } ?: n
          // Line breaks in a quoted metadata value, with the indentation after them, become
          // "<br/>"; "a\n  b" gives "a<br/>b".
          emitText(7, src.jsSlice(p, e).jsReplace(RE_BR, "<br/>"), e)
        }
      }
      else -> {}
    }
  } while (ok)
  // Reaching here means no rule matched at p; the type 1 token records where lexing stopped, and
  // nothing after p is lexed.
  types.add(1); texts.add(""); starts.add(p)
  locs.add(line); locs.add(col); locs.add(line); locs.add(col)
  return Tokens(types, texts, starts, locs)
}

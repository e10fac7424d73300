/*
 * Turns raw diagram source into a Preprocessed result: line breaks are normalized, HTML attribute
 * values are requoted, a leading YAML front matter block is read and cut off, `%%{...}%%`
 * directives are applied to a config map and removed, and `%%` comment lines are stripped. When a
 * `steps` list is passed, passes append lists of [start, end, insertedLength] triples in call
 * order, each against the text that pass received. merge is the recursive config merge used by
 * both front matter and init directives. encodeEntities is a separate pass that drops color
 * semicolons and then rewrites `#name;` entities into marker-delimited form.
 */
package pele

import pele.js.JsMatch
import pele.js.JsRegExp
import pele.js.charCodeAt
import pele.js.jsKeys
import pele.js.jsReplace
import pele.js.jsSplit
import pele.js.jsTrim
import pele.js.jsTrimStart
import pele.js.jsonParse
import pele.js.isTruthy
import pele.js.jsString
import pele.util.isSpace as isSpaceCode
import pele.util.parseYaml

private const val LATIN_SMALL_LETTER_SHARP_S = "\u00DF"

private val RE_COMMENT     = JsRegExp("""^\s*%%(?!{)[^\n]+\n?""", "gm")
private val RE_DIRECTIVE_HEAD = JsRegExp("""%{2}{\s*(?:(\w+)\s*:|(\w+))\s*""", "gi")
private val RE_DIRECTIVE_WORD = JsRegExp("""\w+""", "y")
private val RE_HTML_TAG    = JsRegExp("""<(\w+)([^>]*)>""", "g")
private val RE_ATTR        = JsRegExp("=\"([^\"]*)\"", "g")
private val UNSAFE_KEYS    = setOf("__proto__", "constructor", "prototype")
private val RE_CRLF        = JsRegExp("""\r\n?""", "g")
private val RE_QUOTE       = JsRegExp("'", "g")
private val RE_ENTITY      = JsRegExp("""#\w+;""", "g")
private val RE_INT         = JsRegExp("""^\+?\d+$""")
private val RE_LINE_BREAK  = JsRegExp("[\\n\\r\u2028\u2029]", "g")

private fun removeAll(
  text: String, re: JsRegExp, steps: MutableList<List<IntArray>>?,
): String {
  // Ranges are taken before removal, so they refer to this pass's input.
  steps?.add(replacements(text, re, 0))
  return jsReplace(text, re, "")
}

/** Removes `%%` comment lines and the leading whitespace. */
fun cleanupComments(textIn: String, steps: MutableList<List<IntArray>>? = null): String {
  var text = textIn
  // RE_COMMENT skips `%%{`, so directives survive, and it also takes the line's trailing newline.
  if ("%%" in text) text = removeAll(text, RE_COMMENT, steps)
  val trimmed = jsTrimStart(text)
  // One range from 0 is recorded even when nothing was trimmed, giving a zero-length removal.
  steps?.add(listOf(intArrayOf(0, text.length - trimmed.length, 0)))
  return trimmed
}

/** Converts CRLF and CR line breaks to LF. */
fun normalizeLineBreaks(text: String): String =
  if ('\r' in text) jsReplace(text, RE_CRLF, "\n") else text

private fun isLineBreak(ch: Char?): Boolean = ch == '\n' || ch == '\r'

private fun isSpace(ch: Char?): Boolean = ch != null && isSpaceCode(ch.code)

private fun charAt(s: String, i: Int): Char? = if (i < 0 || i >= s.length) null else s[i]

/**
 * Example: for "---\ntitle: A\n---\nflow", the opening break is at 3 and bodyStart is 4. The fence
 * needle is found at 12, and closingEnd(12) returns 16. The result is body "title: A" with length
 * 17, which leaves "flow".
 */
private fun matchFrontMatter(text: String): FrontMatter? {
  var cursor = 0
  // Indentation may hold only non-break whitespace, so leading blank lines prevent a match.
  while (cursor < text.length && isSpace(text[cursor]) && !isLineBreak(text[cursor])) cursor++
  val indent = text.substring(0, cursor)
  if (!text.startsWith("---", cursor)) return null
  val openingEnds = ArrayList<Int>()
  run {
    var i = cursor + 3
    // Every line break in the whitespace run after the opening `---` is a candidate body start.
    // Text such as "--- x" yields none, so there is no match.
    while (i < text.length && isSpace(text[i])) {
      if (isLineBreak(text[i])) openingEnds.add(i)
      i++
    }
  }
  if (openingEnds.isEmpty()) return null
  val fence = "$indent---"

  // Takes the index of a break followed by the fence. Returns the last break in the whitespace
  // after the fence, or -1 if a non-space comes first or the input ends without a break.
  fun closingEnd(given: Int): Int {
    if (!isLineBreak(charAt(text, given)) || !text.startsWith(fence, given + 1)) return -1
    var end = -1
    var i = given + 1 + fence.length
    while (i < text.length && isSpace(text[i])) {
      if (isLineBreak(text[i])) end = i
      i++
    }
    return end
  }
  val needle = "\n$fence"
  var lastFence = -1
  run {
    // The last valid closing fence past the first opening break bounds the forward search below.
    var i = text.lastIndexOf(needle)
    while (i > openingEnds[0]) {
      if (closingEnd(i) != -1) { lastFence = i; break }
      i = if (i - 1 < 0) -1 else text.lastIndexOf(needle, i - 1)
    }
  }
  if (lastFence == -1) return null
  var openingEnd = openingEnds[0]
  // Choosing the latest opening break before that fence drops blank lines that follow the opening
  // `---`.
  for (candidate in openingEnds) if (candidate < lastFence) openingEnd = candidate
  val bodyStart = openingEnd + 1
  // The earliest valid closing fence at or after bodyStart ends the body, not the last one.
  var i = text.indexOf(needle, if (bodyStart > 0) bodyStart - 1 else 0)
  while (i != -1 && i <= lastFence) {
    if (i >= bodyStart) {
      val end = closingEnd(i)
      // The length includes the closing line break.
      if (end != -1) return FrontMatter(indent, text.substring(bodyStart, i), end + 1)
    }
    i = text.indexOf(needle, i + 1)
  }
  return null
}

/**
 * Only mutable maps count, so lists and scalars are replaced wholesale by merge.
 */
fun isRecord(value: Any?): Boolean = value is MutableMap<*, *>

private fun asConfig(value: Any?): MutableMap<String, Any?> {
  @Suppress("UNCHECKED_CAST") return value as MutableMap<String, Any?>
}

/**
 * Example: target {a:{x:1}} merged with source {a:{y:2}, b:3} gives {a:{x:1,y:2}, b:3}. A source
 * map is copied into a new LinkedHashMap when the current value is not a map.
 */
private fun merge(target: MutableMap<String, Any?>, source: MutableMap<String, Any?>): MutableMap<String, Any?> {
  for (key in jsKeys(source)) {
    if (key in UNSAFE_KEYS) continue
    val value = source[key]
    val current = target[key]
    when {
      isRecord(value) && isRecord(current) ->
        merge(asConfig(current), asConfig(value))
      isRecord(value) ->
        target[key] = merge(LinkedHashMap(), asConfig(value))
      else -> target[key] = value
    }
  }
  return target
}

/**
 * Group 1 is a `name:` head and group 2 a bare name. Group 3 is a word right after the head.
 * Otherwise group 4 is a body running to `}%%` or a lone CR, U+2028 or U+2029; a plain `\n` does
 * not end the body. Example: `%%{init: {"a":1}}%%` gives group 1 "init" and body `{"a":1}`,
 * because the first `}` is followed by `}%` rather than `}%%`.
 */
fun directiveMatches(text: String): List<JsMatch> {
  val matches = ArrayList<JsMatch>()
  var at = 0
  while (at < text.length) {
    val match = RE_DIRECTIVE_HEAD.matchAt(text, at) ?: break
    val start = match.end
    val wordMatch = RE_DIRECTIVE_WORD.matchAt(text, start)
    var end = wordMatch?.end ?: start
    var body: String? = null
    if (wordMatch == null) {
      while (end < text.length) {
        val c = text[end]
        if (text.startsWith("}%%", end) ||
          c == '\u2028' || c == '\u2029' || c == '\r' && text.getOrNull(end + 1) != '\n') break
        end++
      }
      body = text.substring(start, end)
    }
    while (end < text.length && isSpace(text[end])) end++
    if (text.startsWith("}%%", end)) end += 3
    matches.add(JsMatch(match.index, text, listOf(
      text.substring(match.index, end),
      match.get(1),
      match.get(2),
      wordMatch?.value,
      body,
    )))
    // end always lies past at, so the scan advances.
    at = end
  }
  return matches
}

private fun directives(
  text: String, config: MutableMap<String, Any?>, steps: MutableList<List<IntArray>>?,
): String {
  if ("%%{" !in text) return text
  // The quote-swapped, trimmed copy is used only for reading config; its offsets differ, so
  // removal reruns the scan on the untouched text.
  val normalized = jsReplace(jsTrim(text), RE_QUOTE, "\"")
  for (match in directiveMatches(normalized)) {
    // The head regex ignores case but these names match exactly, so `%%{INIT: ...}%%` is removed
    // without being applied.
    when (match.get(1) ?: match.get(2)) {
      "wrap" -> config["wrap"] = true
      "init", "initialize" -> {
        val s = match.get(4)
        if (!s.isNullOrEmpty()) {
          try {
            // When a word follows the head, group 4 is null and nothing is parsed. JSON that fails
            // to parse leaves config unchanged.
            val args = jsonParse(jsTrim(match.get(4)!!))
            if (isRecord(args)) merge(config, asConfig(args))
          } catch (_: Exception) {}
        }
      }
    }
  }
  val matches = directiveMatches(text)
  // These ranges are all plain removals from the untrimmed text.
  steps?.add(matches.map { intArrayOf(it.index, it.end, 0) })
  var from = 0
  val out = StringBuilder()
  for (match in matches) {
    out.append(text, from, match.index)
    from = match.end
  }
  out.append(text, from, text.length)
  return out.toString()
}

/**
 * Pre-processes a Mermaid source text: reads the front matter, extracts the diagram config,
 * strips the directives, and leaves the surrounding text comment-free.
 */
fun preprocess(source: String, steps: MutableList<List<IntArray>>? = null): Preprocessed {
  // Front matter is merged before directives, so an inline init overrides front matter config on
  // the same key.
  var text = normalizeLineBreaks(source)
  // In HTML tags, swap the double quotes around attribute values for single quotes.
  val lastClose = if ('<' in text) text.lastIndexOf('>') else -1
  // Swapping `="x"` for `='x'` keeps the length, so no step is recorded and later offsets stay
  // valid. Text after the last `>` is left alone.
  if (lastClose > 0) {
    text =
      jsReplace(text.substring(0, lastClose + 1), RE_HTML_TAG) { m ->
        "<${m.get(1)}${jsReplace(m.get(2)!!, RE_ATTR, "='$1'")}>"
      } + text.substring(lastClose + 1)
  }

  // Extract front matter.
  val config: MutableMap<String, Any?> = LinkedHashMap()
  var title: String? = null
  var lineOffset = 0
  val front = if ("---" in text) matchFrontMatter(text) else null
  if (front != null) {
    // A line that lacks the front matter indent is kept as is.
    val body =
      if (front.indent.isNotEmpty()) jsSplit(front.body, "\n").joinToString("\n") { line ->
        if (line.startsWith(front.indent)) line.substring(front.indent.length) else line
      }
      else front.body
    val parsed = try {
      parseYaml(body)
    } catch (error: Exception) {
      // YAML parse failures surface as a SYNTAX PeleError that carries the parser message.
      throw PeleError("Front matter is not valid YAML. ${error.message}",
        PeleErrorCode.SYNTAX)
    }
    if (isRecord(parsed)) {
      val p = asConfig(parsed)
      if (isTruthy(p["title"])) title = jsString(p["title"])
      if (isRecord(p["config"])) merge(config, asConfig(p["config"]))
      // displayMode goes to config.gantt.displayMode, replacing any non-map `gantt` value with a
      // new map.
      if (isTruthy(p["displayMode"])) {
        val gantt =
          if (isRecord(config["gantt"])) asConfig(config["gantt"])
          else LinkedHashMap<String, Any?>().also { config["gantt"] = it }
        gantt["displayMode"] = jsString(p["displayMode"])
      }
    }
    // Count the lines taken up by the front matter.
    var i = text.indexOf('\n')
    // This counts the breaks inside the removed prefix; the example above has breaks at 3, 12 and
    // 16, giving 3.
    while (i != -1 && i < front.length) {
      lineOffset++
      i = text.indexOf('\n', i + 1)
    }
    text = text.substring(front.length)
    steps?.add(listOf(intArrayOf(0, front.length, 0)))
  }

  text = directives(text, config, steps)

  // withComments is the directive-free text before comment cleanup, and this cleanup call records
  // no steps.
  return Preprocessed(cleanupComments(text), title, config, text, lineOffset)
}

/**
 * An empty edit list is appended before editing, so a step exists even when nothing changes.
 */
private fun recording(steps: MutableList<List<IntArray>>?): MutableList<IntArray>? {
  if (steps == null) return null
  val edits = ArrayList<IntArray>()
  steps.add(edits)
  return edits
}

/**
 * For each occurrence of [keyword], removes the last `;` on its line when it comes after a `#`
 * that directly follows a colon (such as `color:#bbf;`).
 */
private fun dropColorSemicolons(
  text: String, keyword: String, steps: MutableList<List<IntArray>>?,
): String {
  // This step is appended even if the keyword is absent. The keyword is matched anywhere,
  // including inside a longer word.
  val edits = recording(steps)
  var from = text.indexOf(keyword)
  if (from == -1) return text
  val out = StringBuilder()
  var last = 0
  while (from != -1) {
    RE_LINE_BREAK.lastIndex = from
    // lastIndex minus one is the position of the single-character break.
    val lineEnd = if (RE_LINE_BREAK.test(text)) RE_LINE_BREAK.lastIndex - 1 else text.length
    var afterColon = false
    var hash = -1
    var j = from + keyword.length
    // Whitespace between a colon and `#` cancels the match. Example: in "classDef a color:#bbf;",
    // the `#` follows `:` directly, so the final `;` is dropped.
    while (j < lineEnd) {
      val c = text.charCodeAt(j)
      if (c == 58) afterColon = true
      else if (c == 35) {
        if (afterColon) { hash = j; break }
      } else if (isSpaceCode(c)) afterColon = false
      j++
    }
    if (hash != -1) {
      // The last `;` on the line counts only if it lies after that `#`.
      val semi = if (lineEnd - 1 < 0) -1 else text.lastIndexOf(';', lineEnd - 1)
      if (semi > hash) {
        edits?.add(intArrayOf(semi, semi + 1, 0))
        out.append(text, last, semi)
        last = semi + 1
      }
    }
    // Searching resumes after the line break, so at most one semicolon per line is dropped.
    from = if (lineEnd >= text.length) -1 else text.indexOf(keyword, lineEnd + 1)
  }
  // last stays 0 only when nothing was removed, because a removed `;` always lies after a `#`.
  return if (last == 0) text else out.append(text, last, text.length).toString()
}

/**
 * Drops the color semicolons of `style` and `classDef` lines, then replaces each `#name;` entity
 * with U+FB02 U+00B0 (plus another U+00B0 for a number), the name, and U+00B6 U+00DF.
 */
fun encodeEntities(textIn: String, steps: MutableList<List<IntArray>>? = null): String {
  // Without `#`, neither pass runs and no steps are recorded.
  if ('#' !in textIn) return textIn
  val text =
    dropColorSemicolons(dropColorSemicolons(textIn, "style", steps), "classDef", steps)
  val edits = recording(steps)
  return jsReplace(text, RE_ENTITY) { m ->
    val value = m.value
    val inner = value.substring(1, value.length - 1)
    // Example: "#35;" becomes U+FB02 U+00B0 U+00B0 "35" U+00B6 U+00DF, which is 7 characters,
    // recorded as [index, index+4, 7].
    val marker = (if (RE_INT.test(inner)) "\uFB02\u00B0\u00B0" else "\uFB02\u00B0") +
      inner + "\u00B6" + LATIN_SMALL_LETTER_SHARP_S
    edits?.add(intArrayOf(m.index, m.index + value.length, marker.length))
    marker
  }
}

package pele

import pele.js.JsRegExp
import pele.js.jsMatchAll
import pele.js.jsSlice
import pele.js.jsTrimEnd
import kotlin.math.max
import kotlin.math.min

// Parse-time errors: locating an offset in the written input and building the
// "Parse error on line N…" / lexical error messages with a caret snippet.

// ---- locating an error in the original text ----

private val origin = ThreadLocal<Origin?>()

/** Each match of [re] in [text] as an edit `[from, to, length]`. */
internal fun replacements(text: String, re: JsRegExp, length: Int): MutableList<IntArray> =
    jsMatchAll(text, re).map { intArrayOf(it.index, it.index + it.value.length, length) }.toMutableList()

/**
 * An input offset translated backward through one transform step. [edits] is the
 * ordered list of edits the step applied; this is the inverse of that shift.
 */
private fun stepInput(edits: List<IntArray>, at: Int): Int {
    var shift = 0
    for (edit in edits) {
        val from = edit[0]; val to = edit[1]; val length = edit[2]
        val start = from - shift
        if (at < start) break
        // An offset inside the replacement maps into the replaced span, clamped to its last
        // character; e.g. edit [10, 15, 2] maps 11 to 11 and beyond to 14.
        if (at < start + length) return from + min(at - start, (to - from) - 1)
        // Each edit shifts later text by its removed length minus its inserted length.
        shift += (to - from) - length
    }
    return at + shift
}

/**
 * Translate an offset in the transformed text back to the original input, by
 * inverting steps newest first. A step with no edits leaves the offset unchanged.
 */
fun inputOffset(steps: List<List<IntArray>>, at: Int): Int {
    var result = at
    // Steps were applied oldest first, so they are undone newest first.
    for (s in steps.indices.reversed()) result = stepInput(steps[s], result)
    return result
}

/** Run [run] with [next] as the error-map layer, restoring the previous one afterwards. */
fun <T> locatingIn(next: Origin, run: () -> T): T {
    val prev = origin.get()
    origin.set(next)
    // The previous layer is restored even when run throws, so nested calls unwind correctly.
    try { return run() } finally { origin.set(prev) }
}

/** Maps [offset] in [src] back to the written source when [src] is the current origin's parsed text. */
internal fun written(src: String, offset: Int): Pair<String, Int> {
    val o = origin.get()
    // Only the exact parsed text is mapped; any other string keeps its own offsets.
    return if (o != null && src == o.parsed) o.find(offset) else src to offset
}

internal fun locate(srcIn: String, offsetIn: Int): Location {
    var src = srcIn
    var offset = offsetIn
    // An offset at or past the end of the trimmed text is placed just after its
    // last character.
    val end = jsTrimEnd(src).length
    if (end > 0 && offset >= end) {
        // The last character is mapped and then stepped past, since the end offset itself may have
        // no written position.
        val w = written(src, end - 1); src = w.first; offset = w.second + 1
    } else {
        val w = written(src, offset); src = w.first; offset = w.second
    }

    var line = 1
    var lineStart = 0
    var i = src.indexOf('\n')
    // Counts newlines strictly before offset, so a newline at offset stays on the current line.
    while (i != -1 && i < offset) {
        line++
        lineStart = i + 1
        i = src.indexOf('\n', i + 1)
    }
    // A negative offset searches from zero.
    var lineEnd = src.indexOf('\n', max(offset, 0))
    if (lineEnd == -1) lineEnd = src.length
    val column = offset - lineStart + 1
    val text = jsSlice(src, lineStart, lineEnd)
    // The caret sits under column, which is one-based, so column 1 gets no dashes.
    return Location(line, column, text + "\n" + "-".repeat(max(column - 1, 0)) + "^")
}

// ---- messages ----

internal fun syntaxError(type: String, src: String, offset: Int, detail: String, lexical: Boolean = false): PeleError {
    val loc = locate(src, offset)
    val head = if (lexical)
        "Lexical error on line ${loc.line}. Unrecognized text."
    else
        "Parse error on line ${loc.line}:"
    val message = if (lexical) head + "\n" + loc.snippet else head + "\n" + loc.snippet + "\n" + detail
    return PeleError(
        message,
        PeleErrorCode.SYNTAX,
        PeleErrorInfo(type, line = loc.line, column = loc.column, snippet = loc.snippet),
    )
}

/*
 * Parses a JSON body with the platform parser, requires an object root, and pairs the result with
 * a map from each object's JSON pointer to its keys in written order. That map comes from a
 * hand-written walker run over the same text. On a syntax error the text is reparsed in its
 * writtenCodes form to get a message. A position is then read from that message as an offset, a
 * line and column, or end of input. Failing that, the walker's failing offset is used, and the
 * result is counted on from an origin asked for only on failure.
 */
package pele.diagrams.usecase

import pele.PeleError
import pele.PeleErrorCode
import pele.PeleErrorInfo
import pele.js.JsRegExp
import pele.js.JsonSyntaxError
import pele.js.charCodeAt
import pele.js.jsParseInt
import pele.js.jsReplaceAll
import pele.js.jsonParse
import pele.text.writtenCodes
import pele.util.isDigit
import pele.util.isHex

/**
 * Captures a character offset from a parser message.
 */
private val RE_POSITION = JsRegExp("\\bposition (\\d+)\\b")

/**
 * Captures a line and a column, both counted from 1 within the parsed text.
 */
private val RE_LOCAL = JsRegExp("\\bline (\\d+) column (\\d+)\\b")

/**
 * Case-insensitive match for messages meaning the input ended early; such errors are placed at the
 * end of the text.
 */
private val RE_END = JsRegExp("unexpected end|end of json input", "i")

/// Walks the JSON text and records, for every object keyed by its JSON pointer, its property names
/// in written order. A repeated key drops the entries recorded inside its earlier value. Throws
/// [WalkError] at the offset where the text stops being valid JSON.
private fun propertyOrder(text: String): Map<String, List<String>> {
    // The created list records each object's pointer in order of its opening brace, and its
    // indices mark which objects a value contains. The state is 0 when a value is expected, 1 when
    // a key is expected, and 2 after a value.
    val order = LinkedHashMap<String, MutableList<String>>()
    val created = ArrayList<String>()
    val stack = ArrayList<Frame>()
    val n = text.length
    var at = 0
    var pointer = ""
    var state = 0
    // Skips only JSON whitespace: space, tab, LF and CR.
    fun skip() {
        while (at < n) {
            val c = text.charCodeAt(at)
            if (c != 32 && c != 9 && c != 10 && c != 13) break
            at++
        }
    }
    // Called with at on the opening quote and leaves it just past the closing quote. Without
    // decode, the string is only checked.
    fun readString(decode: Boolean): String {
        at++
        val value = StringBuilder()
        while (at < n) {
            val start = at
            val ch = text[at++]
            if (ch == '"') return value.toString()
            if (ch < ' ') throw WalkError(start)
            if (ch != '\\') {
                if (decode) value.append(ch)
                continue
            }
            val escapeAt = at
            val escape = text.getOrNull(at++)
            val decoded = when (escape) {
                '"', '\\', '/' -> escape.toString()
                'b' -> "\b"
                'f' -> "\u000C"
                'n' -> "\n"
                'r' -> "\r"
                't' -> "\t"
                'u' -> {
                    // The bounds are clamped so a cut-off escape near the end gives a short unit
                    // and fails the length check rather than the substring call.
                    val unit = text.substring(minOf(at, n), minOf(at + 4, n))
                    if (unit.length != 4 || !unit.all { it.isHex() }) {
                        throw WalkError(at)
                    }
                    at += 4
                    // Each escape yields one UTF-16 unit; a surrogate pair arrives as two escapes.
                    unit.toInt(16).toChar().toString()
                }
                else -> throw WalkError(escapeAt)
            }
            if (decode) value.append(decoded)
        }
        throw WalkError(at)
    }
    // Compares one character at a time so the error lands on the first mismatch; for "tru" at the
    // end it lands at at + 3.
    fun literal(word: String) {
        for (k in word.indices) {
            if (text.getOrNull(at + k) != word[k]) throw WalkError(at + k)
        }
        at += word.length
    }
    fun number() {
        if (text.charCodeAt(at) == 45) at++
        if (text.charCodeAt(at) == 48) at++
        else {
            if (!text.charCodeAt(at).isDigit()) throw WalkError(at)
            while (text.charCodeAt(at).isDigit()) at++
        }
        if (text.charCodeAt(at) == 46) {
            at++
            if (!text.charCodeAt(at).isDigit()) throw WalkError(at)
            while (text.charCodeAt(at).isDigit()) at++
        }
        // OR-ing with 32 folds 'E' onto 'e', so both exponent markers match.
        if ((text.charCodeAt(at) or 32) == 101) {
            at++
            if (text.charCodeAt(at) == 43 || text.charCodeAt(at) == 45) at++
            if (!text.charCodeAt(at).isDigit()) throw WalkError(at)
            while (text.charCodeAt(at).isDigit()) at++
        }
    }
    skip()
    loop@ while (true) {
        when (state) {
            0 -> {
                skip()
                val c = text.charCodeAt(at)
                // Set first so that scalars and empty containers go straight on as a finished
                // value.
                state = 2
                when {
                    c == 123 -> {
                        at++
                        val keys = ArrayList<String>()
                        // Every object gets an entry, even an empty one, and its index in created.
                        order[pointer] = keys
                        created.add(pointer)
                        skip()
                        if (text.charCodeAt(at) == 125) {
                            at++
                            continue@loop
                        }
                        stack.add(Frame(true, pointer, keys, LinkedHashMap(), "", 0, 0))
                        state = 1
                    }
                    c == 91 -> {
                        at++
                        skip()
                        if (text.charCodeAt(at) == 93) {
                            at++
                            continue@loop
                        }
                        // Arrays get no entry of their own; element pointers carry the index,
                        // starting with /0.
                        stack.add(Frame(false, pointer, ArrayList(), LinkedHashMap(), "", 0, 0))
                        pointer += "/0"
                        state = 0
                    }
                    // Strings in value position are checked, not decoded.
                    c == 34 -> readString(false)
                    c == 116 -> literal("true")
                    c == 102 -> literal("false")
                    c == 110 -> literal("null")
                    c == 45 || c.isDigit() -> number()
                    else -> throw WalkError(at)
                }
            }
            1 -> {
                val frame = stack[stack.size - 1]
                if (text.charCodeAt(at) != 34) throw WalkError(at)
                val key = readString(true)
                val range = frame.ranges[key]
                // A repeated key keeps its first place and drops the objects nested in its earlier
                // value. For {"a":{"b":{}},"a":1}, "/a" and "/a/b" sit at created indices 1 and 2,
                // so the range [1,3) removes both.
                if (range == null) {
                    frame.keys.add(key)
                } else {
                    for (k in range[0] until range[1]) order.remove(created[k])
                }
                frame.key = key
                // Marks where this value's nested objects will start in created.
                frame.from = created.size
                skip()
                if (text.charCodeAt(at) != 58) throw WalkError(at)
                at++
                pointer = frame.pointer + "/" + key.jsReplaceAll("~", "~0").jsReplaceAll("/", "~1")
                state = 0
            }
            else -> {
                // An empty stack means the root value is complete.
                val frame = stack.getOrNull(stack.size - 1) ?: break@loop
                if (frame.`object`) frame.ranges[frame.key] = intArrayOf(frame.from, created.size)
                else frame.index += 1
                skip()
                val c = text.charCodeAt(at)
                // A closing } or ] pops the frame; state stays 2, so the parent then treats the
                // closed container as its finished value.
                if (c == if (frame.`object`) 125 else 93) {
                    at++
                    stack.removeAt(stack.size - 1)
                    continue@loop
                }
                if (c != 44) throw WalkError(at)
                at++
                skip()
                // Only arrays use this pointer; objects rebuild it from the next key in state 1.
                pointer = frame.pointer + "/" + frame.index
                state = if (frame.`object`) 1 else 0
            }
        }
    }
    // Trailing whitespace is allowed; any other character after the root value is an error.
    skip()
    if (at != n) throw WalkError(at)
    return order
}

/// The line and column an offset into the text lands on, counted on from the given start: a CR,
/// an LF and a CRLF each end one line.
private fun locationAt(text: String, offset: Int, lineIn: Int, columnIn: Int): Pair<Int, Int> {
    var line = lineIn
    var column = columnIn
    // The offset is clamped to the text. For "a\r\nb" with offset 4 from (1,1), the result is
    // (2,1): the LF after the CR adds nothing.
    for (i in 0 until minOf(maxOf(offset, 0), text.length)) {
        when (text.charCodeAt(i)) {
            13 -> { line++; column = 1 }
            10 -> {
                if (i == 0 || text.charCodeAt(i - 1) != 13) {
                    line++
                    column = 1
                }
            }
            else -> column++
        }
    }
    return Pair(line, column)
}

private fun locationFromMessage(
    message: String,
    text: String,
    line: Int,
    column: Int,
): Pair<Int, Int>? {
    val position = RE_POSITION.exec(message)
    // The offset is counted from the start of the given text.
    if (position != null) return locationAt(text, jsParseInt(position[1]!!, 10).toInt(), line, column)
    val local = RE_LOCAL.exec(message)
    if (local != null) {
        val localLine = jsParseInt(local[1]!!, 10).toInt()
        val localColumn = jsParseInt(local[2]!!, 10).toInt()
        return Pair(line + localLine - 1, if (localLine == 1) column + localColumn - 1 else localColumn)
    }
    if (RE_END.test(message)) return locationAt(text, text.length, line, column)
    // Null sends the caller to the walker.
    return null
}

private fun jsonError(message: String, line: Int, column: Int): PeleError =
    PeleError(
        "$message (line $line, column $column)",
        code = PeleErrorCode.SYNTAX,
        info = PeleErrorInfo("usecase", line = line, column = column),
    )

/// Parse a JSON body whose root must be an object, keeping each object's property order, or fail
/// with a syntax error placed at the line and column it points to, counted on from [origin].
@Suppress("UNCHECKED_CAST")
fun parseOrderedJson(text: String, origin: () -> Pair<Int, Int>): OrderedJson {
    val parsed = try {
        jsonParse(text)
    } catch (error: JsonSyntaxError) {
        // If the writtenCodes form differs and also fails, its message is used, since locations
        // are measured against that form.
        var message = error.message ?: ""
        val shown = writtenCodes(text)
        if (shown != text) try {
            jsonParse(shown)
        } catch (again: JsonSyntaxError) {
            message = again.message ?: ""
        }
        val (line, column) = origin()
        val location = locationFromMessage(message, shown, line, column) ?: run {
            // No position in the message: walk the text to find where it breaks.
            var offset = 0
            try {
                propertyOrder(shown)
            } catch (walk: WalkError) {
                offset = walk.offset
            }
            locationAt(shown, offset, line, column)
        }
        throw jsonError("Invalid JSON: $message", location.first, location.second)
    }
    // Arrays, strings, numbers, booleans and null roots are rejected at the origin.
    if (parsed !is Map<*, *>) {
        val (line, column) = origin()
        throw jsonError("JSON value must have an object root", line, column)
    }
    // The key order is walked on the original text, not the writtenCodes form.
    return OrderedJson(parsed as Map<String, Any?>, propertyOrder(text))
}

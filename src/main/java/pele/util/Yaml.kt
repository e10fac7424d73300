package pele.util

import java.math.BigInteger
import pele.js.JsRegExp

/*
 * A small YAML reader for front matter and node metadata. It knows block mappings and sequences
 * (by indentation), flow mappings and sequences (which may span lines), plain, single- and
 * double-quoted scalars, block scalars (`|` and `>`, with chomping and indentation indicators)
 * and `#` comments. Scalars are typed as in the core schema: null, Boolean, Double or String.
 * Anchors, aliases, tags and multiple documents are not supported.
 */

/** Matches each carriage return; [Reader] turns them into newlines. */
internal val RE_CR = JsRegExp("\\r", "g")

/**
 * Accepts a leading sign, a bare fraction and a trailing dot, so "+1", ".5" and "1." all become
 * numbers, and "1e3" reads as 1000.0.
 */
private val RE_DECIMAL = JsRegExp("^[-+]?(?:\\.[0-9]+|[0-9]+(?:\\.[0-9]*)?)(?:[eE][-+]?[0-9]+)?$")
/**
 * Hex and octal digits go through BigInteger so any length parses; "0x1F" gives 31.0 and "0o17"
 * gives 15.0, while an upper-case "0X" stays a string.
 */
private val RE_HEX = JsRegExp("^0x[0-9a-fA-F]+$")
private val RE_OCTAL = JsRegExp("^0o[0-7]+$")
private val RE_INF = JsRegExp("^[-+]?\\.(?:inf|Inf|INF)$")
private val RE_NAN = JsRegExp("^\\.(?:nan|NaN|NAN)$")

/**
 * Parses one YAML document. A mapping becomes a [LinkedHashMap] with String keys, a sequence an
 * [ArrayList]; an empty document gives null. Throws [YamlError] ("YAML: …") on bad input.
 */
fun parseYaml(text: String): Any? {
    val r = Reader(text)
    r.skipBlank()
    if (r.i >= r.lines.size) return null
    // Parent -1 makes a top-level node at column 0 count as deeper than its parent.
    val value = node(r, -1)
    r.skipBlank()
    if (r.i < r.lines.size) fail(r, "end of the document expected")
    return value
}

/** Throws a [YamlError] that names the reader's current line (1-based). */
private fun fail(r: Reader, message: String): Nothing =
    throw YamlError("YAML: $message (line ${minOf(r.i, r.lines.size - 1) + 1})")

/** Whether [s] (a line without its indentation) is a block sequence entry: `-` then a space or nothing. */
private fun isItem(s: String) = s.startsWith("-") && (s.length == 1 || isBlank(s[1].code))

/** Cuts a ` #` comment off [s] and trailing blanks; [s] itself does not start with `#`. */
private fun cutComment(s: String): String {
    var end = s.length
    // Starting at 1 and requiring a blank before '#' keeps a hash inside a word, so "a#b" stays
    // whole while "a #b" becomes "a".
    for (k in 1 until s.length) if (s[k] == '#' && isBlank(s[k - 1].code)) { end = k; break }
    return s.substring(0, end).trimEnd(' ', '\t')
}

/**
 * Reads the node that starts on the current (non-blank) line, all of whose lines are indented
 * deeper than [parent] (-1 for the document).
 */
private fun node(r: Reader, parent: Int): Any? {
    val ind = r.indent()
    val content = r.lines[r.i].substring(ind)
    return when {
        isItem(content) -> sequence(r, ind)
        splitKey(content) != null -> mapping(r, ind)
        else -> scalar(r, content, parent)
    }
}

/**
 * The value of a key or dash with nothing after it on its line: a node on the following deeper
 * lines, or null. With [sameLevel], a sequence at the key's own indentation [ind] is its value too.
 */
private fun child(r: Reader, ind: Int, sameLevel: Boolean): Any? {
    r.skipBlank()
    if (r.i >= r.lines.size) return null
    val k = r.indent()
    return when {
        k > ind -> node(r, ind)
        sameLevel && k == ind && isItem(r.lines[r.i].substring(k)) -> sequence(r, ind)
        else -> null
    }
}

/** Reads the `- item` lines at indentation [ind]. */
private fun sequence(r: Reader, ind: Int): ArrayList<Any?> {
    val list = ArrayList<Any?>()
    while (r.i < r.lines.size && r.indent() == ind && isItem(r.lines[r.i].substring(ind))) {
        val line = r.lines[r.i]
        var k = ind + 1
        while (k < line.length && isBlank(line[k].code)) k++
        if (k == line.length || line[k] == '#') {
            r.i++
            list.add(child(r, ind, false))
        } else {
            // The dash becomes indentation, so "- a: 1" starts a mapping at the column of "a",
            // which the entries on the following lines line up with.
            r.lines[r.i] = " ".repeat(k) + line.substring(k)
            // The dash's column is the parent, so the item's continuation lines must sit deeper
            // than the dash.
            list.add(node(r, ind))
        }
        r.skipBlank()
    }
    if (r.i < r.lines.size && r.indent() > ind) fail(r, "bad indentation of a sequence entry")
    return list
}

/** Reads the `key: value` lines at indentation [ind]. */
private fun mapping(r: Reader, ind: Int): LinkedHashMap<String, Any?> {
    val map = LinkedHashMap<String, Any?>()
    while (r.i < r.lines.size && r.indent() == ind) {
        val content = r.lines[r.i].substring(ind)
        val split = splitKey(content) ?: fail(r, "a mapping entry (key: value) is expected")
        if (map.containsKey(split.key)) fail(r, "duplicated mapping key \"${split.key}\"")
        val rest = content.substring(split.length).trimStart(' ', '\t')
        map[split.key] = when {
            // sameLevel is true here, so "key:" followed by "- a" at the key's own column gives
            // the sequence as the key's value.
            rest == "" || rest[0] == '#' -> {
                r.i++
                child(r, ind, true)
            }
            // "a: b: c" and "a: - x" are rejected rather than read as nested collections.
            isItem(rest) || splitKey(rest) != null ->
                fail(r, "a block mapping or sequence cannot start on the line of its key")
            else -> scalar(r, rest, ind)
        }
        r.skipBlank()
    }
    if (r.i < r.lines.size && r.indent() > ind) fail(r, "bad indentation of a mapping entry")
    return map
}

/**
 * Splits a block mapping entry `key: value` (or `"key": value`): the key and the length up to and
 * including the colon. Null when [s] is no mapping entry.
 */
private fun splitKey(s: String): SplitKey? {
    if (s == "" || s[0] in "[{#|>" || isItem(s)) return null
    if (s[0] == '"' || s[0] == '\'') {
        val f = Flow(s, 0)
        // An unfinished or bad quoted key is left to the scalar reader, which reports it.
        val key = try {
            f.quoted()
        } catch (_: RuntimeException) {
            return null
        }
        // f.p now sits just past the closing quote; blanks may come before the colon, as in '"a" :
        // 1'.
        var k = f.p
        while (k < s.length && isBlank(s[k].code)) k++
        return if (k < s.length && s[k] == ':') SplitKey(key, k + 1) else null
    }
    var k = s.indexOf(':')
    while (k >= 0 && k + 1 < s.length && !isBlank(s[k + 1].code)) k = s.indexOf(':', k + 1)
    // A colon after a comment has begun does not make a key.
    if (k < 0 || cutComment(s).length < k) return null
    return SplitKey(s.substring(0, k).trimEnd(' ', '\t'), k + 1)
}

/** Reads the scalar or flow collection [text] that starts on the current line (not a comment). */
private fun scalar(r: Reader, text: String, parent: Int): Any? = when (text[0]) {
    '[', '{', '"', '\'' -> flow(r, text)
    '|', '>' -> blockScalar(r, text, parent)
    '&', '*', '!' -> fail(r, "anchors, aliases and tags are not supported")
    else -> plain(r, text, parent)
}

/**
 * Reads a plain scalar: [first] and any continuation lines deeper than [parent], folded with
 * spaces (blank lines between them become newlines), up to a comment.
 */
private fun plain(r: Reader, first: String, parent: Int): Any? {
    val sb = StringBuilder(cutComment(first))
    // False when a comment was cut off; the comment then ends the scalar and later lines are not
    // folded in.
    var open = sb.length == first.trimEnd(' ', '\t').length
    var breaks = 0
    r.i++
    while (open && r.i < r.lines.size) {
        val line = r.lines[r.i].trim(' ', '\t')
        if (line == "") {
            breaks++
            r.i++
            continue
        }
        // A comment line, a "---" line or a line no deeper than the parent ends the scalar; blank
        // lines already counted then add nothing.
        if (line[0] == '#' || line == "---" || r.indent() <= parent) break
        // A deeper continuation that looks like "key: value" is reported instead of being folded
        // into the text.
        if (splitKey(line) != null) fail(r, "bad indentation of a mapping entry")
        val part = cutComment(line)
        open = part.length == line.length
        // "a" then "  b" gives "a b"; with one blank line between them it gives "a\nb".
        sb.append(if (breaks == 0) " " else "\n".repeat(breaks)).append(part)
        breaks = 0
        r.i++
    }
    return resolve(sb.toString())
}

/** Types a plain scalar as in the core schema: null, Boolean, Double or else the String itself. */
private fun resolve(s: String): Any? = when (s) {
    "", "~", "null", "Null", "NULL" -> null
    "true", "True", "TRUE" -> true
    "false", "False", "FALSE" -> false
    else -> when {
        RE_DECIMAL.test(s) -> s.toDouble()
        RE_HEX.test(s) -> BigInteger(s.substring(2), 16).toDouble()
        RE_OCTAL.test(s) -> BigInteger(s.substring(2), 8).toDouble()
        RE_INF.test(s) -> if (s[0] == '-') Double.NEGATIVE_INFINITY else Double.POSITIVE_INFINITY
        RE_NAN.test(s) -> Double.NaN
        else -> s
    }
}

/**
 * Reads a block scalar whose header (`|` or `>`, then chomping `-`/`+` and an indentation digit
 * in either order) is [header]; its lines are indented deeper than [parent].
 */
private fun blockScalar(r: Reader, header: String, parent: Int): String {
    val folded = header[0] == '>'
    var chomp = ' '
    var indent = -1
    var k = 1
    while (k < header.length && !isBlank(header[k].code)) {
        // An indentation digit counts from the parent's column, with -1 read as 0: "key: |2" at
        // column 0 puts content at column 2.
        when (val c = header[k]) {
            '-', '+' -> chomp = c
            in '1'..'9' -> indent = maxOf(parent, 0) + (c - '0')
            else -> fail(r, "bad block scalar header \"$header\"")
        }
        k++
    }
    val tail = header.substring(k).trim(' ', '\t')
    if (tail != "" && tail[0] != '#') fail(r, "bad block scalar header \"$header\"")
    r.i++
    val lines = ArrayList<String>()
    while (r.i < r.lines.size) {
        val line = r.lines[r.i]
        var s = 0
        while (s < line.length && line[s] == ' ') s++
        if (s < line.length) {
            // The first content line fixes the indentation, unless the header gave it.
            if (indent == -1) {
                // A first content line no deeper than the parent ends the scalar, which is then
                // empty.
                if (s <= parent) break
                indent = s
            }
            if (s < indent) break
        }
        lines.add(if (s < line.length) line.substring(indent) else "")
        r.i++
    }
    // When the text ends in a newline, the empty piece after it is no line.
    if (r.i == r.lines.size && r.lines.last() == "" && lines.lastOrNull() == "") lines.removeAt(lines.size - 1)
    var end = lines.size
    while (end > 0 && lines[end - 1] == "") end--
    val content = lines.subList(0, end)
    val body = if (folded) fold(content) else content.joinToString("\n")
    return when {
        chomp == '-' -> body
        // Keep restores every trailing line break: lines "a", "", "" give "a" plus three newlines.
        chomp == '+' -> body + "\n".repeat(lines.size - end + (if (end > 0) 1 else 0))
        end > 0 -> body + "\n"
        else -> ""
    }
}

/**
 * Folds the lines of a `>` scalar: neighbouring text lines join with a space, each blank line
 * between them is a newline, and more-indented lines keep their line breaks.
 */
private fun fold(lines: List<String>): String {
    val sb = StringBuilder()
    var started = false
    var prevText = false
    var empties = 0
    for (line in lines) {
        if (line == "") {
            empties++
            continue
        }
        // Lines here have the block indentation removed, so one starting with a blank is more
        // indented and keeps its breaks.
        val text = !isBlank(line[0].code)
        if (!started) sb.append("\n".repeat(empties))
        else if (prevText && text) sb.append(if (empties == 0) " " else "\n".repeat(empties))
        else sb.append("\n".repeat(empties + 1))
        sb.append(line)
        started = true
        prevText = text
        empties = 0
    }
    return sb.toString()
}

/**
 * Reads a flow collection or quoted scalar that starts with [first], taking in the following
 * lines while it is unfinished.
 */
private fun flow(r: Reader, first: String): Any? {
    var text = first
    var last = r.i
    while (true) {
        try {
            // r.i + 1 is the 1-based number of the first line, which Flow.fail counts from.
            val f = Flow(text, r.i + 1)
            val value = f.value()
            f.end()
            r.i = last + 1
            return value
        } catch (e: Incomplete) {
            // When the document runs out, the Incomplete message becomes a YamlError.
            if (++last >= r.lines.size) fail(r, e.message)
            text += "\n" + r.lines[last]
        }
    }
}

/**
 * A cursor over flow text [s] (lines joined with "\n", the first being line [line0]). Running out
 * of text throws [Incomplete], so the caller can add a line and try again.
 */
private class Flow(val s: String, val line0: Int) {
    var p = 0

    fun fail(message: String): Nothing {
        var line = line0
        for (k in 0 until minOf(p, s.length)) if (s[k] == '\n') line++
        throw YamlError("YAML: $message (line $line)")
    }

    /** Steps over blanks, line breaks and comments; throws [Incomplete] at the end when [more]. */
    fun skip(more: Boolean = true) {
        while (p < s.length) {
            val c = s[p]
            if (c == ' ' || c == '\t' || c == '\n') p++
            else if (c == '#' && (p == 0 || s[p - 1].isWhitespace())) {
                while (p < s.length && s[p] != '\n') p++
            } else return
        }
        if (more) throw Incomplete("unexpected end of the stream within a flow collection")
    }

    /** Checks that only blanks and a comment follow the value. */
    fun end() {
        skip(false)
        if (p < s.length) fail("unexpected content after the value")
    }

    fun value(): Any? {
        skip()
        return when (s[p]) {
            '[' -> sequence()
            '{' -> mapping()
            '"', '\'' -> quoted()
            ',', ']', '}', ':' -> fail("unexpected '${s[p]}'")
            '&', '*', '!' -> fail("anchors, aliases and tags are not supported")
            else -> resolve(plain())
        }
    }

    /** After an entry: a comma (stepped over) or the [close] bracket (left in place). */
    private fun next(close: Char) {
        skip()
        if (s[p] == ',') p++
        else if (s[p] != close) fail("missed comma between flow collection entries")
    }

    private fun sequence(): ArrayList<Any?> {
        p++
        val list = ArrayList<Any?>()
        while (true) {
            skip()
            // Checked after skip, so a trailing comma is allowed: "[a, b, ]" gives two entries.
            if (s[p] == ']') { p++; return list }
            list.add(value())
            next(']')
        }
    }

    private fun mapping(): LinkedHashMap<String, Any?> {
        p++
        val map = LinkedHashMap<String, Any?>()
        while (true) {
            skip()
            if (s[p] == '}') { p++; return map }
            val key = if (s[p] == '"' || s[p] == '\'') quoted() else plain()
            if (map.containsKey(key)) fail("duplicated mapping key \"$key\"")
            skip()
            // A key without a colon, or with nothing after it, maps to null: "{a, b: }" gives a
            // and b both null.
            var value: Any? = null
            if (s[p] == ':') {
                p++
                skip()
                if (s[p] != ',' && s[p] != '}') value = value()
            }
            map[key] = value
            next('}')
        }
    }

    /** A plain scalar in flow context, up to `,`, a bracket, `: ` or a comment; lines fold to spaces. */
    private fun plain(): String {
        val start = p
        while (true) {
            // Flow text must close with a bracket, so running out mid-scalar asks the caller for
            // another line.
            if (p >= s.length) throw Incomplete("unexpected end of the stream within a flow collection")
            val c = s[p]
            if (c in ",[]{}") break
            if (c == ':' && (p + 1 >= s.length || s[p + 1].isWhitespace() || s[p + 1] in ",[]{}")) break
            if (c == '#' && p > start && s[p - 1].isWhitespace()) break
            p++
        }
        val parts = s.substring(start, p).split('\n').map { it.trim(' ', '\t') }
        val sb = StringBuilder()
        var breaks = 0
        for (part in parts) {
            if (part == "") { breaks++; continue }
            if (sb.isNotEmpty()) sb.append(if (breaks == 0) " " else "\n".repeat(breaks))
            sb.append(part)
            breaks = 0
        }
        return sb.toString()
    }

    /** A single- or double-quoted scalar; a line break folds to a space, blank lines to newlines. */
    fun quoted(): String {
        val q = s[p++]
        val sb = StringBuilder()
        // Length of sb after the last escape: trimming before a fold stops there.
        var kept = 0
        while (true) {
            if (p >= s.length) throw Incomplete("unexpected end of the stream within a quoted scalar")
            val c = s[p]
            when {
                // Two single quotes inside a single-quoted scalar stand for one: 'it''s' gives
                // it's.
                c == '\'' && q == '\'' && p + 1 < s.length && s[p + 1] == '\'' -> {
                    sb.append('\'')
                    p += 2
                }
                c == q -> {
                    p++
                    return sb.toString()
                }
                c == '\\' && q == '"' -> {
                    escape(sb)
                    kept = sb.length
                }
                c == '\n' -> {
                    // Blanks before a line break are dropped, except those an escape produced,
                    // such as "\ ".
                    while (sb.length > kept && isBlank(sb[sb.length - 1].code)) sb.setLength(sb.length - 1)
                    val n = breaks()
                    sb.append(if (n == 0) " " else "\n".repeat(n))
                }
                else -> {
                    sb.append(c)
                    p++
                }
            }
        }
    }

    /**
     * Steps over the line break at [p], the blank lines after it and the next line's leading
     * blanks; returns the number of blank lines.
     */
    private fun breaks(): Int {
        var n = 0
        p++
        while (true) {
            while (p < s.length && isBlank(s[p].code)) p++
            if (p < s.length && s[p] == '\n') { n++; p++ } else return n
        }
    }

    /** Decodes the escape at [p] (a backslash) in a double-quoted scalar into [sb]. */
    private fun escape(sb: StringBuilder) {
        p++
        if (p >= s.length) throw Incomplete("unexpected end of the stream within a quoted scalar")
        when (val c = s[p++]) {
            '0' -> sb.append('\u0000')
            'a' -> sb.append('\u0007')
            'b' -> sb.append('\b')
            't', '\t' -> sb.append('\t')
            'n' -> sb.append('\n')
            'v' -> sb.append('\u000B')
            'f' -> sb.append('\u000C')
            'r' -> sb.append('\r')
            'e' -> sb.append('\u001B')
            ' ', '"', '/', '\\' -> sb.append(c)
            'N' -> sb.append('\u0085')
            '_' -> sb.append('\u00A0')
            'L' -> sb.append('\u2028')
            'P' -> sb.append('\u2029')
            'x' -> sb.appendCodePoint(hex(2))
            'u' -> sb.appendCodePoint(hex(4))
            'U' -> sb.appendCodePoint(hex(8))
            // An escaped line break joins the lines without a space.
            '\n' -> while (p < s.length && isBlank(s[p].code)) p++
            else -> {
                p -= 2
                fail("unknown escape sequence \"\\$c\"")
            }
        }
    }

    private fun hex(n: Int): Int {
        // Fewer than n characters left, or a value too large for Int, gives null and so an error.
        val code = if (p + n <= s.length) s.substring(p, p + n).toIntOrNull(16) else null
        // appendCodePoint takes nothing above U+10FFFF; "\U00110000" is an error.
        if (code == null || code > 0x10FFFF || code < 0) fail("bad hexadecimal escape")
        p += n
        return code
    }
}

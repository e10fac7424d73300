package pele.js

/** Whether a string key is a JS array index ("0".."4294967294" with no leading zeros). */
internal fun isArrayIndex(key: String): Boolean {
    if (key.isEmpty() || key.length > 10) return false
    if (key == "0") return true
    if (key[0] !in '1'..'9') return false
    for (c in key) if (c !in '0'..'9') return false
    // Above 10 digits every key was rejected, so toLong cannot overflow; the cap 4294967295 itself
    // is excluded, matching the largest index "4294967294".
    return key.toLong() < 4294967295L
}

/**
 * JavaScript object key order for [map.keys]: array-index keys first in ascending numeric order,
 * then the rest in insertion order.
 */
internal fun <V> jsKeys(map: Map<String, V>): List<String> {
    val keys = map.keys
    // With no index keys, insertion order already is JS order, so the filter and sort are skipped.
    if (keys.none(::isArrayIndex)) return keys.toList()
    val indexKeys = keys.filter(::isArrayIndex).sortedBy { it.toLong() }
    val otherKeys = keys.filterNot(::isArrayIndex)
    return indexKeys + otherKeys
}

internal fun <V> jsEntries(map: Map<String, V>): List<Pair<String, V>> =
    jsKeys(map).map { it to map.getValue(it) }

/** Rebuild a map in JS key order. */
internal fun <V> jsOrdered(map: Map<String, V>): LinkedHashMap<String, V> {
    // Capacity is twice the size, so the map is not rehashed while it is filled.
    val out = LinkedHashMap<String, V>(map.size * 2)
    for (k in jsKeys(map)) out[k] = map.getValue(k)
    return out
}

/** JSON.parse for the subset the runtime feeds to the host. */
internal fun jsonParse(text: String): Any? = JsonParser(text).parseAll()

/** A `JSON.parse` failure (JS SyntaxError), with a V8-style message. */
class JsonSyntaxError(message: String) : RuntimeException(message)

/**
 * Strict `JSON.parse` of a whole text. Objects become [LinkedHashMap]s (a repeated key keeps its
 * first place and takes the last value), arrays [ArrayList]s and numbers [Double]s. Errors are
 * thrown as [JsonSyntaxError] with the engine's wording: `… in JSON at position N (line L column C)`,
 * `Unexpected token 'x', "…" is not valid JSON` or `Unexpected end of JSON input`.
 */
internal class JsonParser(private val text: String) {
    private var pos = 0

    fun parseAll(): Any? {
        skipSpace()
        val value = parseValue()
        skipSpace()
        if (pos < text.length) fail("Unexpected non-whitespace character after", "JSON")
        return value
    }

    private fun skipSpace() {
        while (pos < text.length) {
            val c = text[pos]
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r') pos++ else return
        }
    }

    /** Throws for the character at [at]: [expected] when given, else end of input, a number, a string or a bare token. */
    private fun unexpected(at: Int = pos, expected: String? = null): Nothing {
        pos = at
        if (expected != null) fail(expected)
        if (at >= text.length) throw JsonSyntaxError("Unexpected end of JSON input")
        val c = text[at]
        if (c == '-' || c in '0'..'9') fail("Unexpected number")
        if (c == '"') fail("Unexpected string")
        throw JsonSyntaxError("Unexpected token '" + tokenAt(at) + "', " + context(at) + " is not valid JSON")
    }

    /** The whole unit at [at], or a surrogate pair together. */
    private fun tokenAt(at: Int): String =
        if (text[at].isHighSurrogate() && at + 1 < text.length && text[at + 1].isLowSurrogate()) text.substring(at, at + 2)
        else text[at].toString()

    /** The source quoted as V8 shows it: whole when short, else up to ten units either side of [at]. */
    private fun context(at: Int): String {
        if (text.length <= CONTEXT * 2) return "\"" + text + "\""
        val from = maxOf(0, at - CONTEXT)
        val to = minOf(text.length, at + CONTEXT)
        return (if (from > 0) "...\"" else "\"") + text.substring(from, to) + (if (to < text.length) "\"..." else "\"")
    }

    /** Throws [message] placed at [pos] ("… in JSON at position N"), with its line and column. */
    private fun fail(message: String, where: String = "in JSON"): Nothing {
        var line = 1
        var column = 1
        var i = 0
        while (i < pos && i < text.length) {
            val c = text[i]
            if (c == '\n' || c == '\r') {
                if (c == '\r' && i + 1 < pos && text[i + 1] == '\n') i++
                line++
                column = 1
            } else column++
            i++
        }
        throw JsonSyntaxError("$message $where at position $pos (line $line column $column)")
    }

    private fun parseValue(): Any? {
        if (pos >= text.length) unexpected()
        return when (text[pos]) {
            '{' -> parseObject()
            '[' -> parseArray()
            '"' -> parseString()
            't' -> literal("true", true)
            'f' -> literal("false", false)
            'n' -> literal("null", null)
            else -> if (text[pos] == '-' || text[pos] in '0'..'9') parseNumber() else unexpected()
        }
    }

    private fun literal(word: String, value: Any?): Any? {
        for (k in word.indices) if (pos + k >= text.length || text[pos + k] != word[k]) unexpected(pos + k)
        pos += word.length
        return value
    }

    private fun parseObject(): LinkedHashMap<String, Any?> {
        val out = LinkedHashMap<String, Any?>()
        pos++
        skipSpace()
        if (pos < text.length && text[pos] == '}') {
            pos++
            return out
        }
        if (pos >= text.length || text[pos] != '"') unexpected(expected = "Expected property name or '}'")
        while (true) {
            val key = parseString()
            skipSpace()
            if (pos >= text.length || text[pos] != ':') unexpected(expected = "Expected ':' after property name")
            pos++
            skipSpace()
            out[key] = parseValue()
            skipSpace()
            if (pos < text.length && text[pos] == '}') {
                pos++
                return out
            }
            if (pos >= text.length || text[pos] != ',') unexpected(expected = "Expected ',' or '}' after property value")
            pos++
            skipSpace()
            if (pos >= text.length || text[pos] != '"') unexpected(expected = "Expected double-quoted property name")
        }
    }

    private fun parseArray(): ArrayList<Any?> {
        val out = ArrayList<Any?>()
        pos++
        skipSpace()
        if (pos < text.length && text[pos] == ']') {
            pos++
            return out
        }
        while (true) {
            out.add(parseValue())
            skipSpace()
            if (pos < text.length && text[pos] == ']') {
                pos++
                return out
            }
            if (pos >= text.length || text[pos] != ',') unexpected(expected = "Expected ',' or ']' after array element")
            pos++
            skipSpace()
        }
    }

    private fun parseString(): String {
        pos++
        val sb = StringBuilder()
        while (true) {
            if (pos >= text.length) fail("Unterminated string")
            val c = text[pos]
            when {
                c == '"' -> {
                    pos++
                    return sb.toString()
                }
                c < ' ' -> fail("Bad control character in string literal")
                c == '\\' -> {
                    pos++
                    if (pos >= text.length) fail("Unterminated string")
                    when (text[pos]) {
                        '"' -> sb.append('"')
                        '\\' -> sb.append('\\')
                        '/' -> sb.append('/')
                        'b' -> sb.append('\b')
                        'f' -> sb.append('\u000C')
                        'n' -> sb.append('\n')
                        'r' -> sb.append('\r')
                        't' -> sb.append('\t')
                        'u' -> {
                            var code = 0
                            for (k in 1..4) {
                                val d = if (pos + k < text.length) Character.digit(text[pos + k], 16) else -1
                                if (d < 0) {
                                    pos += k
                                    if (pos >= text.length) fail("Unterminated string")
                                    fail("Bad Unicode escape")
                                }
                                code = code * 16 + d
                            }
                            // Surrogate halves are kept as units, so an escaped pair joins up again.
                            sb.append(code.toChar())
                            pos += 4
                        }
                        else -> fail("Bad escaped character")
                    }
                    pos++
                }
                else -> {
                    sb.append(c)
                    pos++
                }
            }
        }
    }

    private fun parseNumber(): Double {
        val start = pos
        if (text[pos] == '-') {
            pos++
            if (pos >= text.length || text[pos] !in '0'..'9') {
                if (pos >= text.length) unexpected()
                fail("No number after minus sign")
            }
        }
        if (text[pos] == '0') pos++ else while (pos < text.length && text[pos] in '0'..'9') pos++
        if (pos < text.length && text[pos] == '.') {
            pos++
            if (pos >= text.length) unexpected()
            if (text[pos] !in '0'..'9') fail("Unterminated fractional number")
            while (pos < text.length && text[pos] in '0'..'9') pos++
        }
        if (pos < text.length && (text[pos] == 'e' || text[pos] == 'E')) {
            pos++
            if (pos < text.length && (text[pos] == '+' || text[pos] == '-')) pos++
            if (pos >= text.length) unexpected()
            if (text[pos] !in '0'..'9') fail("Exponent part is missing a number")
            while (pos < text.length && text[pos] in '0'..'9') pos++
        }
        return text.substring(start, pos).toDouble()
    }

    private companion object {
        /** Units of source shown on each side of an unexpected token. */
        const val CONTEXT = 10
    }
}

/**
 * `JSON.stringify` for strings, numbers, booleans, null, lists and maps (keys in JS order).
 * Non-finite numbers give `null`, as in JS.
 */
fun jsonStringify(value: Any?): String = StringBuilder().also { writeJson(it, value) }.toString()

private fun writeJson(sb: StringBuilder, value: Any?) {
    when (value) {
        null -> sb.append("null")
        is String -> quoteJson(sb, value)
        is Boolean -> sb.append(value)
        is Double -> sb.append(if (value.isFinite()) jsStr(value) else "null")
        is Number -> sb.append(value.toLong())
        is Map<*, *> -> {
            sb.append('{')
            val byKey = value.entries.associate { it.key.toString() to it.value }
            var first = true
            for (k in jsKeys(byKey)) {
                if (!first) sb.append(',')
                first = false
                quoteJson(sb, k)
                sb.append(':')
                writeJson(sb, byKey[k])
            }
            sb.append('}')
        }
        is Iterable<*> -> {
            sb.append('[')
            var first = true
            for (v in value) {
                if (!first) sb.append(',')
                first = false
                writeJson(sb, v)
            }
            sb.append(']')
        }
        else -> quoteJson(sb, value.toString())
    }
}

/** A JSON string literal: quotes, backslashes and control characters escaped, lone surrogates as `\uXXXX`. */
private fun quoteJson(sb: StringBuilder, s: String) {
    sb.append('"')
    for (i in s.indices) {
        val c = s[i]
        when {
            c == '"' -> sb.append("\\\"")
            c == '\\' -> sb.append("\\\\")
            c == '\b' -> sb.append("\\b")
            c == '\u000C' -> sb.append("\\f")
            c == '\n' -> sb.append("\\n")
            c == '\r' -> sb.append("\\r")
            c == '\t' -> sb.append("\\t")
            c < ' ' -> sb.append("\\u").append(String.format("%04x", c.code))
            c.isHighSurrogate() && !(i + 1 < s.length && s[i + 1].isLowSurrogate()) ||
                c.isLowSurrogate() && !(i > 0 && s[i - 1].isHighSurrogate()) ->
                sb.append("\\u").append(String.format("%04x", c.code))
            else -> sb.append(c)
        }
    }
    sb.append('"')
}

package pele.js

import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlin.math.min

private const val JS_SPACE = "[\\t-\\r \\u00a0\\u1680\\u2000-\\u200a\\u2028\\u2029\\u202f\\u205f\\u3000\\ufeff]"
private const val JS_NOT_SPACE = "[^\\t-\\r \\u00a0\\u1680\\u2000-\\u200a\\u2028\\u2029\\u202f\\u205f\\u3000\\ufeff]"
private const val WORD = "[A-Za-z0-9_]"
private const val JS_WORD_BOUNDARY = "(?:(?<=$WORD)(?!$WORD)|(?<!$WORD)(?=$WORD))"
private const val JS_NOT_WORD_BOUNDARY = "(?:(?<=$WORD)(?=$WORD)|(?<!$WORD)(?!$WORD))"
private const val LINE_TERMINATORS = "\\n\\r\\u2028\\u2029"

/**
 * Translate ECMAScript pattern syntax to a java.util.regex equivalent.
 *
 * Differences handled here: quantifiers with invalid bounds ({-1} etc.) are matched
 * literally; \b/\B inside character classes (backspace/literal B); NUL escape \0.
 * @param dotAll Whether '.' matches newline characters.
 * @param multiline beginning/end of lines.
 * @param fold JS case-folding to apply to literal characters when the regex is
 *   case-insensitive (/i): [canonicalize] for plain /i (UTF-16 uppercase), [simpleFold]
 *   for /iu (Unicode simple case folding). Null when /i is off.
 */
fun translateJsPattern(
    source: String,
    dotAll: Boolean = false,
    multiline: Boolean = false,
    fold: ((Char) -> Char)? = null,
): String {
    val out = StringBuilder(source.length + 16)
    var i = 0
    val n = source.length
    var inClass = false
    while (i < n) {
        val c = source[i]
        if (inClass) {
            when {
                c == ']' -> {
                    inClass = false; out.append(']'); i++
                }
                c == '\\' && i + 1 < n -> {
                    i = translateEscape(source, i, out, inClass = true)
                }
                // Java handles unescaped [ as a nested class and && as intersection; escape both.
                c == '[' -> {
                    out.append("\\["); i++;
                }
                c == '&' -> {
                    out.append("\\&"); i++
                }
                else -> {
                    val end = if (i + 2 < n && source[i + 1] == '-' && source[i + 2] != ']' &&
                        source[i + 2] != '\\') source[i + 2] else null
                    if (fold != null && end != null && (c >= '\u0080' || end >= '\u0080')) {
                        // The range is kept as written and its folded form is added, since the
                        // input is folded too.
                        out.append(c).append('-').append(end)
                        val lo = fold(c)
                        val hi = fold(end)
                        if (lo <= hi) out.append(lo).append('-').append(hi)
                        i += 3
                        continue
                    }
                    val range =
                        (i + 1 < n && source[i + 1] == '-') || (i > 0 && source[i - 1] == '-')
                    out.append(if (fold != null && c >= '\u0080' && !range) fold(c) else c); i++
                }
            }
            continue
        }
        when (c) {
            '[' -> {
                // [] in JS never matches and [^] matches anything; Java reads both differently.
                when {
                    source.startsWith("[]", i) -> {
                        // (?!) is an empty lookahead that always fails, as the JS [] does.
                        out.append("(?!)"); i += 2
                    }
                    source.startsWith("[^]", i) -> {
                        // (?s:.) matches any char, newline included, which is what [^] means in
                        // JS.
                        out.append("(?s:.)"); i += 3
                    }
                    else -> {
                        inClass = true;
                        out.append('['); i++
                        if (i < n && source[i] == '^') {
                            out.append('^'); i++
                        }
                    }
                }
            }

            '\\' -> {
                if (i + 1 >= n) {
                    out.append("\\\\"); i++
                } else {
                    i = translateEscape(source, i, out, inClass = false)
                }
            }

            '.' -> {
                // The class lists JS line terminators explicitly rather than using Java's default
                // dot, whose set of line terminators is different.
                out.append(if (dotAll) "(?s:.)" else "[^$LINE_TERMINATORS]"); i++
            }
            // In multiline mode $ also matches before a JS line terminator (\n, \r, \u2028, \u2029).
            '$' -> {
                // Java's $ also matches before a final line terminator, so \z is used to match
                // only at the very end, as JS does.
                out.append(if (multiline) "(?=[$LINE_TERMINATORS]|\\z)" else "\\z"); i++
            }
            '^' -> {
                // In multiline mode ^ also matches after any JS line terminator, not only after
                // Java's own.
                out.append(if (multiline) "(?:^|(?<=[$LINE_TERMINATORS]))" else "^"); i++
            }

            '{' -> {
                // Only {n}, {n,} and {n,m} count as quantifiers; for "{2,3}" the index after '}'
                // is returned, and "{,3}" gives -1, so its '{' is copied as a literal.
                val q = quantifierEnd(source, i)
                if (q == -1) {
                    out.append("\\{"); i++
                } else {
                    out.append(source, i, q); i = q
                }
            }
            '}' -> {
                // A stray '}' is literal in JS but has to be escaped for Java.
                out.append("\\}"); i++
            }
            else -> {
                // Only non-ASCII literals are folded here because Pattern.CASE_INSENSITIVE without
                // UNICODE_CASE already covers ASCII; the input is folded the same way, so both
                // sides agree.
                out.append(if (fold != null && c >= '\u0080') fold(c) else c); i++
            }
        }
    }
    return out.toString()
}

private fun quantifierEnd(s: String, i: Int): Int {
    var j = i + 1
    val startDigits = j
    while (j < s.length && s[j].isAsciiDigit()) j++
    if (j == startDigits) return -1
    if (j < s.length && s[j] == '}') return j + 1
    if (j < s.length && s[j] == ',') {
        j++; while (j < s.length && s[j].isAsciiDigit()) j++
        return if (j < s.length && s[j] == '}') j + 1 else -1
    }
    return -1
}

private fun Char.isAsciiDigit(): Boolean = this in '0'..'9'

private fun translateEscape(s: String, i: Int, out: StringBuilder, inClass: Boolean): Int {
    val c = s[i + 1]
    when (c) {
        's' -> out.append(if (inClass) JS_SPACE.substring(1, JS_SPACE.length - 1) else JS_SPACE)
        'S' -> out.append(JS_NOT_SPACE)
        'b' -> out.append(if (inClass) "\\x08" else JS_WORD_BOUNDARY)
        'B' -> out.append(if (inClass) "B" else JS_NOT_WORD_BOUNDARY)
        'd', 'D', 'w', 'W' -> out.append('\\').append(c)
        '0' -> {
            // \0 followed by a digit is passed on as Java's \0 plus that digit, which consumes
            // three chars; a bare \0 becomes NUL.
            if (i + 2 < s.length && s[i + 2].isAsciiDigit()) {
                out.append("\\0").append(s[i + 2]); return i + 3
            } else out.append("\\x00")
        }
        'f' -> out.append("\\f")
        'n' -> out.append("\\n")
        'r' -> out.append("\\r")
        't' -> out.append("\\t")
        'v' -> out.append("\\x0B")
        'x' -> {
            return if (i + 3 < s.length && s[i + 2].isHex() && s[i + 3].isHex()) {
                out.append(s, i, i + 4); i + 4
            } else appendLiteral(s, i, out, 'x')
        }
        'u' -> {
            return when {
                // \u{...} -> java \x{...}
                i + 2 < s.length && s[i + 2] == '{' -> {
                    // The text up to the next '}' becomes the code point of Java's \x{...}.
                    val close = s.indexOf('}', i + 3)
                    out.append("\\x{").append(s, i + 3, close).append('}')
                    close + 1
                }

                i + 5 < s.length && (2..5).all { s[i + it].isHex() } -> {
                    out.append(s, i, i + 6); i + 6
                }

                else -> appendLiteral(s, i, out, 'u')
            }
        }
        'c' -> {
            // \cX control characters; only when followed by a letter, else a literal backslash and 'c'
            return if (i + 2 < s.length && s[i + 2].isLetter()) {
                out.append(s, i, i + 3); i + 3
            } else {
                // An escaped backslash followed by 'c' is emitted and only the backslash and 'c'
                // are consumed, so the next char is read normally.
                out.append("\\\\c"); i + 2
            }
        }
        'p', 'P' -> {
            // Unicode property escapes \p{L}; java supports the same \p{...} syntax.
            return if (i + 2 < s.length && s[i + 2] == '{') {
                val close = s.indexOf('}', i + 3)
                out.append('\\').append(c).append(s, i + 2, close + 1)
                close + 1
            } else {
                // \p or \P without a brace keeps only the letter.
                out.append(c); i + 2
            }
        }

        else -> {
            // digits stay escaped (back-references, or \x0N inside a class), other letters and
            // digits lose the backslash, punctuation stays escaped
            if (c in '1'..'9') {
                // In a class a back-reference has no meaning, so the digit becomes the char escape
                // \x0N.
                if (inClass) out.append("\\x0").append(c) else out.append('\\').append(c)
            } else if (c == 'k') out.append("\\k")
            else if (c.isLetterOrDigit()) out.append(c)
            else out.append('\\').append(c)
        }
    }
    return i + 2
}

private fun appendLiteral(s: String, i: Int, out: StringBuilder, escaped: Char): Int {
    out.append(escaped) // drop the backslash: treat as identity escape of literal 'u'/'x'
    return i + 2
}

private fun Char.isHex() = this in '0'..'9' || this in 'a'..'f' || this in 'A'..'F'

private fun flagsOf(flags: String): Int {
    var f = 0
    if ('i' in flags) f = f or Pattern.CASE_INSENSITIVE
    return f
}

/**
 * Canonical case folding for a single character (plain /i): the uppercase form when it is a
 * single non-ASCII character, otherwise the character itself, so non-ASCII never maps into
 * ASCII. "ß" -> "ß", "ſ" -> "ſ".
 */
fun canonicalize(c: Char): Char {
    if (c < '\u0080') return c
    val upper = c.uppercase()
    // An uppercase form longer than one char, such as the one for "ß", cannot stand in for a
    // single char, so c is kept.
    if (upper.length != 1) return c
    val u = upper[0]
    // Returning c when the uppercase form is ASCII keeps non-ASCII chars from matching ASCII, for
    // example "ſ" stays "ſ".
    return if (u < '\u0080') c else u
}

/**
 * Unicode simple case folding (/iu): the lowercase of the single-character uppercase form.
 * "ß" -> "ß" (no simple folding), "ſ" -> "s", "K" (Kelvin) -> "k", "Σ"/"σ"/"ς" -> "σ", "À" -> "à".
 */
fun simpleFold(c: Char): Char {
    if (c < '\u0080' || c == '\u0130' || c == '\u0131') return c // ASCII, İ and ı are left unchanged
    val u = c.uppercase().let { if (it.length == 1) it[0] else c }
    // Lowercasing the uppercase form makes case variants meet, so "Σ", "σ" and "ς" all give "σ".
    return u.lowercase().let { if (it.length == 1) it[0] else c }
}

/** The folding function implied by [flags] for a regex source, or null when /i is off. */
internal fun foldFor(flags: String): ((Char) -> Char)? = when {
    'i' !in flags -> null
    'u' in flags -> ::simpleFold
    else -> ::canonicalize
}

/** Case-fold [input] char-wise with [fold], returning the original instance when nothing changes. */
internal fun foldInput(input: String, fold: (Char) -> Char): String {
    // fast path: skip the leading ASCII chars and chars the fold leaves unchanged without copying
    var i = 0
    // Scans the prefix that needs no change so that input with nothing to fold is returned without
    // copying anything.
    while (i < input.length && (input[i] < '\u0080' || fold(input[i]) == input[i])) i++
    if (i == input.length) return input
    val out = input.toCharArray()
    for (k in i until out.size) out[k] = fold(out[k])
    return String(out)
}

// Cache of compiled patterns keyed by "flags/source", cleared entirely once it exceeds 4096 entries.
private val PATTERN_CACHE: ConcurrentHashMap<String, Pattern> = ConcurrentHashMap()

internal fun compile(source: String, flags: String): Pattern {
    // The flags come first and a '/' separates them from the source, so "gi" with "a+" gives the
    // key "gi/a+".
    val key = "$flags/$source"
    // Clearing the whole map keeps memory bounded without tracking use; later calls simply compile
    // again.
    if (PATTERN_CACHE.size > 4096) PATTERN_CACHE.clear()
    return PATTERN_CACHE.getOrPut(key) {
        Pattern.compile(
            translateJsPattern(source, 's' in flags, 'm' in flags, foldFor(flags)),
            flagsOf(flags)
        )
    }
}

internal fun toMatch(m: Matcher, input: String): JsMatch =
    JsMatch(
        m.start(),
        input,
        (0..m.groupCount()).map { if (m.start(it) < 0) null else input.substring(m.start(it), m.end(it)) })

// --- free-function JS-like regex API (operating on String) ---

fun jsRegex(source: String, flags: String = ""): JsRegExp = JsRegExp(source, flags)

fun String.jsMatch(re: JsRegExp): JsMatch? {
    // Global regexes return a list of strings, which has a different shape, so they go through
    // jsMatchGlobal instead.
    require(!re.global) { "Use jsMatchGlobal for /g" }
    return re.exec(this)
}

@JvmName("jsMatchOf")
fun jsMatch(s: String, re: JsRegExp): JsMatch? = s.jsMatch(re)

fun String.jsMatchGlobal(re: JsRegExp): List<String?>? {
    // /g matching always starts from 0, whatever lastIndex held before the call.
    re.lastIndex = 0
    return re.allMatches(this).map { it.value }.takeIf { it.isNotEmpty() }
}

@JvmName("jsMatchGlobalOf")
fun jsMatchGlobal(s: String, re: JsRegExp): List<String?>? = s.jsMatchGlobal(re)

/**
 * A global regex continues from its current lastIndex; a non-global one always starts at 0.
 */
fun String.jsMatchAll(re: JsRegExp): List<JsMatch> = re.allMatches(this, if (re.global) re.lastIndex else 0)

@JvmName("jsMatchAllOf")
fun jsMatchAll(s: String, re: JsRegExp): List<JsMatch> = s.jsMatchAll(re)

fun String.jsSearch(re: JsRegExp): Int = re.matchAt(this, 0)?.index ?: -1

// Matches to replace: every match from index 0 for /g, otherwise the single exec result.
private fun matchesForReplace(input: String, re: JsRegExp): List<JsMatch> =
    if (re.global) {
        re.lastIndex = 0
        re.allMatches(input)
    } else listOfNotNull(re.exec(input))

fun String.jsReplace(re: JsRegExp, replacement: String): String {
    // Without '$' in the replacement there is nothing to expand, so the literal path applies.
    if (!replacement.contains('$')) return re.replaceLiteral(this, replacement)
    val matches = matchesForReplace(this, re)
    if (matches.isEmpty()) return this
    return buildString(this@jsReplace.length) {
        var last = 0
        for (m in matches) {
            append(this@jsReplace, last, m.index)
            append(expandReplacement(replacement, this@jsReplace, m.index, m.groups))
            // Text between matches is copied through; the part from the end of the last match is
            // added after the loop.
            last = m.end
        }
        append(this@jsReplace, last, this@jsReplace.length)
    }
}

fun String.jsReplace(re: JsRegExp, replacer: (JsMatch) -> String): String {
    val matches = matchesForReplace(this, re)
    if (matches.isEmpty()) return this
    return buildString(this@jsReplace.length) {
        var last = 0
        for (m in matches) {
            append(this@jsReplace, last, m.index)
            append(replacer(m))
            last = m.end
        }
        append(this@jsReplace, last, this@jsReplace.length)
    }
}

@JvmName("jsReplaceOf")
fun jsReplace(s: String, re: JsRegExp, replacement: String): String = s.jsReplace(re, replacement)

@JvmName("jsReplaceOf")
fun jsReplace(s: String, re: JsRegExp, replacer: (JsMatch) -> String): String = s.jsReplace(re, replacer)

/**
 * ECMAScript GetSubstitution: expands `$$`, `$&`, `` $` ``, `$'` and `$n`/`$nn` in [replacement] for
 * a match of `groups[0]` at [position] in [input]. A group that did not take part gives ""; `$0`,
 * a reference past the group count and `$<` (no named groups here) stay as written.
 */
internal fun expandReplacement(replacement: String, input: String, position: Int, groups: List<String?>): String {
    val matched = groups[0] ?: ""
    val m = groups.size - 1
    val sb = StringBuilder(replacement.length + 16)
    var i = 0
    val n = replacement.length
    while (i < n) {
        val c = replacement[i]
        if (c != '$' || i + 1 >= n) {
            sb.append(c); i++
            continue
        }
        val d = replacement[i + 1]
        when {
            d == '$' -> { sb.append('$'); i += 2 }
            d == '&' -> { sb.append(matched); i += 2 }
            d == '`' -> { sb.append(input, 0, position); i += 2 }
            d == '\'' -> {
                val tail = min(position + matched.length, input.length)
                sb.append(input, tail, input.length); i += 2
            }
            d in '0'..'9' -> {
                // The two-digit form wins when that group exists; else the one-digit form.
                val two = if (i + 2 < n && replacement[i + 2] in '0'..'9') (d - '0') * 10 + (replacement[i + 2] - '0') else -1
                val one = d - '0'
                when {
                    two in 1..m -> { sb.append(groups[two] ?: ""); i += 3 }
                    one in 1..m -> { sb.append(groups[one] ?: ""); i += 2 }
                    else -> { sb.append('$'); i++ }
                }
            }
            else -> { sb.append('$'); i++ }
        }
    }
    return sb.toString()
}

fun String.jsReplaceAll(re: JsRegExp, replacement: String): String {
    require(re.global) { "replaceAll needs a global RegExp" }
    return jsReplace(re, replacement)
}

fun String.jsReplaceAll(re: JsRegExp, replacer: (JsMatch) -> String): String {
    require(re.global) { "replaceAll needs a global RegExp" }
    return jsReplace(re, replacer)
}

fun String.jsSplit(re: JsRegExp, limit: Int = Int.MAX_VALUE): List<String?> {
    val out = ArrayList<String?>()
    if (limit == 0) return out
    // Sticky match at each position with a clamped end, following ECMA-262 RegExpSplit.
    // A miss, or an empty match at the last split point, advances by one.
    val size = this.length
    // For empty input, a sticky match at 0 (for example one that matches empty) gives an empty
    // list; otherwise the input is returned as the single piece.
    if (size == 0) return if (matchAtSticky(re, this, 0) != null) out else listOf(this)
    var p = 0
    var q = 0
    while (q < size) {
        val m = matchAtSticky(re, this, q)
        if (m == null) { q++; continue }
        // The end is clamped to the input length, as the split algorithm requires.
        val e = kotlin.math.min(m.end, size)
        // An empty match at the last split point would repeat forever, so the scan moves on by one
        // char.
        if (e == p) { q++; continue }
        out.add(this.substring(p, q))
        // The limit counts pieces and captured groups together, so a split can stop partway
        // through the groups of one match.
        if (out.size == limit) return out
        p = e
        // captured groups follow, ascending
        for (g in 1 until m.size) {
            out.add(m[g])
            if (out.size == limit) return out
        }
        q = p
    }
    // The text after the last split point is always added, even when it is empty.
    out.add(this.substring(p))
    return out
}

/** Like [jsSplit], but unmatched groups become "". */
fun String.jsSplitStrings(re: JsRegExp, limit: Int = Int.MAX_VALUE): List<String> =
    jsSplit(re, limit).map { it ?: "" }

@JvmName("jsSplitStringsOf")
fun jsSplitStrings(s: String, re: JsRegExp, limit: Int = Int.MAX_VALUE): List<String> = s.jsSplitStrings(re, limit)

private fun matchAtSticky(re: JsRegExp, input: String, at: Int): JsMatch? =
    re.matchSticky(input, at)

// Escape a string for literal use inside a RegExp
fun escapeRegExp(s: String): String = buildString {
    for (c in s) {
        // Each regex metacharacter gets a backslash so that it matches itself.
        if (c in ".*+?^\${}()|[]\\") append('\\')
        append(c)
    }
}

package pele.diagrams.common

import pele.js.JsRegExp
import pele.js.WeakIdentityMap
import pele.js.escapeRegExp
import pele.js.jsReplace
import pele.js.jsSlice
import pele.js.jsTrim
import pele.syntaxError

/**
 * A tokenized view of one diagram's source: parallel lists of token kind
 * and start/end offsets into [src].
 */
class Tokens(
  val kinds: List<Int>,
  val starts: List<Int>,
  val ends: List<Int>,
  val src: String,
)

/*
 * Token types shared by the diagram grammars, the lexer that runs them and the
 * extractors for the values of title, accessibility and string tokens.
 *
 * Lexer errors are thrown as syntax errors at the position where no token type
 * matched.
 */

// -------------------------------------------------------------- prepared tables

// Prepared tables are cached per token type list, keyed by identity.
private val tables = WeakIdentityMap<List<TokenType>, Table>()

// ------------------------------------------------------------------- ACC_DESCR
/**
 * accDescr followed either by ":" and the rest of the line, or by a block in
 * braces. The lookahead keeps a trailing %% comment out of the token.
 */
val ACC_DESCR: TokenType = TokenType(name = "ACC_DESCR", pattern = JsRegExp("[\\t ]*accDescr(?:[\\t ]*:([^\\n\\r]*?(?=%%)|[^\\n\\r]*)|\\s*{([^}]*)})", "y"), first = "\t a")

// ------------------------------------------------------------------- ACC_TITLE
/** accTitle ":" and the rest of the line, up to a %% comment. */
val ACC_TITLE: TokenType = TokenType(name = "ACC_TITLE", pattern = JsRegExp("[\\t ]*accTitle[\\t ]*:(?:[^\\n\\r]*?(?=%%)|[^\\n\\r]*)", "y"), first = "\t a")

// ----------------------------------------------------------------------- TITLE
/** title and the rest of the line, up to a %% comment; the text may be empty. */
val TITLE: TokenType = TokenType(name = "TITLE", pattern = JsRegExp("[\\t ]*title(?:[\\t ][^\\n\\r]*?(?=%%)|[\\t ][^\\n\\r]*|)", "y"), first = "\t t")

// TITLE whose empty form only matches when the pattern [rest] does not follow.
fun titleBefore(rest: String): TokenType =
    TITLE.copy(pattern = JsRegExp("[\\t ]*title(?:[\\t ][^\\n\\r]*?(?=%%)|[\\t ][^\\n\\r]*|(?!" + rest + "))", "y"))

// ---------------------------------------------------------------------- STRING

// A single- or double-quoted string. It is matched by quotedEnd; the pattern
// only describes the token.
val STRING: TokenType = TokenType(name = "STRING", pattern = JsRegExp("\\\"([^\"\\\\]|\\\\.)*\"|'([^'\\\\]|\\\\.)*'", "y"), first = "\"'", match = ::quotedEnd)

// End of the quoted string starting at [at], or -1 if there is none. An escape
// may not continue the string onto the next line.
fun quotedEnd(src: String, at: Int, previous: Int): Int {
    val quote = src.getOrNull(at)
    if (quote != '"' && quote != '\'') return -1
    var i = at + 1
    while (i < src.length) {
        val c = src[i++]
        if (c == quote) return i
        // A backslash as the last character leaves the string open, so the result is -1.
        if (c == '\\') when (src.getOrNull(i) ?: return -1) {
            '\n', '\r', '\u2028', '\u2029' -> return -1   // escaped line break: no token here
            else -> i++                                    // the escaped character is skipped, not validated
        }
    }
    return -1
}

/**
 * yytext here is the raw match including the two quotes; the token's value is
 * the quoted contents with the backslash escapes resolved.
 */
fun stringValue(text: String): String {
    // With no escapes the contents are just the text without its two quotes, for example "'ab'"
    // gives "ab".
    if ('\\' !in text) return text.jsSlice(1, -1)
    val out = StringBuilder()
    var i = 1
    while (i < text.length - 1) {
        val c = text[i]
        if (c == '\\') {
            // STRING only matches when a character follows each backslash, so text[++i] stays
            // inside the closing quote.
            val next = text[++i]
            // An unknown escape yields the character itself, for example \q gives q and \" gives
            // ".
            out.append(ESCAPES[next] ?: next.toString())
        } else {
            out.append(c)
        }
        i++
    }
    return out.toString()
}

// --------------------------------------------------------------------- NEWLINE
val NEWLINE: TokenType = TokenType(name = "NEWLINE", pattern = JsRegExp("\\r?\\n", "y"), first = "\r\n")

// ------------------------------------------------------------------ WHITESPACE
/** Spaces and tabs (hidden: excluded from the token stream). */
val WHITESPACE: TokenType = TokenType(name = "WHITESPACE", pattern = JsRegExp("[\\t ]+", "y"), hidden = true, first = "\t ")

// ------------------------------------------------------------------------ YAML
/**
 * YAML front matter between two --- lines (hidden). Once the opening line is
 * seen without a complete block, the type is not tried again.
 */
val YAML: TokenType = TokenType(name = "YAML", pattern = JsRegExp("---[\\t ]*\\r?\\n(?:[\\S\\s]*?\\r?\\n)?---(?:\\r?\\n|(?!\\S))", "y"), hidden = true, opener = JsRegExp("---[\\t ]*\\r?\\n", "y"), first = "-")

// ------------------------------------------------------------------- DIRECTIVE
/**
 * A %%{ ... }%% directive (hidden). Once the opener is seen without a
 * complete directive, the type is not tried again.
 */
val DIRECTIVE: TokenType = TokenType(name = "DIRECTIVE", pattern = JsRegExp("[\\t ]*%%{[\\S\\s]*?}%%(?:\\r?\\n|(?!\\S))", "y"), hidden = true, opener = JsRegExp("[\\t ]*%%{", "y"), first = "\t %")

// --------------------------------------------------------- SINGLE_LINE_COMMENT
/**
 * A %% comment up to the end of the line.
 * hidden: excluded from the token stream.
 */
val SINGLE_LINE_COMMENT: TokenType = TokenType(name = "SINGLE_LINE_COMMENT", pattern = JsRegExp("[\\t ]*%%[^\\n\\r]*", "y"), hidden = true, first = "\t %")

// -------------------------------------------------------------------- lexing

/**
 * Builds the lookup table for [types]:
 *  - starting: per ASCII code unit, the types that can begin a token with it,
 *    in declaration order;
 *  - every: all types, in declaration order, for other characters;
 *  - longer: per type, the indices of its alternatives, or null.
 */
private fun prepare(types: List<TokenType>): Table {
    val every = IntArray(types.size) { it }
    val starting = Array(128) { i ->
        val ch = i.toChar()
        every.filter { k ->
            val type = types[k]
            val pattern = type.pattern
            if (pattern is String) pattern.isNotEmpty() && pattern[0] == ch
            else type.first?.let { ch in it } ?: true
        }.toIntArray()
    }
    // An alternative missing from types gives index -1 here, and match(-1, p) would then fail on
    // dead[-1].
    val longer = types.map { type -> type.longer?.map { alt -> types.indexOf(alt) }?.toIntArray() }
    val table = Table(starting, every, longer)
    // The table is stored under the list's identity, so an equal list built again is prepared
    // again.
    tables.set(types, table)
    return table
}

/**
 * Splits [src] into tokens of [types]. At each position the candidate types are
 * tried in order; the first that matches wins, unless one of its alternatives
 * matches a longer text. Hidden tokens are dropped, and the list ends with an
 * end marker of kind -1.
 */
fun tokenize(src: String, types: List<TokenType>, diagram: String): Tokens {
    val kinds = ArrayList<Int>()
    val starts = ArrayList<Int>()
    val ends = ArrayList<Int>()
    // types whose opener matched without a complete token are not tried again
    val dead = BooleanArray(types.size)
    val table = tables.get(types) ?: prepare(types)
    val starting = table.starting
    val every = table.every
    val longer = table.longer
    val scanners = arrayOfNulls<(String, Int, Int) -> Int>(types.size)
    val n = src.length
    val match: (Int, Int) -> Int = match@{ k, p ->
        if (dead[k]) return@match -1
        val type = types[k]
        // previous is the last visible kind, because hidden tokens are never added to kinds;
        // before the first token it is -1.
        val previous = if (kinds.isEmpty()) -1 else kinds[kinds.size - 1]
        if (type.match != null) return@match type.match.invoke(src, p, previous)
        if (type.scanner != null) {
            // A scanner is built on first use and reused for the rest of this call, so its state
            // lasts one tokenize run.
            val s = scanners[k] ?: type.scanner.invoke().also { scanners[k] = it }
            return@match s(src, p, previous)
        }
        val pattern = type.pattern
        if (pattern is String) {
            return@match if (src.startsWith(pattern, p)) p + pattern.length else -1
        }
        pattern as JsRegExp
        // The patterns carry the sticky flag, so setting lastIndex anchors the test at p, and
        // after a match lastIndex is the end.
        pattern.lastIndex = p
        if (pattern.test(src)) return@match pattern.lastIndex
        val opener = type.opener
        if (opener != null) {
            opener.lastIndex = p
            // Only the opener is tested here, after the full pattern failed at this same position:
            // a matching opener means no complete token can follow, so the type is disabled for
            // the rest of this input.
            if (opener.test(src)) dead[k] = true
        }
        -1
    }
    var p = 0
    scan@ while (p < n) {
        val c = src[p].code
        // Code units of 128 and above fall back to every, so a type missing from a starting list
        // is only skipped for ASCII characters; first must therefore list every ASCII character
        // the type can begin with.
        for (k in if (c < 128) starting[c] else every) {
            var end = match(k, p)
            // An empty match would not move p, so only a match ending past p counts as a token; a
            // type whose pattern can match empty text is treated as not matching here.
            if (end > p) {
                var kind = k
                val alts = longer[k]
                if (alts != null) {
                    for (alt in alts) {
                        val altEnd = match(alt, p)
                        // The first alternative that is strictly longer wins and the others are
                        // not tried; an alternative of equal length leaves the original kind in
                        // place.
                        if (altEnd > end) {
                            kind = alt
                            end = altEnd
                            break
                        }
                    }
                }
                if (!types[kind].hidden) {
                    kinds.add(kind)
                    starts.add(p)
                    ends.add(end)
                }
                p = end
                continue@scan
            }
        }
        // No candidate matched at p, so the error points at the first character no token type
        // accepts.
        throw syntaxError(diagram, src, p, "", true)
    }
    // The end marker is empty and sits at n, so a parser can read past the last token without a
    // bounds check.
    kinds.add(-1)
    starts.add(n)
    ends.add(n)
    return Tokens(kinds, starts, ends, src)
}

// --------------------------------------------------------------- keyword tokens
/**
 * A keyword: the escaped word, followed by whitespace, the end of the input
 * or a %% comment.
 */
fun keyword(word: String): TokenType =
    TokenType(name = word, pattern = JsRegExp(escapeRegExp(word) + "(?:(?=%%)|(?!\\S))", "y"), first = word[0].toString())

// -------------------------------------------------------------- value extractors

private val RE_ACC_DESCR = JsRegExp("accDescr(?:[\\t ]*:([^\\n\\r]*)|\\s*{([^}]*)})")
private val RE_ACC_TITLE = JsRegExp("accTitle[\\t ]*:([^\\n\\r]*)")
private val RE_TITLE = JsRegExp("title([\\t ][^\\n\\r]*|)")

/**
 * Runs of two or more spaces or tabs become one space, for example "a   b" gives "a b"; a single
 * tab is kept.
 */
private val RE_BLANKS = JsRegExp("[\\t ]{2,}", "gm")
private val RE_LEADING_SPACE = JsRegExp("^\\s*", "gm")
private val RE_TRAILING_SPACE = JsRegExp("\\s+$", "gm")
/**
 * Blank lines between lines collapse to one line break, for example "a\n\n\nb" gives "a\nb".
 */
private val RE_BREAKS = JsRegExp("[\\n\\r]{2,}", "gm")

/** title xyz  ->  "xyz": trimmed, blanks collapsed */
private fun single(text: String): String = text.jsTrim().jsReplace(RE_BLANKS, " ")

/**
 * These extractors expect text that already matched the token, so exec never returns null here;
 * other text fails on the !!.
 */
fun titleValue(text: String): String = single(RE_TITLE.exec(text)!![1]!!)
fun accTitleValue(text: String): String = single(RE_ACC_TITLE.exec(text)!![1]!!)

fun accDescrValue(text: String): String {
    val m = RE_ACC_DESCR.exec(text)!!
    // Group 1 is set for the ":" form and group 2 for the braced form; exactly one of them
    // matches.
    if (m[1] != null) return single(m[1]!!)
    // multiline: each line trimmed, each gap collapsed, breaks collapsed
    return m[2]!!
        .jsReplace(RE_LEADING_SPACE, "")
        .jsReplace(RE_TRAILING_SPACE, "")
        .jsReplace(RE_BLANKS, " ")
        .jsReplace(RE_BREAKS, "\n")
}

private val ESCAPES = mapOf(
    'b' to "\b", 'f' to "\u000C", 'n' to "\n", 'r' to "\r", 't' to "\t", 'v' to "\u000B", '0' to "\u0000",
)

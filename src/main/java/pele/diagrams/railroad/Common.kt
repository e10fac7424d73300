package pele.diagrams.railroad

import pele.diagrams.common.DIRECTIVE
import pele.diagrams.common.Reader
import pele.diagrams.common.SINGLE_LINE_COMMENT
import pele.diagrams.common.TokenType
import pele.diagrams.common.YAML
import pele.diagrams.common.accDescrValue
import pele.diagrams.common.accTitleValue
import pele.diagrams.common.keyword
import pele.diagrams.common.quotedEnd
import pele.diagrams.common.titleValue
import pele.diagrams.common.tokenize
import pele.js.JsRegExp
import pele.js.charCodeAt
import pele.js.fromCharCode
import pele.js.jsSlice

// Token types and helpers shared by the railroad grammar notations.
private val RE_SPACE = JsRegExp("\\s")

// ASCII letters, the start characters of identifiers.
internal const val LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"

// JavaScript's `\s` whitespace test.
internal fun isSpace(c: Int): Boolean {
    if (c == 0x20 || (c in 0x09..0x0D)) return true
    // Only non-ASCII code points go to the regex; ASCII whitespace is settled by the range test
    // above.
    if (c > 0x7f && RE_SPACE.test(fromCharCode(intArrayOf(c)))) return true
    return false
}

// Scanner for ACC_DESCR. It remembers where an unclosed `{` was seen, so a
// later block form starting at or after that position is not matched.
internal fun accDescrScanner(): (String, Int, Int) -> Int {
    var unclosed = Int.MAX_VALUE
    fun scan(src: String, at: Int): Int {
        if (!src.startsWith("accDescr", at)) return -1
        val n = src.length
        var i = at + 8
        while (i < n && (charCodeAt(src, i) == 0x20 || charCodeAt(src, i) == 0x09)) i++
        if (charCodeAt(src, i) == 0x3A) { // a single-line description: eat to EOL/comment
            i++
            while (i < n &&
                charCodeAt(src, i) != 0x0A && charCodeAt(src, i) != 0x0D &&
                !(charCodeAt(src, i) == 0x25 && charCodeAt(src, i + 1) == 0x25)
            ) i++
            return i
        }
        while (i < n && isSpace(charCodeAt(src, i))) i++
        if (charCodeAt(src, i) == 0x7B && i < unclosed) {
            val close = src.indexOf('}', i + 1)
            // Remembering the first unclosed brace stops later scans from searching to the end of
            // input again from the same or a later position.
            if (close == -1) unclosed = i
            // With no closing brace, close is -1, so close + 1 is 0 and the scanner reports no
            // match.
            return if (close + 1 == 0) -1 else close + 1
        }
        return -1
    }
    return { src, at, _ -> scan(src, at) }
}

// The title token: its value ends at `%%`; a bare `title` must not be followed by [rest].
internal fun title(rest: String): TokenType = TokenType(
    "TITLE",
    JsRegExp(
        "title(?:[\\t ][^\\n\\r]*?(?=%%)|[\\t ][^\\n\\r]*|(?!" + rest + "))", "y"
    ),
    first = "t",
)

internal val ACC_TITLE: TokenType = TokenType(
    "ACC_TITLE",
    JsRegExp("accTitle[\\t ]*:(?:[^\\n\\r]*?(?=%%)|[^\\n\\r]*)", "y"),
    first = "a",
)

internal val ACC_DESCR: TokenType = TokenType(
    "ACC_DESCR",
    JsRegExp("accDescr(?:[\\t ]*:([^\\n\\r]*?(?=%%)|[^\\n\\r]*)|\\s*{([^}]*)})", "y"),
    first = "a",
    scanner = { accDescrScanner() },
)

// A token matching the fixed text [name]; [longer] lists tokens that may match instead.
internal fun literal(name: String, longer: List<TokenType>? = null): TokenType =
    TokenType(name, name, longer = longer)

// The keyword [word], with [name] as the token that may match instead.
internal fun opening(word: String, name: TokenType): TokenType =
    keyword(word).copy(longer = listOf(name))

// The grammar identifier: a letter, then word characters or hyphens.
internal fun identifier(name: String): TokenType = TokenType(
    name, JsRegExp("[A-Z_a-z][\\w-]*", "y"), first = LETTERS + "_",
)

// A double- or single-quoted string with backslash escapes; its end is found by quotedEnd.
internal fun quoted(name: String): TokenType = TokenType(
    name,
    JsRegExp("\\\"([^\"\\\\]|\\\\.)*\"|'([^'\\\\]|\\\\.)*'", "y"),
    first = "\"'",
    match = ::quotedEnd,
)

// Whitespace, YAML, directive and comment tokens every grammar allows, under prefixed names.
internal fun hiddenTokens(prefix: String): List<TokenType> = listOf(
    TokenType(
        "${prefix}_WHITESPACE", JsRegExp("[\\t \\r\\n]+", "y"),
        hidden = true, first = "\t \r\n",
    ),
    YAML.copy(name = "${prefix}_YAML", first = "-"),
    DIRECTIVE.copy(name = "${prefix}_DIRECTIVE", first = "\t %"),
    SINGLE_LINE_COMMENT.copy(name = "${prefix}_SINGLE_LINE_COMMENT", first = "\t %"),
)

// Strip the surrounding quotes and undo backslash escapes: `\n`, `\r` and `\t`;
// any other escaped character stands for itself.
internal fun unescape(text: String): String {
    // The body between the quotes, for the escape-free common case exactly as
    // String.prototype.slice(1, -1) would hand it back.
    if (!text.contains('\\')) return jsSlice(text, 1, -1)
    // The last character is the closing quote and is never copied.
    val end = text.length - 1
    val out = StringBuilder()
    var i = 1
    while (i < end) {
        var c = text[i]
        // A backslash just before the closing quote has nothing to escape, so it is copied as is.
        if (c == '\\' && i + 1 < end) {
            i++
            c = text[i]
            out.append(
                when (c) {
                    'n' -> "\n"
                    'r' -> "\r"
                    't' -> "\t"
                    else -> c.toString() // \\ \' \" and any unknown escape stand for themselves
                },
            )
        } else {
            out.append(c)
        }
        i++
    }
    return out.toString()
}

// Tokenizes [src], reads the optional title, accTitle and accDescr header
// (token kinds [meta], meta + 1 and meta + 2), then rules until end of input.
internal fun <Rule> parseGrammar(
    src: String,
    types: List<TokenType>,
    type: String,
    meta: Int,
    unquote: (String) -> String,
    rule: (Reader) -> Rule,
): Grammar<Rule> {
    val r = Reader(tokenize(src, types, "railroad"), types, "railroad")
    val ast = Grammar<Rule>(type)
    // Token kind 0 is taken to be the start-of-text token, so every source must begin with it.
    r.expect(0) // SOT
    loop@ while (true) {
        when (r.kind) {
            meta -> {
                val value = titleValue(r.take())
                val c = value.firstOrNull()
                // Only a value that starts and ends with the same quote is unquoted; a lone quote
                // character passes this test too.
                ast.title = if (c != null && (c == '"' || c == '\'') && value.endsWith(c)) unquote(value) else value
            }

            meta + 1 -> ast.accTitle = accTitleValue(r.take())
            meta + 2 -> ast.accDescr = accDescrValue(r.take())
            else -> break@loop
        }
    }
    // Each call to rule must consume tokens, or this loop never reaches kind -1.
    while (r.kind != -1) { // EOF
        ast.rules.add(rule(r))
    }
    return ast
}

internal val NONE: List<Parent> = emptyList()

// The children of a grammar node: its alternatives, its elements or its single
// element; for a node with a base, the base and each postfix's exception.
@Suppress("UNCHECKED_CAST")
internal fun <T> parts(node: T): List<T> {
    val p = node as Parent
    val one: Parent? = p.element ?: p.primary ?: p.suffix
    // Alternatives win over elements, and those over a single element; a node with none yields
    // NONE.
    var list: List<Parent> = p.alternatives ?: p.elements ?: (if (one != null) listOf(one) else NONE)
    val base = p.base
    // A base replaces every other child list: the base comes first, then each postfix exception in
    // order, skipping postfixes without one.
    if (base != null) {
        val l = arrayListOf(base)
        for (postfix in p.postfixes!!) {
            val except = postfix.except
            if (except != null) l.add(except)
        }
        list = l
    }
    return list as List<T>
}

internal fun terminal(value: String): RailroadNode = RailroadNode.Terminal(value)
internal fun nonterminal(name: String): RailroadNode = RailroadNode.Nonterminal(name)
internal fun special(text: String): RailroadNode = RailroadNode.Special(text)
internal fun optional(element: RailroadNode): RailroadNode = RailroadNode.Optional(element)
internal fun repetition(element: RailroadNode, min: Double, max: Double = Double.POSITIVE_INFINITY): RailroadNode =
    RailroadNode.Repetition(element, min, max)

// A 1-track group is just the element, and a 1-item stack is just the item.
internal fun sequence(elements: List<RailroadNode>): RailroadNode =
    if (elements.size == 1) elements[0] else RailroadNode.Sequence(elements)

/**
 * A single alternative collapses to that alternative.
 */
internal fun choice(alternatives: List<RailroadNode>): RailroadNode =
    if (alternatives.size == 1) alternatives[0] else RailroadNode.Choice(alternatives)

internal fun <R : Rule> toRules(
    ast: Grammar<R>,
    build: (Parent, List<RailroadNode>) -> RailroadNode,
): List<RailroadRule> = ast.rules.map { rule ->
    RailroadRule(rule.name, fold(rule.definition, { parts(it) }, build))
}

// Iterative post-order fold shared by every rule converter, so deeply nested
// grammars don't exhaust the JVM stack.
@Suppress("UNCHECKED_CAST")
internal fun <T, R> fold(root: T, children: (T) -> List<T>, build: (T, List<R>) -> R): R {
    val nodes = arrayListOf(root)
    val lists = arrayListOf(children(root))
    val done = arrayListOf(ArrayList<R>())
    while (true) {
        val top = nodes.size - 1
        // A child is pushed only while its parent has fewer finished values than children, so
        // done[top].size is also the index of the next child to visit. For a root with two leaf
        // children the stacks grow to depth 2 twice, and the root is built last with both results
        // in order.
        if (done[top].size < lists[top].size) {
            val child = lists[top][done[top].size]
            nodes.add(child)
            lists.add(children(child))
            done.add(ArrayList())
        } else {
            val value = build(nodes[top], done[top])
            if (top == 0) return value
            nodes.removeAt(nodes.size - 1)
            lists.removeAt(lists.size - 1)
            done.removeAt(done.size - 1)
            // The finished value is appended to its parent's results in child order, which is why
            // build sees children left to right.
            done[top - 1].add(value)
        }
    }
}

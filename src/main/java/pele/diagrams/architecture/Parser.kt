/*
 * Turns architecture-beta source into an ArchitectureAst. The source is first split into tokens
 * using the ordered ARCHITECTURE_TOKENS list, then a Reader walks their kinds one statement at a
 * time: the required header, then groups, services, junctions, edges, alignments, titles and
 * accessibility lines. Each statement must be followed by line breaks or the end of input. A
 * token's kind is its index in that list, so reordering the list changes every numeric case in the
 * parser.
 */
package pele.diagrams.architecture

import pele.diagrams.common.ACC_DESCR
import pele.diagrams.common.ACC_TITLE
import pele.diagrams.common.DIRECTIVE
import pele.diagrams.common.NEWLINE
import pele.diagrams.common.Reader
import pele.diagrams.common.SINGLE_LINE_COMMENT
import pele.diagrams.common.STRING
import pele.diagrams.common.TokenType
import pele.diagrams.common.WHITESPACE
import pele.diagrams.common.YAML
import pele.diagrams.common.accDescrValue
import pele.diagrams.common.accTitleValue
import pele.diagrams.common.stringValue
import pele.diagrams.common.titleBefore
import pele.diagrams.common.titleValue
import pele.diagrams.common.tokenize
import pele.js.JsRegExp
import pele.js.jsReplace
import pele.js.jsSlice
import pele.js.jsTrim

/**
 * Letters, digits and underscores, with hyphens allowed inside but not at the end, so "api-gw" is
 * one ID while "a-" matches only "a"; "y" anchors the match at the current position.
 */
private val ID = TokenType("ID", JsRegExp("[\\w]([-\\w]*\\w)?", "y"))

/** The architecture token types; a token's kind is its index in this list. */
internal val ARCHITECTURE_TOKENS: List<TokenType> = buildList {
    add(word("architecture-beta"))
    add(word("junction"))
    add(word("service"))
    add(word("column"))
    add(word("group"))
    add(word("align"))
    add(word("row"))
    add(TokenType(name = "--", pattern = "--", longer = listOf(YAML)))
    add(word("in"))
    add(TokenType(name = ":", pattern = ":"))
    add(TokenType(name = "-", pattern = "-", longer = listOf(YAML)))
    add(TokenType("ARROW_DIRECTION", JsRegExp("L|R|T|B", "y")))
    add(TokenType("ARROW_GROUP", JsRegExp("\\{group\\}", "y")))
    add(TokenType("ARROW_INTO", JsRegExp("<|>", "y")))
    add(ACC_DESCR)
    add(ACC_TITLE)
    add(titleBefore("[-\\w]*\\w"))
    add(STRING)
    add(ID)
    add(NEWLINE)
    add(WHITESPACE)
    add(YAML)
    add(DIRECTIVE)
    add(SINGLE_LINE_COMMENT)
    // A parenthesised icon name such as "(database)"; the parser strips the parentheses.
    add(TokenType("ARCH_ICON", JsRegExp("\\([\\w-:]+\\)", "y")))
    // Either a quoted string with backslash escapes or any run of text without brackets or line
    // breaks, e.g. [Web API] or ["a \"b\""].
    add(TokenType("ARCH_TITLE", JsRegExp("""\[(?:"([^"\\]|\\.)*"|'([^'\\]|\\.)*'|[^\[\]\r\n]+)\]""", "y")))
}

/**
 * Global, so every escaped quote in a label is replaced, not only the first.
 */
private val RE_ESCAPED_DOUBLE = JsRegExp("\\\\\"", "g")

private val RE_ESCAPED_SINGLE = JsRegExp("\\\\'", "g")

private fun word(text: String) =
    TokenType(name = text, pattern = text, longer = listOf(ID))

/** The inner text of a quoted or bracketed architecture label. */
private fun labelValue(text: String): String {
    // Drops the outer brackets and trims; for `[ "Web \"API\"" ]` this gives `"Web \"API\""`,
    // which the next step unquotes and unescapes to `Web "API"`.
    var result = jsTrim(jsSlice(text, 1, -1))
    if ((result.startsWith("\"") && result.endsWith("\"")) ||
        (result.startsWith("'") && result.endsWith("'"))
    ) {
        result = jsSlice(result, 1, -1)
            .jsReplace(RE_ESCAPED_DOUBLE, "\"")
            .jsReplace(RE_ESCAPED_SINGLE, "'")
    }
    // Trimmed again so spaces inside the quotes are dropped too, e.g. `[" a "]` gives "a".
    return jsTrim(result)
}

/** Parses an architecture-beta source. */
internal fun parseArchitecture(src: String): ArchitectureAst {
    val r = Reader(tokenize(src, ARCHITECTURE_TOKENS, "architecture"), ARCHITECTURE_TOKENS, "architecture")
    val ast = ArchitectureAst()

    // Kinds: -1 end of input, 8 in, 9 ':', 10 '-', 11 arrow direction, 12 {group}, 13 arrow into,
    // 17 string, 18 ID, 19 line break, 24 icon, 25 bracketed title.
    fun isKind(kind: Int) = r.kinds.getOrNull(r.i) == kind

    /** At least one line break, or the end of input. */
    fun endOfLine() {
        if (r.kind == -1) return

        // Any other token here means two statements share a line.
        if (r.kind != 19) r.fail("a line break or the end of input")

        while (r.kind == 19) r.i++
    }

    // Blank lines may come before the header, which expect(0) then requires.
    while (r.kind == 19) r.i++ // separator*
    r.expect(0) // architecture-beta
    while (true) {
        when (r.kind) {
            -1 -> return ast

            4 -> { // group
                r.i++
                val group = GroupAst(id = r.expect(18))
                // Optional parts must come in this order: icon, then title, then parent.
                if (isKind(24)) group.icon = jsSlice(r.take(), 1, -1)
                if (isKind(25)) group.title = labelValue(r.take())
                if (r.accept(8)) group.`in` = r.expect(18)

                ast.groups.add(group)
            }

            2 -> { // service
                r.i++
                val service = ServiceAst(id = r.expect(18))
                // A quoted icon text and a parenthesised icon are alternatives; once the string is
                // taken, an icon token is not read.
                if (isKind(17)) {
                    service.iconText = stringValue(r.take())
                } else if (isKind(24)) {
                    service.icon = jsSlice(r.take(), 1, -1)
                }
                if (isKind(25)) service.title = labelValue(r.take())
                if (r.accept(8)) service.`in` = r.expect(18)

                ast.services.add(service)
            }

            1 -> { // junction
                r.i++
                val junction = JunctionAst(id = r.expect(18))
                if (r.accept(8)) junction.`in` = r.expect(18)

                ast.junctions.add(junction)
            }

            // An edge such as `db:R -[Reads]- L:api` gives lhsId db, lhsDir R, title Reads, rhsDir
            // L and rhsId api; `{group}` after an id marks that end as a group.
            18 -> { // edge, starting with its left-hand id
                val lhsId = r.take()
                val lhsGroup = r.accept(12)
                r.expect(9)
                val lhsDir = r.expect(11)
                val lhsInto = r.accept(13)
                var title: String? = null
                // If the next token is not '--', the connector must be '-', a bracketed title,
                // then '-'.
                if (!r.accept(7)) {
                    if (!isKind(10)) r.fail("'--' or '-'")
                    r.i++
                    title = labelValue(r.expect(25))
                    r.expect(10)
                }
                val rhsInto = r.accept(13)
                val rhsDir = r.expect(11)
                r.expect(9)
                val rhsId = r.expect(18)
                val rhsGroup = r.accept(12)

                ast.edges.add(EdgeAst(lhsId, lhsGroup, lhsDir, lhsInto, title, rhsInto, rhsDir, rhsId, rhsGroup))
            }

            5 -> { // align row|column id id id*
                r.i++
                if (!isKind(6) && !isKind(3)) r.fail("'row' or 'column'")
                val direction = r.take()
                // Two ids are required, so `align row a` fails while `align row a b c` collects
                // three.
                val ids = arrayListOf(r.expect(18), r.expect(18))
                while (isKind(18)) ids.add(r.take())

                ast.alignments.add(AlignmentAst(direction, ids))
            }

            16 -> ast.title = titleValue(r.take())

            15 -> ast.accTitle = accTitleValue(r.take())

            14 -> ast.accDescr = accDescrValue(r.take())

            // Blank lines skip endOfLine, since they already end a line.
            19 -> {
                r.i++
                continue
            }

            else -> r.fail("a group, a service, a junction, an edge, an alignment, a title, or a line break")
        }
        // Reached after every statement, so trailing tokens on the same line fail here.
        endOfLine()
    }
}

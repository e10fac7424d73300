package pele.diagrams.info

import pele.diagrams.common.ACC_DESCR
import pele.diagrams.common.ACC_TITLE
import pele.diagrams.common.DIRECTIVE
import pele.diagrams.common.NEWLINE
import pele.diagrams.common.Reader
import pele.diagrams.common.SINGLE_LINE_COMMENT
import pele.diagrams.common.TITLE
import pele.diagrams.common.TokenType
import pele.diagrams.common.WHITESPACE
import pele.diagrams.common.YAML
import pele.diagrams.common.accDescrValue
import pele.diagrams.common.accTitleValue
import pele.diagrams.common.keyword
import pele.diagrams.common.titleValue
import pele.diagrams.common.tokenize

// The info token types; a token's kind is its index here. `showInfo` comes before `info`, and the
// accessibility patterns come before `TITLE`.
public val INFO_TOKENS: List<TokenType> = listOf(
    keyword("showInfo"),
    keyword("info"),
    ACC_DESCR,
    ACC_TITLE,
    TITLE,
    NEWLINE,
    WHITESPACE,
    YAML,
    DIRECTIVE,
    SINGLE_LINE_COMMENT,
)

/** Parses an `info` source: the header, then title and accessibility directives one per line; a repeated directive overrides the earlier one. */
public fun parseInfo(src: String): InfoAst {
    val reader = Reader(tokenize(src, INFO_TOKENS, "info"), INFO_TOKENS, "info")
    val ast = InfoAst()
    // Blank lines before the header are skipped, so the source may start with line breaks.
    while (reader.kind == T.newline) reader.i++
    // The header is the `info` keyword.
    reader.expect(T.info)
    while (reader.kind == T.newline) reader.i++
    // An optional `showInfo` may follow the header.
    if (reader.accept(T.showInfo)) while (reader.kind == T.newline) reader.i++
    // A kind of -1 marks the end of input.
    while (reader.kind != -1) {
        // Only title and accessibility directives may appear after the header. Any other token is
        // a parse error.
        when (reader.kind) {
            T.accTitle -> ast.accTitle = accTitleValue(reader.take())
            T.accDescr -> ast.accDescr = accDescrValue(reader.take())
            T.title -> ast.title = titleValue(reader.take())
            else -> reader.fail("a title or the end of input")
        }
        // The last directive needs no trailing line break, because the end of input ends the loop.
        if (reader.kind == -1) break
        // Two directives on one line are rejected: after each value, only a line break or the end
        // of input may follow.
        if (reader.kind != T.newline) reader.fail("a line break or the end of input")
        while (reader.kind == T.newline) reader.i++
    }
    return ast
}

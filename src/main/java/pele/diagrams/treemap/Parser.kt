package pele.diagrams.treemap

import pele.diagrams.common.ACC_DESCR
import pele.diagrams.common.ACC_TITLE
import pele.diagrams.common.Reader
import pele.diagrams.common.TokenType
import pele.diagrams.common.accDescrValue
import pele.diagrams.common.accTitleValue
import pele.diagrams.common.titleBefore
import pele.diagrams.common.titleValue
import pele.diagrams.common.tokenize
import pele.js.JsRegExp
import pele.js.jsParseFloat
import pele.js.jsReplace
import pele.js.jsSlice

// Token types of the treemap grammar; the parser refers to them by index.
public val TREEMAP_TOKENS: List<TokenType> = listOf(
    ACC_DESCR, ACC_TITLE, titleBefore("\\w"),
    TokenType("TREEMAP_KEYWORD", JsRegExp("treemap-beta|treemap", "y")),
    TokenType("CLASS_DEF", JsRegExp("classDef\\s+([a-zA-Z_][a-zA-Z0-9_]+)(?:\\s+([^;\\r\\n]*))?(?:;)?", "y")),
    TokenType("STYLE_SEPARATOR", JsRegExp(":::", "y")),
    TokenType("SEPARATOR", JsRegExp(":", "y")),
    TokenType("COMMA", JsRegExp(",", "y")),
    // Only a blank run at the start of a line is INDENTATION; any other blank run is WS.
    TokenType("INDENTATION", JsRegExp("(?<=^|\\n)[ \\t]{1,}", "y")),
    TokenType("WS", JsRegExp("[ \\t]+", "y"), true),
    TokenType("ML_COMMENT", JsRegExp("\\%\\%[^\\n]*", "y"), true),
    TokenType("NL", JsRegExp("\\r?\\n", "y"), true),
    TokenType("ID2", JsRegExp("[a-zA-Z_][a-zA-Z0-9_]*", "y")),
    TokenType("NUMBER2", JsRegExp("[0-9_\\.\\,]+", "y")),
    TokenType("STRING2", JsRegExp("\"[^\"]*\"|'[^']*'", "y")),
)

/**
 * Unlike the CLASS_DEF token pattern, this needs no sticky flag because it runs on the token text
 * alone.
 */
private val RE_CLASS_DEF: JsRegExp = JsRegExp("classDef\\s+([A-Z_a-z]\\w+)(?:\\s+([^\\n\\r;]*))?;?")
private val RE_COMMAS: JsRegExp = JsRegExp(",", "g")

public fun parseTreemap(src: String): TreemapAst {
    val r = Reader(tokenize(src, TREEMAP_TOKENS, "treemap"), TREEMAP_TOKENS, "treemap")
    val kinds = r.kinds
    val ast = TreemapAst()

    // Index 5 is ":::"; the class name after it must be an ID2 token (index 12), and is returned as
    // the raw token text.
    fun classSelector(): String? = if (r.accept(5)) r.expect(12) else null

    // Source must open with the treemap keyword, index 3.
    r.expect(3)
    while (r.kind != -1) {
        when (r.kind) {
            0 -> r.take().let { ast.accDescr = accDescrValue(it) }
            1 -> r.take().let { ast.accTitle = accTitleValue(it) }
            2 -> r.take().let { ast.title = titleValue(it) }
            // A row starts with INDENTATION (8), a quoted name (14) or a classDef (4).
            8, 14, 4 -> {
                // Indent is the raw character count, so a tab counts the same as a space.
                val indent = if (r.kind == 8) r.take().length.toDouble() else null
                if (r.kind == 4) {   // classDef
                    val m = RE_CLASS_DEF.exec(r.take())!!
                    val cd = ClassDefAst(className = m.get(1)!!)
                    val styles = m.get(2); if (!styles.isNullOrEmpty()) cd.styleText = styles
                    if (indent != null) cd.indent = indent
                    ast.treemapRows.add(cd)
                } else {  // STRING2 [INDENTATION] (SEPARATOR | COMMA) [INDENTATION] NUMBER2 is a leaf, else a section
                    // Strip the surrounding quotes.
                    val name = r.expect(14).jsSlice(1, -1)
                    // Looks ahead by index without consuming, so a section name is left unchanged
                    // when no separator follows.
                    val after = if (kinds.getOrNull(r.i) == 8) r.i + 1 else r.i
                    if (kinds.getOrNull(after) == 6 || kinds.getOrNull(after) == 7) {
                        r.i = after + 1       // past the optional INDENTATION and the SEPARATOR / COMMA
                        r.accept(8)           // INDENTATION before the number
                        // Commas are removed before parsing, so "1,000" reads as 1000.
                        val node = LeafAst(name, r.expect(13).jsReplace(RE_COMMAS, "").jsParseFloat())
                        classSelector()?.let { node.classSelector = it }
                        val row = TreemapRowAst(item = node)
                        if (indent != null) row.indent = indent
                        ast.treemapRows.add(row)
                    } else {
                        val node = SectionAst(name)
                        classSelector()?.let { node.classSelector = it }
                        val row = TreemapRowAst(item = node)
                        if (indent != null) row.indent = indent
                        ast.treemapRows.add(row)
                    }
                }
            }
            else -> r.fail("a node, a class definition, or a title")
        }
    }
    return ast
}

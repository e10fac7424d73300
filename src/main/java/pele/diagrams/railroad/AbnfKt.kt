/*
 * Turns ABNF text into a tree of rules, then into railroad diagram nodes. parseAbnf reads each
 * rule as a name, an equals sign, an alternation and a semicolon. alternation builds nested groups
 * with an explicit stack of frames instead of recursion. abnfRules then walks the finished tree
 * with node, which maps each alternation, concatenation, element and primary to a choice,
 * sequence, repetition, optional, terminal or nonterminal. The order of the token list must match
 * the kind numbers in AbnfT, since those kinds index into it.
 */
package pele.diagrams.railroad

import pele.diagrams.common.Reader
import pele.diagrams.common.TokenType
import pele.js.JsRegExp
import pele.js.jsParseInt
import pele.js.jsSlice

private const val DIGITS = "0123456789"

private val NAME = TokenType("ABNF_RULENAME", JsRegExp("[A-Za-z][A-Za-z0-9-]*", "y"),
    first = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz")

private val COMMENT = TokenType("ABNF_COMMENT", JsRegExp(";[^\\n\\r]*", "y"), first = ";", hidden = true)

/**
 * The ABNF tokens, indexed by the kinds in [AbnfT]. A repetition such as `5*5`
 * lexes as a single "ABNF_REPEAT" token.
 */
val ABNF_TOKENS: List<TokenType> = listOf(
    opening("railroad-abnf-beta", NAME),
    literal("="),
    literal(";", listOf(COMMENT)),
    literal("/"),
    literal("("),
    literal(")"),
    literal("["),
    literal("]"),
    title("[A-Za-z0-9-]"),
    ACC_TITLE,
    ACC_DESCR,
    NAME,
    TokenType("ABNF_STRING", JsRegExp("\"[^\"]*\"", "y"), first = "\""),
    TokenType("ABNF_NUMVAL",
        JsRegExp("%[xXdDbB][0-9A-Fa-f]+(?:-[0-9A-Fa-f]+|\\.[0-9A-Fa-f]+)*", "y"), first = "%"),
    TokenType("ABNF_REPEAT", JsRegExp("[0-9]*\\*[0-9]*", "y"), first = "$DIGITS*"),
    TokenType("ABNF_EXACT_REPEAT", JsRegExp("[0-9]+", "y"), first = DIGITS),
) + hiddenTokens("ABNF") + listOf(COMMENT)

/**
 * Opens a fresh, empty sequence in the alternation and makes it the frame's current one, so the
 * next element read lands there.
 */
private fun frame(node: AbnfPrimary?, alternation: AbnfAlternation, close: Int, repeat: String?): AbnfFrame {
    val concatenation = AbnfConcatenation()
    alternation.alternatives.add(concatenation)
    return AbnfFrame(alternation, concatenation, node, close, repeat)
}

private fun alternation(r: Reader): AbnfAlternation {
    val stack = mutableListOf<AbnfFrame>()
    // The root frame's close of -2 matches no token kind, so the climb loop never pops it.
    var top = frame(null, AbnfAlternation(), -2, null)

    while (true) {
        // A prefix such as 1*4 is taken before the primary; for a group it is held in the frame
        // until the group closes.
        var repeat = if (r.kind == AbnfT.repeat || r.kind == AbnfT.exact) r.take() else null
        var primary: AbnfPrimary
        val kind = r.kind
        when (kind) {
            AbnfT.group, AbnfT.option -> {
                r.i++
                val element = AbnfAlternation()
                stack.add(top)
                // The closing kind is the opener's plus one: group 4 closes with groupEnd 5, and
                // option 6 with optionEnd 7. The group node waits in the frame until its closer is
                // reached.
                top = frame(AbnfPrimary.Group(if (kind == AbnfT.group) "AbnfGroup" else "AbnfOptionalGroup", element),
                    element, kind + 1, repeat)
                continue
            }
            // Drops the surrounding quotes, so "ab" yields ab.
            AbnfT.string -> primary = AbnfPrimary.Literal("AbnfStringLiteral", jsSlice(r.take(), 1, -1))
            AbnfT.number -> primary = AbnfPrimary.Literal("AbnfNumVal", r.take())
            AbnfT.name -> primary = AbnfPrimary.RuleName(r.take())
            else -> r.fail("a string, a number, a name, or an opening bracket")
        }

        // Record the element, then climb out of every group that just ended.
        while (true) {
            // In (a [b]), after b the ] closes the option and the ) then closes the group, so one
            // pass of this loop can climb several levels.
            top.concatenation.elements.add(AbnfElement(repeat, primary))
            if (r.kind != top.close) break
            r.i++
            primary = top.node!!
            repeat = top.repeat
            top = stack.removeAt(stack.size - 1)
        }

        // A slash starts a new alternative in the innermost open group, or at top level.
        if (r.kind == AbnfT.slash) {
            r.i++
            top.concatenation = AbnfConcatenation()
            top.alternation.alternatives.add(top.concatenation)
        } else if (r.kind != AbnfT.string && r.kind != AbnfT.number && r.kind != AbnfT.name
            && r.kind != AbnfT.group && r.kind != AbnfT.option
            && r.kind != AbnfT.repeat && r.kind != AbnfT.exact) {
            // At top level, a token that cannot start an element ends the definition and is left
            // for parseAbnf, which expects the semicolon; inside a group it fails, naming the
            // missing closer.
            if (stack.isEmpty()) return top.alternation
            r.fail("token of type '${ABNF_TOKENS[top.close].name}'")
        }
        // Otherwise another element follows the one just recorded.
    }
}

/** Parses ABNF source into a grammar of [AbnfRule]s. */
fun parseAbnf(src: String): Grammar<AbnfRule> =
    parseGrammar(src, ABNF_TOKENS, "RailroadAbnf", AbnfT.title,
        { jsSlice(it, 1, -1) },
        { r ->
            val name = r.expect(AbnfT.name)
            r.expect(AbnfT.equals)
            val definition = alternation(r)
            r.expect(AbnfT.semicolon)
            AbnfRule(name, definition)
        })

private fun node(part: Parent, kids: List<RailroadNode>): RailroadNode = when (part) {
    is AbnfAlternation -> choice(kids)
    is AbnfConcatenation -> sequence(kids)
    is AbnfElement -> {
        val repeat = part.repeat
        // An element without a prefix is just its primary's node.
        if (repeat.isNullOrEmpty()) {
            kids[0]
        } else {
            // `*`, `n*`, `*m`, `n*m`, and a bare `n`.
            val star = repeat.indexOf('*')
            val exact = star == -1
            // The minimum comes from the digits before the star, or 0 when the star comes first.
            // For example, 1*4 gives min 1 and max 4, * gives 0 to infinity, and a bare 3 gives
            // min and max of 3.
            val min = if (star > 0 || exact) jsParseInt(repeat, 10) else 0.0
            val max = when {
                exact -> min
                star < repeat.length - 1 -> jsParseInt(jsSlice(repeat, star + 1), 10)
                else -> Double.POSITIVE_INFINITY
            }
            // *1 gives min 0 and max 1, and is drawn as an optional rather than a repetition.
            if (min == 0.0 && max == 1.0) optional(kids[0]) else repetition(kids[0], min, max)
        }
    }
    is AbnfPrimary.Literal -> terminal(part.value)
    is AbnfPrimary.RuleName -> nonterminal(part.name)
    is AbnfPrimary.Group -> if (part.`$type` == "AbnfGroup") kids[0] else optional(kids[0])
    else -> throw IllegalStateException("unexpected part")
}

/**
 * toRules is given node to convert each part of the parsed grammar.
 */
val abnfRules: (Grammar<AbnfRule>) -> List<RailroadRule> = { ast -> toRules(ast, ::node) }

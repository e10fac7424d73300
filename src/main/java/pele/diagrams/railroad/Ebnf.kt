/*
 * Parses EBNF rule text into a typed AST and turns that AST into railroad diagram nodes. The
 * positions in EBNF_TOKENS are the numeric token kinds the parser compares against. parseEbnf
 * reads each `name = definition ;` rule. definition builds the choice/sequence/term tree with an
 * explicit frame stack instead of recursion, and ebnfRules later converts each part through node.
 */
package pele.diagrams.railroad

import pele.diagrams.common.Reader
import pele.diagrams.common.TokenType
import pele.js.JsRegExp
import pele.js.charCodeAt
import pele.js.jsSlice
import pele.js.jsTrim

/**
 * `?special sequence?` — the body contains no `;` and at least one non-space character.
 */
private fun specialSequence(src: String, at: Int, previous: Int): Int {
    // Returns the index just past the closing `?`, or -1 if `at` is not `?`, the body holds `;`,
    // or the body is blank or unclosed; `? x ?` at 0 gives 5, and `? ?` gives -1.
    if (src.charCodeAt(at) != 0x3F) return -1
    var solid = false
    for (i in at + 1 until src.length) {
        val c = src.charCodeAt(i)
        if (c == 0x3F) return if (solid) i + 1 else -1
        if (c == 0x3B) return -1
        solid = solid || !isSpace(c)
    }
    return -1
}

private val ID: TokenType = identifier("EBNF_ID")

private val SPECIAL = TokenType(
    "EBNF_SPECIAL_SEQUENCE", JsRegExp("\\?(?=[^?;]*[^?\\s;][^?;]*\\?)[^?;]*\\?", "y"), false, null, "?",
    match = ::specialSequence,
)

private val HIDDEN = hiddenTokens("EBNF")

// Token kinds are indices into EBNF_TOKENS, so its order is load-bearing:
// - `::=` precedes `=`.
// - `(` also tries `EBNF_ISO_COMMENT` so `(* … *)` lexes as a comment.
// - `?` also tries `EBNF_SPECIAL_SEQUENCE`.
// - `-` also tries the second hidden token.
private val ISO_COMMENT = TokenType("EBNF_ISO_COMMENT", JsRegExp("\\(\\*[\\s\\S]*?\\*\\)", "y"), true, JsRegExp("\\(\\*", "y"), "(")

/**
 * The parser uses these kinds: 19 name, 20 string, 21 special, 6/8/10 openers, 12–14 postfixes and
 * 15 `-`. Hidden and comment tokens come last, so they shift none of these.
 */
val EBNF_TOKENS = listOf(
    opening("railroad-ebnf-beta", ID),
    literal("::="),
    literal("="),
    literal(";"),
    literal("|"),
    literal(","),
    literal("(", listOf(ISO_COMMENT)),
    literal(")"),
    literal("["),
    literal("]"),
    literal("{"),
    literal("}"),
    literal("?", listOf(SPECIAL)),
    literal("*"),
    literal("+"),
    literal("-", listOf(HIDDEN[1])),
    title("[\\w-]"),
    ACC_TITLE,
    ACC_DESCR,
    ID,
    quoted("EBNF_STRING"),
    SPECIAL,
) + HIDDEN + TokenType("EBNF_BLOCK_COMMENT", JsRegExp("\\/\\*[\\s\\S]*?\\*\\/", "y"), true, JsRegExp("\\/\\*", "y"), "/") + ISO_COMMENT

/**
 * Indexed by (kind - 6) shr 1, so `(` maps to 0, `[` to 1 and `{` to 2.
 */
private val BRACKETS = listOf("EbnfGroup", "EbnfOptional", "EbnfRepetition")

val ebnfRules: (Grammar<EbnfRule>) -> List<RailroadRule> = { ast -> toRules(ast) { part, kids -> node(part, kids) } }

/**
 * Opens a choice that already holds one empty sequence. pending is the Bracket primary that stands
 * in once `close` is read, and except is the flag restored at that point.
 */
private fun frame(pending: EbnfPrimary?, choice: EbnfChoice, close: Int, except: Boolean): EbnfFrame {
    val seq = EbnfSequence()
    choice.alternatives.add(seq)
    return EbnfFrame(choice, seq, null, pending, close, except)
}

private fun definition(r: Reader): EbnfChoice {
    val stack = ArrayList<EbnfFrame>()
    // -2 matches no token kind, so the root frame is never closed by a bracket.
    var top = frame(null, EbnfChoice(), -2, false)
    // Set after `-`, so the next primary becomes an Exception postfix on the current term rather
    // than a new term.
    var except = false
    while (true) {
        var primary: EbnfPrimary
        val kind = r.kind
        when (kind) {
            19 -> primary = EbnfPrimary.NonTerminal(r.take())
            20 -> primary = EbnfPrimary.Terminal(unescape(r.take()))
            // Drops the `?` delimiters and trims, so `? digit ?` gives `digit`.
            21 -> primary = EbnfPrimary.Special(r.take().jsSlice(1, -1).jsTrim())
            // `(`, `[`, `{`; the matching closer is the next kind.
            6, 8, 10 -> {
                r.i++
                val paren = EbnfChoice()
                stack.add(top)
                // kind + 1 is the matching closer: `)` 7, `]` 9, `}` 11.
                top = frame(EbnfPrimary.Bracket(BRACKETS[(kind - 6) shr 1], paren), paren, kind + 1, except)
                except = false
                continue
            }
            else -> r.fail("a terminal, a name, or an opening bracket")
        }
        // After the primary and its postfixes are attached, the next token decides what follows.
        // The frame's closer pops the frame and repeats this loop with the bracket as primary.
        // `-`, `,` and `|` are consumed, and a primary start continues the sequence. Anything else
        // ends the root or fails an inner frame.
        while (true) {
            if (except) {
                top.term!!.postfixes.add(EbnfPostfix.Exception(primary))
                except = false
            } else {
                top.term = EbnfTerm(primary)
                top.sequence.elements.add(top.term!!)
            }
            val postfixes = top.term!!.postfixes
            // `?`, `*`, `+`
            while (when (r.kind) {
                    12 -> postfixes.add(EbnfPostfix.Operator("EbnfOptionalPostfix", r.take()))
                    13 -> postfixes.add(EbnfPostfix.Operator("EbnfZeroOrMorePostfix", r.take()))
                    14 -> postfixes.add(EbnfPostfix.Operator("EbnfOneOrMorePostfix", r.take()))
                    else -> false
                }
            ) Unit

            // 15 `-`, 5 `,`, 4 `|`
            if (r.kind == top.close) { r.i++; primary = top.node!!; except = top.except; top = stack.removeAt(stack.lastIndex); continue }
            else if (r.kind == 15) { r.i++; except = true; break }
            else if (r.kind == 5) { r.i++; break }
            else if (r.kind == 4) { r.i++; top.sequence = EbnfSequence(); top.choice.alternatives.add(top.sequence); break }
            else if (r.kind == 20 || r.kind == 19 || r.kind == 21 || r.kind == 6 || r.kind == 8 || r.kind == 10) break
            else if (stack.isEmpty()) return top.choice
            else r.fail("token of type '${EBNF_TOKENS[top.close].name}'")
        }
    }
}

// 16 is the title token; a rule is `name (= | ::=) definition ;`.
fun parseEbnf(src: String): Grammar<EbnfRule> = parseGrammar(src, EBNF_TOKENS, "RailroadEbnf", 16, ::unescape) { r ->
    val ntName = r.expect(19)
    // Accepts `=` (kind 2) and otherwise requires `::=` (kind 1).
    if (!r.accept(2)) r.expect(1)
    val dfn = definition(r)
    r.expect(3)
    EbnfRule(ntName, dfn)
}

/**
 * For a term, kids[0] is the converted primary, and each later kid is read as the operand of the
 * next Exception postfix.
 */
private fun node(part: Parent, kids: List<RailroadNode>): RailroadNode = when (part) {
    is EbnfChoice -> choice(kids)
    is EbnfSequence -> sequence(kids)
    is EbnfTerm -> {
        var r = kids[0]; var i = 1
        // Wraps left to right, so `a - b *` becomes repetition(sequence(a, "-", b)) with a minimum
        // of 0.
        for (p in part.postfixes) r = when {
            p is EbnfPostfix.Operator && p.`$type` == "EbnfOptionalPostfix" -> optional(r)
            p is EbnfPostfix.Exception -> RailroadNode.Sequence(listOf(r, terminal("-"), kids[i++]))
            else -> repetition(r, if ((p as EbnfPostfix.Operator).`$type` == "EbnfOneOrMorePostfix") 1.0 else 0.0)
        }
        r
    }
    is EbnfPrimary.Terminal -> terminal(part.value)
    is EbnfPrimary.NonTerminal -> nonterminal(part.name)
    is EbnfPrimary.Special -> special(part.text)
    is EbnfPrimary.Bracket -> when (part.`$type`) {
        "EbnfGroup" -> kids[0]
        "EbnfOptional" -> optional(kids[0])
        else -> repetition(kids[0], 0.0)
    }
    else -> error("unexpected part")
}

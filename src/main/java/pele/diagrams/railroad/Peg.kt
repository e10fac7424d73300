/*
 * Parses PEG grammar text into a tree of choices, sequences, prefixes, suffixes and primaries,
 * then maps that tree to railroad diagram nodes. definition builds nested groups in one loop with
 * an explicit stack of frames instead of recursion, and node turns each tree part plus the diagram
 * nodes of its children into one node.
 */
package pele.diagrams.railroad

import pele.diagrams.common.Reader
import pele.diagrams.common.TokenType
import pele.js.JsRegExp

/**
 * The same token definition goes into the opening token and is listed again on its own as the name
 * token.
 */
private val ID = identifier("PEG_ID")
/**
 * Entry order lines up with the PegT constants, from the opening keyword at 0 to PEG_STRING at 16,
 * so both must change together.
 */
val PEG_TOKENS =
    listOf(
        opening("railroad-peg-beta", ID),
        literal("<-"),
        literal(";"),
        literal("/"),
        literal("&"),
        literal("!"),
        literal("?"),
        literal("*"),
        literal("+"),
        literal("("),
        literal(")"),
        literal("."),
        title("[\\w-]"),
        ACC_TITLE,
        ACC_DESCR,
        ID,
        quoted("PEG_STRING"),
    ) +
        hiddenTokens("PEG") +
        TokenType("PEG_LINE_COMMENT", JsRegExp("#[^\\n\\r]*", "y"), hidden = true, first = "#")

val pegRules: (Grammar<PegRule>) -> List<RailroadRule> = { toRules(it, ::node) }

// Starts a new frame whose first alternative is an empty sequence already added to the choice.
private fun frame(node: PegPrimary?, choice: PegChoice, operator: String?) =
    PegFrame(choice, PegSequence().also { choice.alternatives.add(it) }, node, operator)

/**
 * Stops without consuming the first token that cannot continue the body, leaving parsePeg to
 * expect the semicolon.
 */
private fun Reader.definition(): PegChoice {
    // Each open parenthesis pushes the enclosing frame; the matching ')' pops it.
    val stack = mutableListOf<PegFrame>()
    var t = frame(null, PegChoice(), null)
    while (true) {
        var operator =
            when (kind) {
                PegT.and,
                PegT.not,
                -> take()
                else -> null
            }
        var node: PegPrimary =
            when (kind) {
                PegT.string -> PegPrimary.Literal(unescape(take()))
                PegT.id -> PegPrimary.Identifier(take())
                PegT.dot -> PegPrimary.AnyChar(take())
                // A prefix read before '(' is kept in the new frame so that it applies to the
                // whole group once the group closes.
                PegT.group -> {
                    i++
                    val choice = PegChoice()
                    stack.add(t)
                    t = frame(PegPrimary.Group(choice), choice, operator)
                    continue
                }
                else -> fail("a literal, a name, a dot, or an opening parenthesis")
            }
        // Each pass adds one element, and a following ')' turns the finished group into the next
        // element, so "((a))*" closes twice and puts '*' on the outer group.
        while (true) {
            t.sequence.elements.add(
                PegPrefix(
                    operator,
                    PegSuffix(
                        node,
                        when (kind) {
                            PegT.question,
                            PegT.star,
                            PegT.plus,
                            -> take()
                            else -> null
                        },
                    ),
                )
            )
            // A closing parenthesis completes the group, which then becomes an element of the enclosing sequence.
            if (kind == PegT.groupEnd && stack.isNotEmpty()) {
                i++
                node = t.node!!
                operator = t.operator
                t = stack.removeAt(stack.size - 1)
            } else break
        }
        // '/' opens a new alternative, a token that can start an element continues the sequence,
        // and anything else ends the body or, inside a group, reports the missing ')'.
        when (kind) {
            PegT.slash -> {
                i++
                t.sequence = PegSequence()
                t.choice.alternatives.add(t.sequence)
            }
            PegT.and,
            PegT.not,
            PegT.string,
            PegT.id,
            PegT.dot,
            PegT.group,
            -> continue
            else -> if (stack.isEmpty()) break else fail("token of type ')'")
        }
    }
    return t.choice
}

fun parsePeg(src: String) = parseGrammar(src, PEG_TOKENS, "RailroadPeg", PegT.title, ::unescape) { r ->
    val name = r.expect(PegT.id)
    r.expect(PegT.arrow)
    PegRule(name, r.definition()).also { r.expect(PegT.semicolon) }
}

private fun label(node: RailroadNode) =
    when (node) {
        is RailroadNode.Terminal -> "\"${node.value}\""
        is RailroadNode.Nonterminal -> node.name
        is RailroadNode.Special -> node.text
        else -> "(...)"
    }

private fun node(part: Parent, kids: List<RailroadNode>): RailroadNode {
    val kid = kids.getOrNull(0)
    return when (part) {
        is PegChoice -> choice(kids)

        is PegSequence -> sequence(kids)

        is PegPrefix ->
            if (part.operator.isNullOrEmpty()) {
                kid!!
            } else {
                // The child becomes one special box, so '!' before the name foo gives "!foo" and
                // before a group gives "!(...)".
                special(part.operator + label(kid!!))
            }

        is PegSuffix ->
            when (part.operator) {
                null, "" -> kid!!
                "?" -> optional(kid!!)
                else -> repetition(kid!!, if (part.operator == "+") 1.0 else 0.0)
            }

        is PegPrimary.Literal -> terminal(part.value)

        is PegPrimary.Identifier -> nonterminal(part.name)

        is PegPrimary.AnyChar -> special(part.dot)

        is PegPrimary.Group -> kid!!

        else -> error("unexpected part")
    }
}

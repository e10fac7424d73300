/*
 * Parses the railroad IR text form into a Grammar of IrRule and converts those rules into railroad
 * nodes. parseIr gives IR_TOKENS to parseGrammar and reads each rule as an id, '=', an expression
 * and ';'. expression builds nested calls without recursion by keeping unfinished sequences,
 * choices and wrappers on a stack. irRules passes the grammar to toRules, with node turning each
 * expression and its child nodes into a RailroadNode.
 */
package pele.diagrams.railroad

import pele.diagrams.common.Reader
import pele.diagrams.common.TokenType
import pele.js.JsRegExp

private val ID = identifier("RR_ID")

private fun word(name: String) = literal(name, listOf(ID))
/**
 * The order of this list matches the IrT codes: the opening keyword is 0, the eight keywords are 1
 * to 8, punctuation is 9 to 13, and the quoted string is 18. Hidden tokens and block comments come
 * after these.
 */
val IR_TOKENS =
    listOf(opening("railroad-beta", ID), word("nonterminal"), word("zeroOrMore"), word("oneOrMore"),
        word("sequence"), word("optional"), word("terminal"), word("special"), word("choice"),
        literal("="), literal(";"), literal("("), literal(","), literal(")"), title("[\\w-]"), ACC_TITLE, ACC_DESCR,
        ID, quoted("RR_STRING")) + hiddenTokens("RR") +
        listOf(
            TokenType(
                "RR_BLOCK_COMMENT",
                JsRegExp("\\/\\*[\\s\\S]*?\\*\\/", "y"),
                true,
                JsRegExp("\\/\\*", "y"),
                "/",
            )
        )

private fun argument(r: Reader): String {
    // Steps past the keyword and then reads a parenthesised quoted string, so terminal("x") yields
    // x after unescaping.
    r.i++
    r.expect(IrT.open); val v = unescape(r.expect(IrT.string)); r.expect(IrT.close); return v
}

private fun wrapper(type: String): IrExpression = IrExpression.Wrapper(type)

private fun expression(r: Reader): IrExpression {
    val stack = mutableListOf<IrExpression>()
    outer@ while (true) {
        var x: IrExpression = when (r.kind) {
            IrT.nonterminal -> IrExpression.NonTerminal(argument(r))
            IrT.zeroOrMore -> wrapper("RailroadZeroOrMoreExpr")
            IrT.oneOrMore -> wrapper("RailroadOneOrMoreExpr")
            IrT.sequence -> IrExpression.Sequence()
            IrT.optional -> wrapper("RailroadOptionalExpr")
            IrT.terminal -> IrExpression.Terminal(argument(r))
            IrT.special -> IrExpression.Special(argument(r))
            IrT.choice -> IrExpression.Choice()
            else -> r.fail("an expression")
        }
        // A compound atom opens an argument and waits for its first element; anything else is a
        // completed expression that climbs the stack, a sequence or choice awaiting the next element
        // after a comma, otherwise closing and becoming the completed expression for its own parent.
        if (x is IrExpression.Sequence || x is IrExpression.Choice || x is IrExpression.Wrapper) {
            r.i++
            r.expect(IrT.open)
            stack.add(x)
            continue
        }
        while (true) {
            // An empty stack means x is the outermost expression, so it goes back to the rule
            // parser.
            val top = stack.getOrNull(stack.size - 1) ?: return x
            if (top is IrExpression.Wrapper) top.element = x
            else {
                (if (top is IrExpression.Sequence) top.elements else (top as IrExpression.Choice).alternatives).add(x)
                // A comma means another element follows in the same list, so parsing restarts the
                // outer loop without popping.
                if (r.accept(IrT.comma)) continue@outer
            }
            // A filled wrapper and a finished list both need ')' before they are popped and
            // treated as a completed expression.
            r.expect(IrT.close)
            stack.removeAt(stack.size - 1)
            x = top
        }
    }
}

fun parseIr(src: String): Grammar<IrRule> = parseGrammar(src, IR_TOKENS,
    "Railroad", IrT.title, ::unescape) { r ->
    val name = r.expect(IrT.id)
    r.expect(IrT.equals)
    val def = expression(r)
    r.expect(IrT.semicolon)
    IrRule(name, def)
}

private fun node(e: Parent, kids: List<RailroadNode>): RailroadNode = when (e) {
    is IrExpression.Terminal -> terminal(e.value)
    is IrExpression.NonTerminal -> nonterminal(e.name)
    is IrExpression.Special -> special(e.text)
    is IrExpression.Sequence -> sequence(kids)
    is IrExpression.Choice -> choice(kids)
    else -> {
        val w = e as IrExpression.Wrapper
        // Any other wrapper becomes a repetition, with 1.0 for oneOrMore and 0.0 otherwise.
        if (w.`$type` == "RailroadOptionalExpr") optional(kids[0])
        else repetition(kids[0], if (w.`$type` == "RailroadOneOrMoreExpr") 1.0 else 0.0)
    }
}

val irRules: (Grammar<IrRule>) -> List<RailroadRule> = { ast -> toRules(ast, ::node) }

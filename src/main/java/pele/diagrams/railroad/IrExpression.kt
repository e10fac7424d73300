/*
 * Forms a tree of IR expressions. Leaves carry a name, value or text, while Wrapper holds one
 * mutable element and Sequence and Choice hold mutable lists that the parser fills in.
 */
package pele.diagrams.railroad

sealed class IrExpression : Parent {
    class NonTerminal(val name: String) : IrExpression()
    class Terminal(val value: String) : IrExpression()
    class Special(val text: String) : IrExpression()
    class Wrapper(val `$type`: String) : IrExpression() {
        override var element: Parent? = null
    }
    class Sequence(override val elements: MutableList<IrExpression> = mutableListOf()) : IrExpression()
    class Choice(override val alternatives: MutableList<IrExpression> = mutableListOf()) : IrExpression()
}

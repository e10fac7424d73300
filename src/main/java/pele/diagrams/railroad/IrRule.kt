/*
 * Pairs a rule name with its IR expression to satisfy the Rule interface.
 */
package pele.diagrams.railroad

class IrRule(override val name: String, override val definition: IrExpression) : Rule

/*
 * Suffixes on a term: a named repetition operator or an exception operand.
 */
package pele.diagrams.railroad

sealed class EbnfPostfix : Postfix {
    class Operator(val `$type`: String, val operator: String) : EbnfPostfix()

    class Exception(override val except: EbnfPrimary) : EbnfPostfix()
}

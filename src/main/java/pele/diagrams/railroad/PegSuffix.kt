/*
 * A primary with an optional '?', '*' or '+' after it.
 */
package pele.diagrams.railroad

class PegSuffix(override val primary: PegPrimary, var operator: String? = null) : Parent {
}

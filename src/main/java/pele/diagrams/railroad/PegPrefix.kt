/*
 * One sequence element: an optional '&' or '!' operator over a suffix.
 */
package pele.diagrams.railroad

class PegPrefix(val operator: String?, override val suffix: PegSuffix) : Parent {
}

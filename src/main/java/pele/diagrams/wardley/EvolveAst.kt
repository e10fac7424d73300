/*
 * Pairs a component name with the target value it evolves to.
 */
package pele.diagrams.wardley

class EvolveAst(val component: String, val target: Double)

/*
 * Wraps a single strategy string attached to a component.
 */
package pele.diagrams.wardley

class DecoratorAst(val strategy: String)

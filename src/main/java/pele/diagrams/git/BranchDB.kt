/*
 * Immutable branch record pairing a name with an optional order value.
 */
package pele.diagrams.git

class BranchDB(val name: String, val order: Double?)

/*
 * Holds one relationship as its type name plus source and destination names.
 */
package pele.diagrams.requirement

class Relation(val type: String, val src: String, val dst: String)

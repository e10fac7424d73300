/*
 * Declares an id, draft label, source span and generated flag for named elements.
 */
package pele.diagrams.usecase

interface Named {
    val id: String
    val label: DraftLabel
    val span: IntArray
    val generated: Boolean
}

/*
 * Describes a draft link between two endpoints, with type, arrow code and minlen.
 */
package pele.diagrams.usecase

/**
 * The id, idSpan and label default to null, but the other fields must be given.
 */
class DraftRelationship(
    val source: DraftEndpoint,
    val target: DraftEndpoint,
    val span: IntArray,
    val id: String? = null,
    val idSpan: IntArray? = null,
    val type: String,
    val arrowType: Int,
    val label: DraftLabel? = null,
    val minlen: Int,
)

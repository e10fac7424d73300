/*
 * Relation between two class ids, with a title at each end, an optional overall title and its
 * RelationKind.
 */
package pele.diagrams.classdiagram

class ClassRelation(
    var id1: String,
    var id2: String,
    var relationTitle1: String,
    var relationTitle2: String,
    var title: String? = null,
    val relation: RelationKind,
)

/*
 * Gathers each draft kind in its own mutable list, alongside a nullable direction and the accTitle
 * and accDescription strings.
 */
package pele.diagrams.usecase

/**
 * Every list defaults to a fresh empty list, so callers can append at once, and the two text
 * fields start empty.
 */
class Drafts(
    val elements: MutableList<DraftElement> = mutableListOf(),
    val boundaries: MutableList<DraftBoundary> = mutableListOf(),
    val jsons: MutableList<DraftJson> = mutableListOf(),
    val relationships: MutableList<DraftRelationship> = mutableListOf(),
    val notes: MutableList<DraftNote> = mutableListOf(),
    val metadata: MutableList<DraftMetadata> = mutableListOf(),
    val classes: MutableList<DraftClasses> = mutableListOf(),
    val styles: MutableList<DraftStyle> = mutableListOf(),
    val classDefs: MutableList<DraftClassDef> = mutableListOf(),
    var direction: String? = null,
    var accTitle: String = "",
    var accDescription: String = "",
)

/*
 * Immutable cherry-pick record in which only targetId is required and tags default to null.
 */
package pele.diagrams.git

class CherryPickDB(
    val id: String?,
    val targetId: String,
    val parent: String?,
    val tags : List<String>? = null
)

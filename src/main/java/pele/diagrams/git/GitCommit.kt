/*
 * Immutable commit node whose parents are commit ids; merge commits also fill customType and
 * customId.
 */
package pele.diagrams.git

class GitCommit(
    val id: String,
    val message: String,
    val seq: Int,
    val type: Int,
    val tags: List<String>,
    val parents: List<String>,
    val branch: String,
    val customType: Int? = null,
    val customId: Boolean? = null,
)

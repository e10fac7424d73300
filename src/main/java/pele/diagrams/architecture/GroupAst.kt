package pele.diagrams.architecture

/** `group id(icon)?[title]? (in parent)?`. */
internal class GroupAst(
    val id: String,
    var icon: String? = null,
    var title: String? = null,
    var `in`: String? = null,
)

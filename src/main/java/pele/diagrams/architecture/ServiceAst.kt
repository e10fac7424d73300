package pele.diagrams.architecture

/** `service id ("iconText" | (icon))? [title]? (in parent)?`. */
internal class ServiceAst(
    val id: String,
    var icon: String? = null,
    var iconText: String? = null,
    var title: String? = null,
    var `in`: String? = null,
)

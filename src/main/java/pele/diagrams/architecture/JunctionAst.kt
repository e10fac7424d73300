package pele.diagrams.architecture

/** `junction Id (in group)?`. */
internal class JunctionAst(
    val id: String,
    var `in`: String? = null,
)

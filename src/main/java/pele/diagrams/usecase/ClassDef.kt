package pele.diagrams.usecase

/**
 * Default style to apply to matching vertices
 */
internal class ClassDef(
    val id: String,
    val styles: MutableList<String>,
)

package pele.diagrams.usecase

/**
 * Default style to apply to matching vertices
 */
class ClassDef(
    val id: String,
    val styles: MutableList<String>,
)

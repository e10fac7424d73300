package pele.diagrams.usecase

/**
 * One class definition applies the same styles to every listed id.
 */
internal class DraftClassDef(
    val ids: List<String>,
    val styles: List<String>,
)

package pele.diagrams.usecase

/**
 * Assigns every listed class to each target.
 */
internal class DraftClasses(
    val targets: List<DraftClassTarget>,
    val classes: List<String>,
)

/*
 * Groups a list of class targets with a list of class names.
 */
package pele.diagrams.usecase

class DraftClasses(
    val targets: List<DraftClassTarget>,
    val classes: List<String>,
)

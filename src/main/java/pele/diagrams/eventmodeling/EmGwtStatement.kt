package pele.diagrams.eventmodeling

/**
 * Wraps a single reference so each Given, When or Then step points at one entity.
 */
class EmGwtStatement(
    val entityIdentifier: Ref // statement ref
)

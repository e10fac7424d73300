package pele.diagrams.eventmodeling

/**
 * A model entity declared with `entity`; name is its qualified name, dots included.
 */
class EmModelEntity(val name: String)

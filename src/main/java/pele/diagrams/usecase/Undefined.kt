package pele.diagrams.usecase

/**
 * Marker object with no members, shared by the files of this package.
 */
internal object Undefined

package pele.diagrams.usecase

/**
 * Private marker object; it is visible only inside this file and has no members.
 */
private object Undefined

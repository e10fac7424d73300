package pele.diagrams.usecase

/** Thrown when JSON input has an invalid token at [offset]. */
internal class WalkError(val offset: Int) : RuntimeException("Invalid JSON token", null, false, false)

package pele.diagrams.c4

/** Positioned scene: every group, parents before children, and the box of
 * every shape and non-root boundary. */
internal class Layout(val order: List<Group>, val boxes: Map<C4Element, Box>)

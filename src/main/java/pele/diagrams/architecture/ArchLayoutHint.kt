package pele.diagrams.architecture

/**
 * A parsed `align <d>: a b c` directive: a hint to the layout engine that the listed nodes should
 * line up along the given direction.
 */
public class ArchLayoutHint(public val direction: String, public val members: List<String>)

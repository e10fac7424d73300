package pele.diagrams.treemap

/** One laid-out box in the treemap. */
public class Box(
    public val node: TreemapNode,
    public val parent: Box?,
    public val series: Int,
    public var value: Double,
    public val children: MutableList<Box> = mutableListOf(),
    public var headed: Boolean = false,
    public var header: Double = 0.0,
    public var x: Double = 0.0,
    public var y: Double = 0.0,
    public var w: Double = 0.0,
    public var h: Double = 0.0,
)

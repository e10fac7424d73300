package pele.diagrams.flowchart

/**
 * A frame of collected items with its optional id and title, and whether it is
 * still collecting.
 */
internal class Frame(
    val id: FlowText?,
    val title: FlowText?,
    var list: MutableList<Any>,
    var collect: Boolean,
)

package pele.diagrams.architecture

/** Column and row placement of nodes and groups. */
internal class Grid(
    val col: IntArray,
    val row: IntArray,
    val groupCol: IntArray,
    val groupRow: IntArray,
    val groupCols: IntArray,
    val groupRows: IntArray,
    val groupParent: IntArray,
    val groupEmpty: IntArray,
    val nodeParent: IntArray,
)

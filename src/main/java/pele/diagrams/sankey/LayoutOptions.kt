package pele.diagrams.sankey

/**
 * The options controlling a layout.
 *
 * @property width the width of the plot.
 * @property height the height of the plot.
 * @property nodeWidth the width of each node rectangle.
 * @property nodePadding the preferred vertical gap between nodes in a column.
 * @property labelHeight the height a rendered label needs.
 * @property alignment how columns are assigned: left, right, center, or justify.
 */
class LayoutOptions(
    val width: Double,
    val height: Double,
    val nodeWidth: Double,
    val nodePadding: Double,
    val labelHeight: Double,
    val alignment: String,
)

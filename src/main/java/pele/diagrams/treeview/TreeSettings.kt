package pele.diagrams.treeview

/**
 * Layout spacing for tree rendering; all values are in the same units as rowIndent.
 */
class TreeSettings(
    /**
     * Horizontal label padding inside each row.
     */
    val paddingX: Double,
    /**
     * Vertical label padding inside each row.
     */
    val paddingY: Double,
    /**
     * Horizontal indentation distance per depth level.
     */
    val rowIndent: Double,
    /**
     * Rendered connector stroke width.
     */
    val lineThickness: Double,
)

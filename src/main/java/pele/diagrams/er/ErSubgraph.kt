package pele.diagrams.er

/**
 * A `subgraph` within an ER diagram: a labelled rectangle enclosing entity boxes. [nodes] lists
 * the ids it directly contains; [classes]/[cssStyles]/[dir] are the `class`/`style`/`direction`
 * applied to it; [labelType] the label kind (`markdown`/`text`).
 */
public class ErSubgraph(
  public val id: String,
  public val nodes: List<String>,
  public val title: String,
  public val classes: MutableList<String>,
  public val cssStyles: MutableList<String>,
  public val dir: String?,
  public val labelType: String,
)

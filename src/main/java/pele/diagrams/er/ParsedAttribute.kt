package pele.diagrams.er

/**
 * A parsed ER attribute row: a `type name [key[, key...]] ["comment"]` line.
 *
 * [keys] and [comment] are null (rather than empty) when absent.
 */
public class ParsedAttribute(
  public val type: String,
  public val name: String,
  public var keys: List<String>? = null,
  public var comment: String? = null,
)

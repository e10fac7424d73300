/*
 * Public record of one edge between source and target ids; label, labelType, animate and animation
 * can change after construction, and classes and styles are mutable lists.
 */
package pele.diagrams.usecase

public class Relationship(
  public val id: String,
  public val explicitId: Boolean,
  public val source: String,
  public val target: String,
  public val type: String,
  public val arrowType: Int,
  public var label: String? = null,
  public var labelType: String? = null,
  public val minlen: Int,
  public val classes: MutableList<String>,
  public val styles: MutableList<String>,
  public var animate: Boolean,
  public var animation: String? = null,
)

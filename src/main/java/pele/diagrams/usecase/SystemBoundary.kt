/*
 * Public record of one boundary: id and label are fixed, while type, members and classes can be
 * reassigned.
 */
package pele.diagrams.usecase

public class SystemBoundary(
  public val id: String,
  public val label: String,
  public val labelType: String,
  public var type: String,
  public var members: MutableList<String>,
  public var classes: MutableList<String>,
  public val styles: MutableList<String>,
)
